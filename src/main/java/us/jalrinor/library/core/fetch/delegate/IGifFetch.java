package us.jalrinor.library.core.fetch.delegate;

import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of the fetch of an exercise's animated image in TPFetchController.
 */
public interface IGifFetch {
    /**
     * Called with a null error and the File on success, or with the error and the exercise.
     */
    void onComplete(TPEnums.TPExerciseControllerErrors error, Object result);
}
