/*
 * Shows the shared controller's workout list as RecyclerView rows and sends a row tap either to
 * the workout detail screen or to the premium dialog. The adapter stores no list: getItemCount and
 * onBindViewHolder both read it from ExerGuideController.shared() on every call, so positions
 * match only while that list is unchanged between calls. Each holder fills its labels from the
 * workout. On a tap it records the selection, sends a tracking event and then opens the next
 * screen.
 */
package us.jalrinor.exerguide.View.WorkoutScreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.PremiumDialog;
import us.jalrinor.exerguide.View.ScreenController;
import us.jalrinor.library.model.TPWorkout;
import us.jalrinor.library.model.TPWorkoutTag;
import us.jalrinor.library.utility.TPUtility;

public class WorkoutListAdapter extends RecyclerView.Adapter<WorkoutListAdapter.WorkoutListViewHolder> {

    public WorkoutListAdapter() {
    }

    @NonNull
    @Override
    public WorkoutListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the cell itself. The holder also
        // keeps the parent's context for Glide and the premium dialog.
        return new WorkoutListViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.workout_list_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WorkoutListViewHolder holder, int position) {
        holder.bindViews(ExerGuideController.shared().getWorkoutsList().get(position));
    }

    @Override
    public int getItemCount() {
        return ExerGuideController.shared().getWorkoutsList().size();
    }

    /**
     * This is a non-static inner class, so each holder can call the enclosing adapter's
     * workoutDetailForMixPanel.
     */
    public class WorkoutListViewHolder extends RecyclerView.ViewHolder {
        // Views are bound by WorkoutListAdapter$WorkoutListViewHolder$$ViewBinder
        public TextView fitnessLevelLabel;
        public TextView facilityLabel;
        public TextView workoutTimeLabel;
        public TextView workoutNameLabel;
        public ImageView premiumIconImage;

        private Context context;

        public WorkoutListViewHolder(Context context, View itemView) {
            super(itemView);
            // The public view fields stay null until the generated binder runs here, so this call
            // must come before any bindViews.
            ButterKnife.bind(this, itemView);
            this.context = context;

        }

        public void bindViews(final TPWorkout workout) {
            workoutNameLabel.setText(workout.getName());
            getTagsToDisplay(workout);

            // The icon depends only on the workout, not on whether the user is premium. GONE is
            // set explicitly because a recycled cell may still show the icon.
            if (!workout.isFreeAccess()) {
                premiumIconImage.setVisibility(View.VISIBLE);
                Glide.with(context).load(R.drawable.ic_premium).into(premiumIconImage);
            } else {
                premiumIconImage.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is stored before the access check, so it is set even when the
                    // premium dialog is shown instead.
                    ExerGuideController.shared().setSelectedWorkout(workout);
                    if (ExerGuideController.shared().isPremiumUser() || workout.isFreeAccess()) {
                        TPUtility.mpTrack(v.getContext(), "Workout Detail", workoutDetailForMixPanel(workout));
                        ScreenController.next(ScreenController.ScreenAction.workoutDetailActivity);
                    } else {
                        TPUtility.mpTrack(v.getContext(), "Block Workout Detail", workoutDetailForMixPanel(workout));
                        new PremiumDialog(context);
                    }
                }
            });
        }

        private void getTagsToDisplay(TPWorkout workout) {
            // The labels are cleared first because holders are reused. Without this, a workout
            // lacking a tag in some category would keep the previous row's text. For example, tags
            // fitnessLevel " Beginner " and facility "Gym" give "Beginner", "Gym" and an empty
            // time label. A later tag in the same category overwrites an earlier one, and other
            // categories are ignored.
            fitnessLevelLabel.setText("");
            facilityLabel.setText("");
            workoutTimeLabel.setText("");
            for (TPWorkoutTag tag : workout.getWorkoutTags()) {
                switch (tag.getCategory()) {
                    case fitnessLevel:
                        fitnessLevelLabel.setText(tag.getName().trim());
                        break;
                    case facility:
                        facilityLabel.setText(tag.getName().trim());
                        break;
                    case workoutTime:
                        workoutTimeLabel.setText(tag.getName().trim());
                        break;
                }
            }
        }
    }
    private JSONObject workoutDetailForMixPanel(TPWorkout workout) {
        JSONObject data = new JSONObject();
        // JSONObject.put declares JSONException. On failure the error is logged and the object is
        // returned with the keys set so far.
        try {
            data.put("Workout ID", workout.getObjectId());
            data.put("Workout Name", workout.getName());
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return data;
    }
}
