package us.jalrinor.library.core;

import us.jalrinor.library.model.TPLoginInfo;
import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of TPController.login.
 */
interface ILoginTPController {
    /**
     * Called with what the server answered to the sign-in.
     */
    void onSuccess(TPLoginInfo loginInfo);

    /**
     * Called when the sign-in failed.
     */
    void onFail(TPEnums.TPErrors error);
}
