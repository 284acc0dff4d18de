/*
 * Keeps one shared instance, created on the first call to shared(), that opens the detail screen
 * through ScreenController and shows loading dialogs. startProgress and finishProgress are a
 * manual pair that share the dialog field, while countDownProgressTimer shows a dialog that closes
 * itself after three seconds.
 */
package us.jalrinor.exerguide.View.DetailExerciseScreen;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.CountDownTimer;

import us.jalrinor.exerguide.View.ScreenController;

public class DetailExerciseViewController {
    private static DetailExerciseViewController instance;

    private CountDownTimer progressTimer;
    private ProgressDialog timerDialog;
    ProgressDialog dialog;
    private Context context;

    private DetailExerciseViewController() {

    }

    public static DetailExerciseViewController shared() {
        if (instance == null) {
            instance = new DetailExerciseViewController();
        }
        return instance;
    }

    public void startDetailExercise(Context context) {
        // Keeps the application context rather than the caller, so the long-lived instance does
        // not hold on to that activity.
        this.context = context.getApplicationContext();
        ScreenController.next(ScreenController.ScreenAction.detailExerciseActivity);
    }

    public void startProgress(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setMessage("Loading. Please wait...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
    }

    /**
     * Needs an earlier startProgress call, and dismisses only the dialog created by the most
     * recent one.
     */
    public void finishProgress() {
        dialog.dismiss();
    }


    public void countDownProgressTimer (Context context) {
        this.context = context;
        final ProgressDialog dialog = ProgressDialog.show(this.context, "",
                "Loading. Please wait...", true);

        // A repeated call cancels the previous timer and closes its dialog, so only the newest
        // dialog is left, and the newest timer closes it.
        if (progressTimer != null) {
            progressTimer.cancel();
            if (timerDialog != null && timerDialog.isShowing()) {
                timerDialog.dismiss();
            }
        }
        timerDialog = dialog;

        // 3000 ms in total with 1000 ms ticks; onTick does nothing, so only onFinish has an
        // effect.
        progressTimer = new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                dialog.dismiss();
            }
        }.start();
    }
}
