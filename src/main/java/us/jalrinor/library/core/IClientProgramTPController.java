package us.jalrinor.library.core;

import us.jalrinor.library.model.TPClientProgram;

/**
 * Callback of TPController.fetchClientProgram.
 */
interface IClientProgramTPController {
    /**
     * Called with the program.
     */
    void onSuccess(TPClientProgram clientProgram);

    /**
     * Called with the reason the fetch failed.
     */
    void onFail(String message);
}
