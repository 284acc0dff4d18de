/*
 * Holds one row of a RecyclerView that shows an exercise of the currently selected workout.
 * setSetList loads the exercise's template sets and shows up to three of them in the three set
 * slots. The arrow handlers then slide that window one set at a time, sharing setIndex and setList
 * with it, so setSetList must be called before any arrow tap. A tap on the image or the row opens
 * the detail screen, and a long press on the image opens the picture dialog or the premium dialog.
 * Each handler finds its exercise by getAdapterPosition in the selected workout's exercise list,
 * so row positions must match that list's order.
 */
package us.jalrinor.exerguide.View.WorkoutScreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import java.util.ArrayList;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.DetailExerciseScreen.DetailExerciseViewController;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.ExerciseImageDialog;
import us.jalrinor.exerguide.View.PremiumDialog;
import us.jalrinor.exerguide.View.Utility.ViewUtility;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPTemplateExercise;
import us.jalrinor.library.model.TPTemplateSet;
import us.jalrinor.library.utility.TPUtility;

public class WorkoutDetailViewExerciseRowHolder extends RecyclerView.ViewHolder {

    // views are bound by WorkoutDetailViewExerciseRowHolder$$ViewBinder
    ImageView informationButton;

    ImageView secondInformationButton;

    ConstraintLayout exerciseRowLayout;

    TextView exerciseTitle;

    ImageView exerciseImage;

    ImageView supersetIconBottom;

    ImageView supersetIconTop;

    ImageView leftArrowButton;

    ImageView rightArrowButton;

    LinearLayout setLayout1;

    LinearLayout setLayout2;

    LinearLayout setLayout3;

    LinearLayout setsLinearLayout;

    LinearLayout cardioLinearLayout;

    TextView timeTextView;

    TextView setsLabel;

    TextView weightLabel;

    TextView repsLabel;

    TextView detailsTextView;

    /**
     * Index in setList of the set shown in the first slot. The visible window is setIndex to
     * setIndex + 2. It stays -1 until setSetList runs.
     */
    int setIndex = -1;
    ArrayList<TPTemplateSet> setList = new ArrayList<TPTemplateSet>();

    private Context context;

    /**
     * Premium users and exercises marked for free access get the picture dialog. Any other case
     * records a blocked event and builds a PremiumDialog instead. Returning true consumes the long
     * press.
     */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            //long click on exercise image should show exercise picture/videos
            TPTemplateExercise templateExercise = ExerGuideController.shared().getSelectedWorkout().getExercises().get(getAdapterPosition());
            TPExercise exerciseToShow = TrainerPlus.shared().getExercise(templateExercise.getExerciseId());
            if(ExerGuideController.shared().isPremiumUser() || exerciseToShow.isFreeTotumAccess()) {
                new ExerciseImageDialog(context, exerciseToShow).show();
            } else {
                TPUtility.mpTrack(context, "Block Exercise Detail", ViewUtility.exerciseDetailForMixPanel(exerciseToShow));
                new PremiumDialog(context);
            }
            return true;
        }
    };

    public WorkoutDetailViewExerciseRowHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        // Must run before the next line, because exerciseImage is null until the binder assigns
        // it.
        ButterKnife.bind(this, itemView);

        exerciseImage.setOnLongClickListener(onLongClickListener);
    }

    /**
     * Inflates a fresh column layout on each call and writes the 1-based set number beside either
     * the time or the rep count. A positive assigned time wins over reps and is cast to whole
     * seconds, so 90.7 becomes 90 before formatting. Clearing the slot first keeps repeated calls
     * from stacking columns.
     */
    private void updateSetLayout(LinearLayout set, TPTemplateSet tpTemplateSet, int setIndex) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View setColumns = inflater.inflate(R.layout.layout_set_columns, null);
        TextView setsTextView = (TextView) setColumns.findViewById(R.id.sets);
        TextView repsTextView = (TextView) setColumns.findViewById(R.id.reps);

        setsTextView.setText(String.valueOf(setIndex));
        if (tpTemplateSet.getAssignedTime() > 0.0) {
            repsTextView.setText(ViewUtility.convertSecondstoDisplayTimeFormat((long) tpTemplateSet.getAssignedTime()));
        } else {
            repsTextView.setText(String.valueOf(tpTemplateSet.getAssignedReps()));
        }

        set.removeAllViews();
        set.addView(setColumns);

    }

    /**
     * Each flag either shows a slot and fills it from setList at setIndex plus the slot's offset,
     * or hides it. The caller must make sure every shown slot has a set at its index. Slot labels
     * are offset + 1, so setIndex 2 labels the slots 3, 4 and 5. INVISIBLE keeps the hidden slots'
     * space in the row.
     */
    private void showLayout(boolean firstSet, boolean secondSet, boolean thirdSet) {
        if (firstSet) {
            setLayout1.setVisibility(View.VISIBLE);
            updateSetLayout(setLayout1, setList.get(setIndex), setIndex + 1);
        } else {
            setLayout1.setVisibility(View.INVISIBLE);
        }
        if (secondSet) {
            setLayout2.setVisibility(View.VISIBLE);
            updateSetLayout(setLayout2, setList.get(setIndex + 1), setIndex + 2);
        } else {
            setLayout2.setVisibility(View.INVISIBLE);
        }
        if (thirdSet) {
            setLayout3.setVisibility(View.VISIBLE);
            updateSetLayout(setLayout3, setList.get(setIndex + 2), setIndex + 3);
        } else {
            setLayout3.setVisibility(View.INVISIBLE);
        }
    }

    private void showArrow(boolean showLeftArrow, boolean showRightArrow) {
        leftArrowButton.setVisibility((showLeftArrow) ? View.VISIBLE : View.INVISIBLE);
        rightArrowButton.setVisibility((showRightArrow) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Always resets to the first window. Zero sets hide everything and log an error, while one or
     * two sets fill that many slots without arrows. Three or more sets fill all slots, and the
     * right arrow appears only when there are more than three. With 5 sets the slots show sets 1
     * to 3 and the right arrow is visible.
     */
    public void setSetList(TPTemplateExercise newExercise) {
        setList = newExercise.getSetList();
        setIndex = 0;
        if (setList.size() == 0) {
            showArrow(false, false);
            showLayout(false, false, false);
            TPUtility.logErrorInCrashlytics("Error", "exercise " + newExercise.getName() + " has no setList");
        } else if (setList.size() == 1) {
            showArrow(false, false);
            showLayout(true, false, false);
        } else if (setList.size() == 2) {
            showArrow(false, false);
            showLayout(true, true, false);
        } else {
            showArrow(false, setList.size() != 3);
            showLayout(true, true, true);
        }
    }

    /**
     * Tapping the image and tapping the row both lead to the same detail screen.
     */
    public void onExerciseImageClick(View v) {
        //Go to Exercise detail page
        displayExerciseDetail();
    }

    public void onExerciseRowLayout(View v) {
        //Go to Exercise detail page
        displayExerciseDetail();
    }

    /**
     * A missing exercise makes the tap do nothing. Otherwise the tap is recorded and the exercise
     * is stored as the selected exercise before the detail screen starts.
     */
    private void displayExerciseDetail() {
        TPTemplateExercise templateExercise = ExerGuideController.shared().getSelectedWorkout().getExercises().get(getAdapterPosition());
        TPExercise exerciseToShow = TrainerPlus.shared().getExercise(templateExercise.getExerciseId());
        if (exerciseToShow != null) {
            TPUtility.mpTrack(context, "Exercise Detail", ViewUtility.exerciseDetailForMixPanel(exerciseToShow));
            TrainerPlus.shared().setSelectedExercise(exerciseToShow);
            DetailExerciseViewController.shared().startDetailExercise(context);
        }
    }


    /**
     * Steps the window back one set. The left arrow hides once the window reaches the first set.
     * The right arrow always shows, because stepping back leaves sets beyond the window.
     */
    public void onLeftArrowButtonClick(View v) {
        setIndex--;
        showArrow(setIndex != 0, true);
        showLayout(true, true, true);

    }

    /**
     * Steps the window forward one set and hides the right arrow when the last slot holds the
     * final set. With 5 sets, setIndex 1 gives 1 + 3 = 4, so the arrow stays; setIndex 2 gives 5,
     * so it hides.
     */
    public void onRightArrowButtonClick(View v) {
        setIndex++;
        showArrow(true, setIndex + 3 != setList.size());
        showLayout(true, true, true);
    }
}
