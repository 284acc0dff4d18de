package us.jalrinor.library.core;

import us.jalrinor.library.model.TPAbstractExercise;
import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of the fetch of an exercise's still image.
 */
interface IFetchImageTPExerciseController {
    /**
     * Called with a null error on success, and the exercise.
     */
    void onComplete(TPEnums.TPExerciseControllerErrors errors, TPAbstractExercise exercise);
}
