/*
 * Supplies the groups of an expandable workout filter panel, with one group for each filter
 * section except the last. Each group has a single child that shows a removable pill for every
 * currently selected tag in that section. Which tags are selected is held by ExerGuideController.
 * Each header draw recounts the selections so the header can show the count in brackets. Tapping a
 * pill removes that tag's filter, then refreshes the workout list, this panel and the workout
 * count text.
 */
package us.jalrinor.exerguide.View.WorkoutScreen;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.ExerciseFilter.AnimatedExpandableListView;
import us.jalrinor.exerguide.View.FilterPill;
import us.jalrinor.exerguide.View.WorkoutFilterSection;
import us.jalrinor.library.model.TPWorkoutTag;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPViewUtility;

public class WorkoutFilterExpandableAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private Context context;
    private WorkoutListAdapter workoutListAdapter;
    private TextView workoutCountTextView;

    /**
     * Read once in the constructor. The last section is never shown as a group or counted.
     */
    private ArrayList<WorkoutFilterSection> workoutFilterOptionMaps = null;
    /**
     * Selected-tag counts by group index, rebuilt by countFilterOptions. The array is null until
     * the first count and has room for five groups.
     */
    private int[] filterOptionsCount;


    public WorkoutFilterExpandableAdapter(Context context, WorkoutListAdapter workoutListAdapter, TextView workoutCountTextView){
        workoutFilterOptionMaps = ExerGuideController.shared().getWorkoutFilterSections();
        this.context = context;
        this.workoutListAdapter = workoutListAdapter;
        this.workoutCountTextView = workoutCountTextView;
    }

    public void resetCount(){
        filterOptionsCount = new int[] {0,0,0,0,0};
    }

    @Override
    public int getGroupCount() {
        // Leaves out the final section, so 6 sections give 5 groups.
        return workoutFilterOptionMaps.size()-1;
    }

    @Override
    public Object getGroup(int i) {
        return workoutFilterOptionMaps.get(i).getWorkoutFilterOption().toString();
    }

    @Override
    public Object getChild(int i, int i1) {
        return workoutFilterOptionMaps.get(i).getItems().get(i1);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    /**
     * Ids are plain positions, and hasStableIds promises they stay the same for the same item.
     */
    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        // A recycled header is reused as is, so the background colour is applied only to a newly
        // inflated one.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.filter_header, null);
            view.setBackgroundColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
        }

        TextView headerTextView = (TextView) view.findViewById(R.id.filterHeader);
        headerTextView.setTextColor(TPViewUtility.TPColours.darkGrey.getColour());
        String filterHeader = (String) getGroup(i);
        headerTextView.setText(filterHeader);

        // Recounts on every header draw so the bracketed number follows the current selection. Two
        // selected tags in a group turn its header "Name" into "Name [2]".
        countFilterOptions();
        headerTextView.setText(filterHeader);

        //append the number of selected tags to the header
        if (filterOptionsCount[i] > 0) {
            String currentText = headerTextView.getText().toString();
            headerTextView.setText(currentText + " [" + filterOptionsCount[i] + "]");
        }

        ImageView groupIndicator = (ImageView) view.findViewById(R.id.groupIndicator);
        groupIndicator.setColorFilter(TPViewUtility.TPColours.darkGrey.getColour());

        return view;
    }

    /**
     * Zeroes the counts, then adds one for each selected tag in each shown section.
     */
    public void countFilterOptions(){

        resetCount();

        for (int filter = 0; filter < workoutFilterOptionMaps.size()-1; filter++) {
            for (TPWorkoutTag workoutTag : workoutFilterOptionMaps.get(filter).getWorkoutTag()){
                if (ExerGuideController.shared().isWorkoutFilterSelected(workoutTag)) {
                    filterOptionsCount[filter]++;
                }
            }
        }
    }

    /**
     * Returns the array itself, which the next count replaces with a new one.
     */
    public int[] getFilterOptionsCount(){
        return filterOptionsCount;
    }

    @Override
    public View getRealChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {

        final TPEnums.WorkoutFilterOptions thisFilterOption = workoutFilterOptionMaps.get(i).getWorkoutFilterOption();

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.filter_exercisemap_buttons, null);
        }

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.tags);
        // The child view may be recycled, so its old pills are cleared before the current
        // selection is rebuilt.
        layout.removeAllViewsInLayout();

        //creates the buttons while the user is filtering
        for (TPWorkoutTag workoutTag : workoutFilterOptionMaps.get(i).getWorkoutTag()) {
            if (ExerGuideController.shared().isWorkoutFilterSelected(workoutTag)) {
                FilterPill filterPillButton = new FilterPill(this.context);
                setButtonOnFilter(filterPillButton, workoutTag, thisFilterOption);
                layout.addView(filterPillButton);
            }
        }

        //if no tags then hide the LinearLayout, otherwise visible
        layout.setVisibility((layout.getChildCount() > 0) ?  View.VISIBLE : View.GONE);
        return view;
    }

    //sets the button on filter using the given workoutTag and its category
    private void setButtonOnFilter(FilterPill filterPillButton, final TPWorkoutTag workoutTag, final TPEnums.WorkoutFilterOptions category) {
        filterPillButton.filterPillName.setText(workoutTag.getName());
        filterPillButton.filterPillLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the selection again, since it may have changed after the pill was drawn.
                // A pill for a tag that is no longer selected does nothing.
                if (ExerGuideController.shared().isWorkoutFilterSelected(workoutTag)) {
                    ExerGuideController.shared().removeWorkout(workoutTag, category);
                    workoutListAdapter.notifyDataSetChanged();
                    WorkoutFilterExpandableAdapter.this.notifyDataSetChanged();

                    String filterFriendlyText = ExerGuideController.shared().generateSelectedWorkoutFilters();
                    // Built after the removal, so the count and the filter summary reflect the new
                    // filter. The joined text is parsed as HTML.
                    workoutCountTextView.setText(Html.fromHtml(context.getString(R.string.workoutCountNumberDisplay, workoutListAdapter.getItemCount()) + filterFriendlyText));
                }
            }
        });
    }

    @Override
    public int getRealChildrenCount(int i) {
        // One child per group, which holds all of that section's pills in a single row.
        return 1;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Children can't be selected as list items; the pills handle their own clicks.
        return false;
    }

}
