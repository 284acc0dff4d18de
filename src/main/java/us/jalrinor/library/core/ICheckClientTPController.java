package us.jalrinor.library.core;

/**
 * Callback of TPController.checkClientExistence.
 */
interface ICheckClientTPController {
    /**
     * Called with whether the client exists.
     */
    void onSuccess(Boolean exists);

    /**
     * Called with the reason the check failed.
     */
    void onFail(String message);
}
