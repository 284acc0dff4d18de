package us.jalrinor.library.core;

import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of TPController.check.
 */
interface ICheckTPController {
    /**
     * Called with the profile read: a TPTrainer or a TPClient.
     */
    void onSuccess(Object user);

    /**
     * Called when the check failed.
     */
    void onFail(TPEnums.TPErrors error);
}
