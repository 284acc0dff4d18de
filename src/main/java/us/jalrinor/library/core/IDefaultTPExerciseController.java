package us.jalrinor.library.core;

/**
 * Answers an exercise task, such as sending a workout request.
 */
public interface IDefaultTPExerciseController {
    /**
     * Called when the task succeeded.
     */
    void onSuccess();

    /**
     * Called with the reason the task failed.
     */
    void onFail(String message);
}
