package us.jalrinor.library.core;

import java.util.ArrayList;
import us.jalrinor.library.model.TPWorkout;
import us.jalrinor.library.utility.TPEnums;

/**
 * Answers TrainerPlus.listExerGuideWorkouts. onSuccess may be called once per workout read, each time with the list so far.
 */
public interface IListExerGuideWorkoutController {
    /**
     * Called with the workouts read so far and the total number of workouts in the list.
     */
    void onSuccess(ArrayList<TPWorkout> workouts, int workoutListSize);

    /**
     * Called when the list could not be read.
     */
    void onFail(TPEnums.TPErrors error);
}
