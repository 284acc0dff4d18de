package us.jalrinor.library.core;

import us.jalrinor.library.model.TPClient;
import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of the fetch of a client's avatar.
 */
interface IFetchImageTPController {
    /**
     * Called with a null error on success, and the client.
     */
    void onComplete(TPEnums.TPExerciseControllerErrors error, TPClient client);
}
