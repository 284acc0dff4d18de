package us.jalrinor.library.core;

import java.util.ArrayList;
import us.jalrinor.library.model.TPCompletedWorkout;
import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of TPController.getPastResult.
 */
interface IPastResultTPController {
    /**
     * Called with the completed workouts.
     */
    void onSuccess(ArrayList<TPCompletedWorkout> completedWorkouts);

    /**
     * Called when the fetch failed.
     */
    void onFail(TPEnums.TPErrors error);
}
