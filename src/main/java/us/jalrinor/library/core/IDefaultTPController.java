package us.jalrinor.library.core;

import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of a TPController task that returns no result.
 */
interface IDefaultTPController {
    /**
     * Called when the task succeeded.
     */
    void onSuccess();

    /**
     * Called when the task failed.
     */
    void onFail(TPEnums.TPErrors error);
}
