/*
 * Shows the exercises of the workout selected in the shared ExerGuideController as a scrolling
 * list, with the workout name in the toolbar and its trainer notes in a tappable header. onCreate
 * binds the views, attaches the row adapter, fills the title and notes, and shows an error dialog
 * that closes the screen when no workout is selected. Between onResume and onPause a local
 * broadcast receiver hears image download results: it refreshes visible rows for a finished image
 * or records a failed exercise in the controller, which the adapter checks when binding. A
 * first-run walkthrough highlights the first exercise card once it is laid out.
 */
package us.jalrinor.exerguide.View.WorkoutScreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import java.io.Serializable;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.OnboardingController;
import us.jalrinor.exerguide.View.ScreenController;
import us.jalrinor.exerguide.View.Utility.SimpleTextDialog;
import us.jalrinor.library.model.TPTemplateExercise;
import us.jalrinor.library.model.TPWorkout;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

public class WorkoutDetailActivity extends AppCompatActivity {

    /**
     * The adapter reads the selected workout from the controller itself, so it is given only the
     * activity.
     */
    private WorkoutDetailViewExerciseRowAdapter adapter;
    /**
     * Kept in a field so onPause unregisters the same instance that onResume registered.
     */
    private BroadcastReceiver receiver;

    // Bound by WorkoutDetailActivity$$ViewBinder
    RecyclerView recyclerView;
    Toolbar toolbar;
    TextView toolbarText;
    TextView workoutTrainerNotesHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before ButterKnife.bind, because the binder finds the fields' views in this
        // layout.
        setContentView(R.layout.activity_workout);

        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        // The title is drawn in toolbarText, so the action bar's built-in title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        adapter = new WorkoutDetailViewExerciseRowAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // An empty title stands in when nothing is selected; that case is handled below by the
        // error dialog.
        setPageTitle(ExerGuideController.shared().getSelectedWorkout() != null ? ExerGuideController.shared().getSelectedWorkout().getName() : "");


        final TPWorkout selectedWorkout = ExerGuideController.shared().getSelectedWorkout();

        if (selectedWorkout != null) {
            final String trainerNotes = selectedWorkout.getTrainerNotes();
            // isEmpty is called directly, so notes must be non-null; empty notes hide the header
            // with GONE so it takes no space.
            if (!trainerNotes.isEmpty()) {
                workoutTrainerNotesHeader.setVisibility(View.VISIBLE);
                workoutTrainerNotesHeader.setText(trainerNotes);
                workoutTrainerNotesHeader.setTextColor(TPViewUtility.TPColours.darkGrey.getColour());
                workoutTrainerNotesHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SimpleTextDialog(WorkoutDetailActivity.this, "Workout Trainer Note", trainerNotes).show();
                    }
                });
            } else {
                workoutTrainerNotesHeader.setVisibility(View.GONE);
            }
        } else {
            // finish runs only when the dialog's button is tapped; until then onCreate continues
            // with colours and onboarding.
            TPUtility.logErrorInCrashlytics("Bad app", "Selected workout object is null");
            new SimpleTextDialog(this, "Error", "Sorry, an unexpected error occurred. Trainer+ was notified about this error already and it will be fixed soon.", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }).show();
        }

        setColours();

        setupOnboarding();

    }

    /**
     * Runs only while the workoutDetail walkthrough is not marked done. One second later it looks
     * for row 0's view holder; if none exists yet it calls itself, which checks the flag again and
     * schedules another one-second try. Example: rows laid out after 2.5 s fail the checks at 1 s
     * and 2 s and succeed at 3 s.
     */
    private void setupOnboarding() {
        if (!ExerGuideController.shared().isOnboardingDoneFor(OnboardingController.ShowCaseQueueEnum.workoutDetail.toString())) {

            // Created on the main thread, so the runnable runs on the UI thread where views can be
            // touched.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView.findViewHolderForAdapterPosition(0) != null) {
                        View view = recyclerView.findViewHolderForAdapterPosition(0).itemView;
                        OnboardingController.shared().addView(OnboardingController.ShowCaseEnum.workoutExerciseCard, new FancyShowCaseView.Builder(WorkoutDetailActivity.this)
                                .focusOn(view)
                                .title(OnboardingController.ShowCaseEnum.workoutExerciseCard.showMessage())
                                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                .build());
                        // The card is queued before the queue is shown.
                        OnboardingController.shared().showQueue(OnboardingController.ShowCaseQueueEnum.workoutDetail);
                    } else {
                        // First row not laid out yet, try again later
                        setupOnboarding();
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ScreenController.setActivity(this);

        // "newFetchedImage" rebinds the visible rows holding the exercise so its downloaded image
        // appears. "exerciseFetchedFailed" records the exercise so the adapter shows the no-image
        // drawable for it. The receiver is unregistered in onPause.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions carry the exercise under the "exercise" key; instanceof rejects a
                // null or differently typed extra.
                Serializable serializable = intent.getSerializableExtra("exercise");
                switch (intent.getAction()) {
                    case "newFetchedImage":
                        if (serializable instanceof TPTemplateExercise) {
                            TPTemplateExercise exercise = (TPTemplateExercise) serializable;
                            // contains relies on TPTemplateExercise equality, so it matches a
                            // deserialized copy equal to a list item.
                            if (ExerGuideController.shared().getSelectedWorkout().getExercises().contains(exercise)) {
                                //Update UI
                                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                // Returns -1 when no row is visible, in which case the loop below
                                // is skipped.
                                int topVisibleViewPosition = linearLayoutManager.findFirstVisibleItemPosition();
                                int bottomVisibleViewPosition = linearLayoutManager.findLastVisibleItemPosition();
                                //Also covering 2 positions below the visible ones
                                bottomVisibleViewPosition += 2;

                                if (topVisibleViewPosition != -1) {
                                    for (int i = topVisibleViewPosition; i <= bottomVisibleViewPosition; i++) {

                                        // Positions past the list end, e.g. 8 and 9 in an
                                        // eight-exercise workout, are skipped and logged.
                                        if ((i >= ExerGuideController.shared().getSelectedWorkout().getExercises().size()) || i < 0) {
                                            if (i != -1) {
                                                TPUtility.logErrorInCrashlytics("Bad app" , "Trying to update UI at index outside cache exercise size.");
                                            }
                                            continue;
                                        }

                                        TPTemplateExercise exerciseAtIndex = ExerGuideController.shared().getSelectedWorkout().getExercises().get(i);
                                        // Every matching position is refreshed, so an exercise
                                        // listed twice updates both rows; notifyItemChanged makes
                                        // the adapter rebind and load the downloaded file.
                                        if (exercise.equals(exerciseAtIndex)) {
                                            adapter.notifyItemChanged(i);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case "exerciseFetchedFailed":
                        if (serializable instanceof TPTemplateExercise) {
                            TPTemplateExercise exercise = (TPTemplateExercise) serializable;
                            //Remember the exercise whose image failed to download
                            if (!ExerGuideController.shared().getimageFailedTemplateExerciseList().contains(exercise)) {
                                ExerGuideController.shared().addFailedImageDownload(exercise);
                            }
                        }
                        break;
                }
            }
        };
        // These action names must match the case labels in onReceive.
        IntentFilter filter = new IntentFilter("newFetchedImage");
        filter.addAction("exerciseFetchedFailed");

        // LocalBroadcastManager delivers only broadcasts sent within this process.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, which builds a fresh receiver each time, so no rows are refreshed
        // while paused.
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, but only the up arrow acts, by
        // going back.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }


    /**
     * Does nothing without a support action bar; otherwise shows the title on one line, ellipsized
     * at the end, and turns on the up arrow that setColours later tints, which is why onCreate
     * calls this first.
     */
    public void setPageTitle(String title) {
        if (getSupportActionBar() != null) {
            toolbarText.setText(title);
            toolbarText.setMaxLines(1);
            toolbarText.setEllipsize(TextUtils.TruncateAt.END);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void setColours() {
        toolbar.setBackgroundColor(TPViewUtility.TPColours.mainDarkColour().getColour());
        // SRC_ATOP paints the colour only over the icon's opaque pixels, keeping its shape.
        toolbar.getNavigationIcon().setColorFilter(TPViewUtility.TPColours.defaultBackgroundColour().getColour(), PorterDuff.Mode.SRC_ATOP);
        toolbarText.setTextColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
    }
}
