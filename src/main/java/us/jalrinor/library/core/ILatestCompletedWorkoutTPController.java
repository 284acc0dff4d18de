package us.jalrinor.library.core;

import us.jalrinor.library.model.TPCompletedWorkout;
import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of TPController.fetchLatestCompletedWorkout.
 */
interface ILatestCompletedWorkoutTPController {
    /**
     * Called with the latest completed workout.
     */
    void onSuccess(TPCompletedWorkout completedWorkout);

    /**
     * Called when the fetch failed.
     */
    void onFail(TPEnums.TPErrors error);
}
