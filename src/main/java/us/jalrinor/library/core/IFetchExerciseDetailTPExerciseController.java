package us.jalrinor.library.core;

import us.jalrinor.library.model.TPExercise;

/**
 * Callback of the fetch of an exercise's details.
 */
interface IFetchExerciseDetailTPExerciseController {
    /**
     * Called with the exercise read.
     */
    void onSuccess(TPExercise exercise);
}
