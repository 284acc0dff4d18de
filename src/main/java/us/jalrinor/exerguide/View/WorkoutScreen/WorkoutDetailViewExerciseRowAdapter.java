/*
 * Builds one card per exercise of the selected workout, reading the workout from the shared
 * controller on every bind instead of keeping its own list, so the rows follow whatever workout is
 * selected. Each bind requests the exercise's image, then shows the no-image drawable if a
 * download failed earlier, the saved jpeg if it exists, or a placeholder logo; the activity
 * rebinds the row when its download finishes. Rows also show superset markers between neighbours,
 * either cardio time and details or a set list, and a notes button.
 */
package us.jalrinor.exerguide.View.WorkoutScreen;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.Utility.SimpleTextDialog;
import us.jalrinor.exerguide.View.Utility.ViewUtility;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPAbstractExercise;
import us.jalrinor.library.model.TPTemplateExercise;
import us.jalrinor.library.model.TPTemplateSet;
import us.jalrinor.library.model.TPWorkout;
import us.jalrinor.library.utility.TPViewUtility;

public class WorkoutDetailViewExerciseRowAdapter extends RecyclerView.Adapter<WorkoutDetailViewExerciseRowHolder> {



    /**
     * Used as Glide's lifecycle owner and as the dialog context.
     */
    private AppCompatActivity activity;
    public WorkoutDetailViewExerciseRowAdapter( AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public WorkoutDetailViewExerciseRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_workout_exercise_row, viewGroup, false);

        return new WorkoutDetailViewExerciseRowHolder(view);
    }

    @Override
    public void onBindViewHolder(WorkoutDetailViewExerciseRowHolder holder, int i) {

        TPWorkout selectedWorkout = ExerGuideController.shared().getSelectedWorkout();

        final TPTemplateExercise templateExercise = selectedWorkout.getExercises().get(i);

        //Name
        holder.exerciseTitle.setText(templateExercise.getDisplayName());

        //Superset
        boolean showTopSuperset = false;
        boolean showBottomSuperset = false;
        // The top marker shows when the previous exercise is a superset, the bottom one when this
        // exercise is. Example: A superset then B plain gives row 0 bottom only (A true) and row 1
        // top only (A true, B false).
        if (i == 0) {
            showBottomSuperset = templateExercise.isSuperSet();
        } else if (i < selectedWorkout.getExercises().size()) {
            showTopSuperset = selectedWorkout.getExercises().get(i-1).isSuperSet();
            showBottomSuperset = templateExercise.isSuperSet();
        } else {
            showTopSuperset = templateExercise.isSuperSet();
        }
        // INVISIBLE keeps the markers' space so rows line up.
        holder.supersetIconTop.setVisibility(showTopSuperset ? View.VISIBLE : View.INVISIBLE);
        holder.supersetIconBottom.setVisibility(showBottomSuperset ? View.VISIBLE : View.INVISIBLE);

        //Image
        TrainerPlus.shared().fetchJpegImageFor(templateExercise);

        // A row left on the placeholder logo is rebound by the activity when a "newFetchedImage"
        // broadcast names its exercise.
        if (ExerGuideController.shared().getimageFailedTemplateExerciseList().contains(templateExercise)) {
            //Exercise already tried to get downloaded before and didnt work out.
            Glide.with(activity).load(R.drawable.noeximage).into(holder.exerciseImage);
        } else {
            File jpegfile = TrainerPlus.shared().getFileJpegForExercise(templateExercise);
            if(jpegfile.exists()){
                Glide.with(activity).load(jpegfile).into(holder.exerciseImage);
            } else {
                Glide.with(activity).load(R.drawable.totum_small_logo).into(holder.exerciseImage);
            }
        }

        //Reps, sets etc
        switch (templateExercise.getExerciseType()) {
            // Cardio reads only the first set, so its set list must be non-empty; the set list and
            // arrows are hidden and the column labels become Time and Details.
            case cardio:
                holder.setsLinearLayout.setVisibility(View.INVISIBLE);
                holder.leftArrowButton.setVisibility(View.INVISIBLE);
                holder.rightArrowButton.setVisibility(View.INVISIBLE);
                holder.cardioLinearLayout.setVisibility(View.VISIBLE);
                holder.setsLabel.setText("Time");
                holder.repsLabel.setText("Details");

                final TPTemplateSet templateSet = templateExercise.getSetList().get(0);

                // Passed as whole seconds to the display formatter.
                long timeInSeconds = (long) templateSet.getAssignedTime();
                String timeDisplayString = ViewUtility.convertSecondstoDisplayTimeFormat(timeInSeconds);
                holder.timeTextView.setText(timeDisplayString);

                if (templateSet.getDetails().isEmpty()) {
                    holder.detailsTextView.setText("No Details");
                } else {
                    holder.detailsTextView.setText(templateSet.getDetails());
                }
                break;
            case normal:
            case time:
                // Normal and time exercises share this layout; only the second column's label
                // differs.
                holder.setSetList(templateExercise);
                holder.setsLinearLayout.setVisibility(View.VISIBLE);
                holder.leftArrowButton.setVisibility(View.VISIBLE);
                holder.leftArrowButton.setVisibility(View.INVISIBLE);
                holder.cardioLinearLayout.setVisibility(View.INVISIBLE);
                holder.setsLabel.setText("Set");
                if (templateExercise.getExerciseType() == TPAbstractExercise.ETPExerciseType.time) {
                    holder.repsLabel.setText("Time");
                } else {
                    holder.repsLabel.setText("Reps");
                }
                break;
            // Other types leave the views as the recycled holder last had them.
            default:
                break;
        }

        //Trainer Notes
        String trainerNotes = templateExercise.getTrainerNotes();
        if (!trainerNotes.isEmpty()) {
            holder.informationButton.setImageResource(R.drawable.notes);
            holder.informationButton.setEnabled(true);
            holder.informationButton.setVisibility(View.VISIBLE);
            holder.informationButton.setColorFilter(TPViewUtility.TPColours.darkGrey.getColour(), PorterDuff.Mode.SRC_ATOP);
            // The listener reads the notes when tapped, from the exercise captured for this bind.
            holder.informationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SimpleTextDialog(activity, "Trainer Note", templateExercise.getTrainerNotes()).show();
                }
            });
        } else {
            // Reset fully because holders are recycled, so a row without notes never keeps a
            // previous row's active button.
            holder.informationButton.setVisibility(View.GONE);
            holder.informationButton.setColorFilter(TPViewUtility.TPColours.lightGrey.getColour(), PorterDuff.Mode.SRC_ATOP);
            holder.informationButton.setEnabled(false);
        }
    }

    @Override
    public int getItemCount() {
        // Zero rows when no workout is selected, so onBindViewHolder is never called without one.
        return ExerGuideController.shared().getSelectedWorkout() != null ? ExerGuideController.shared().getSelectedWorkout().getExercises().size() : 0;
    }
}
