package us.jalrinor.exerguide.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import us.jalrinor.exerguide.View.DetailExerciseScreen.DetailExerciseScreen;
import us.jalrinor.exerguide.View.SettingsScreen.ChangePasswordActivity;
import us.jalrinor.exerguide.View.SettingsScreen.ProfileActivity;
import us.jalrinor.exerguide.View.WorkoutScreen.WorkoutDetailActivity;

/**
 * Moves between screens. Each screen registers itself with setActivity when it resumes, and next
 * starts the screen of an action from that activity. It also holds the one loading screen that
 * may be showing.
 */
public class ScreenController {

    private static Activity currentActivity;

    private static LoadingScreen loadingScreen;

    private ScreenController() {

    }

    /**
     * Sets the activity that the next screen is started from.
     * @param activity the activity now in front
     */
    public static void setActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Starts the screen of the given action.
     * @param action the {@link ScreenAction} to perform
     */
    public static void next(ScreenAction action) {
        next(action, null);
    }

    /**
     * Starts the screen of the given action at once, from the activity set last, so the caller can
     * set the transition right after.
     * @param action the {@link ScreenAction} to perform
     * @param extras handed to the screen as its Intent extras; may be null
     */
    public static void next(ScreenAction action, Bundle extras) {
        Intent intent = new Intent(currentActivity, screenFor(action));
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (action == ScreenAction.searchExerciseListScreen) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        currentActivity.startActivity(intent);
    }

    /**
     * Shows the loading screen, replacing any that is still showing.
     * @param context the context the loading screen is shown in
     */
    public static void showLoadingScreen(Context context) {
        dismissLoadingScreen();
        loadingScreen = new LoadingScreen(context);
        loadingScreen.show();
    }

    /**
     * Dismisses the loading screen; does nothing when none is showing.
     */
    public static void dismissLoadingScreen() {
        if (loadingScreen != null) {
            loadingScreen.dismiss();
            loadingScreen = null;
        }
    }

    /**
     * The activity class that shows the screen of an action.
     */
    private static Class<? extends Activity> screenFor(ScreenAction action) {
        switch (action) {
            case signIn: return SignInScreen.class;
            case clientFirstSignIn: return ClientFirstSignInActivity.class;
            case detailExerciseActivity: return DetailExerciseScreen.class;
            case filterDetail: return FilterDetailActivity.class;
            case workoutFilterDetail: return WorkoutFilterDetailActivity.class;
            case workoutDetailActivity: return WorkoutDetailActivity.class;
            case searchExerciseListScreen: return MainActivity.class;
            case profile: return ProfileActivity.class;
            case changePassword: return ChangePasswordActivity.class;
            default: throw new IllegalArgumentException("No screen for " + action);
        }
    }

    /**
     * The screens the app moves to.
     */
    public enum ScreenAction {
        signIn, clientFirstSignIn, searchExerciseListScreen, detailExerciseActivity, filterDetail,
        workoutFilterDetail, workoutDetailActivity, profile, changePassword
    }
}
