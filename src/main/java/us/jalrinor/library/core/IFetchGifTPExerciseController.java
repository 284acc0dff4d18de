package us.jalrinor.library.core;

import java.io.File;
import us.jalrinor.library.utility.TPEnums;

/**
 * Answers the fetch of an exercise's animated image.
 */
public interface IFetchGifTPExerciseController {
    /**
     * Called with the local file of the animated image.
     */
    void onSuccess(File gifFile);

    /**
     * Called when the image could not be fetched.
     */
    void onFail(TPEnums.TPExerciseControllerErrors error);
}
