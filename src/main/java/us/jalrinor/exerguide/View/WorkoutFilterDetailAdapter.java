/*
 * Supplies the rows of the detailed filter view, where each row inflates filter_detail_cell and
 * shows one workout tag's name on a toggle button with its description beside it. The adapter
 * keeps the tag list and filter option given to its constructor and reads them by position. Each
 * holder asks ExerGuideController for its tag's selection state when bound and on every click,
 * adding or removing the tag under the adapter's filter option. Tapping a description opens a
 * SimpleTextDialog with the tag's name and full description.
 */
package us.jalrinor.exerguide.View;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.Utility.SimpleTextDialog;
import us.jalrinor.library.model.TPWorkoutTag;
import us.jalrinor.library.utility.TPEnums;

class WorkoutFilterDetailAdapter extends RecyclerView.Adapter<WorkoutFilterDetailAdapter.WorkoutFilterDetailViewHolder> {

    /**
     * Held by reference, so getItemCount and onBindViewHolder read the list's current contents.
     */
    private ArrayList<TPWorkoutTag> workoutTags;
    private TPEnums.WorkoutFilterOptions workoutFilterOptions;

    public class WorkoutFilterDetailViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.filterDetailButton)               Button filterDetailButton;
        @Bind(R.id.filterDetailDescription)   TextView filterDetailDescription;

        /**
         * Kept from the parent view group so that the description dialog can be built on click.
         */
        private Context context;

        public WorkoutFilterDetailViewHolder(Context context, View view) {
            super(view);
            ButterKnife.bind(this, view);
            this.context = context;
        }

        /**
         * Holders are reused for different positions. Each call therefore resets the text,
         * colours, text size and both click listeners for the new tag, so nothing from a previous
         * tag carries over.
         */
        public void bindViews(final TPWorkoutTag workoutTag, final TPEnums.WorkoutFilterOptions workoutFilterOptions) {
            filterDetailButton.setText(workoutTag.getName());
            if (!workoutTag.getDescription().isEmpty()) {
                filterDetailDescription.setText(workoutTag.getDescription());
            }
            else filterDetailDescription.setText("No Description.");

            setFilterButtonColours(ExerGuideController.shared().isWorkoutFilterSelected(workoutTag));

            // Uses the same thresholds as the activity's buttons: under 14 characters gets 13sp,
            // under 18 gets 11sp, otherwise 9sp.
            if (workoutTag.getName().length() < 14) {
                filterDetailButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            }
            else if (workoutTag.getName().length() < 18) {
                filterDetailButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            }
            else filterDetailButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);

            filterDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the controller on each click, so a tag toggled in another row or
                    // screen is still reported correctly here.
                    if (!ExerGuideController.shared().isWorkoutFilterSelected(workoutTag)) {
                        setFilterButtonColours(true);
                        ExerGuideController.shared().addWorkout(workoutTag, workoutFilterOptions);
                    }
                    else {
                        setFilterButtonColours(false);
                        ExerGuideController.shared().removeWorkout(workoutTag, workoutFilterOptions);
                    }
                }
            });

            filterDetailDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SimpleTextDialog(context, workoutTag.getName(), workoutTag.getDescription()).show();
                }
            });
        }

        private void setFilterButtonColours(boolean isSelected) {
            if (isSelected) {
                filterDetailButton.setBackgroundResource(R.drawable.rounded_filter_tag_button_selected);
                filterDetailButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
            else {
                filterDetailButton.setBackgroundResource(R.drawable.rounded_filter_tag_button);
                filterDetailButton.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    public WorkoutFilterDetailAdapter(ArrayList<TPWorkoutTag> workoutTags, TPEnums.WorkoutFilterOptions workoutFilterOptions) {
        this.workoutTags = workoutTags;
        this.workoutFilterOptions = workoutFilterOptions;
    }

    @Override
    public WorkoutFilterDetailAdapter.WorkoutFilterDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The third argument is false because the RecyclerView attaches the row itself; the parent
        // is passed only so the layout's params are resolved against it.
        return new WorkoutFilterDetailAdapter.WorkoutFilterDetailViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_detail_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(WorkoutFilterDetailViewHolder holder, int position) {
        holder.bindViews(workoutTags.get(position), workoutFilterOptions);
    }

    @Override
    public int getItemCount() {
        return workoutTags.size();
    }
}
