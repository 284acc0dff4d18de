/*
 * Backs a searchable list of workout filter tags, each paired with the filter section it came
 * from, and shows a section header on some rows. The constructor flattens every section's tags
 * from the shared controller into one master list. The filter's filtering step collects matches
 * from that list, and its publishing step rebuilds the visible list and resets the header flags.
 * getView then records, per section, the first position it renders, so headers depend on the flags
 * and positions reset when results are published.
 */
package us.jalrinor.exerguide.View.WorkoutScreen;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.WorkoutFilterSection;
import us.jalrinor.library.model.TPWorkoutTag;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPViewUtility;

public class WorkoutTagsSearchAdapter extends ArrayAdapter<Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions>> {

    private Context context;
    /**
     * Visible rows, rebuilt when filter results are published; getCount and getItem read only this
     * list, never the master list.
     */
    private ArrayList<Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions>> filteredWorkoutTags;
    /**
     * Per-section flags: each becomes true once a row of that section has been rendered, so only
     * one position per section is added to headerPositions until the next publish resets them.
     */
    private boolean isFitnessLevelHeaderShown = false;
    private boolean isEquipmentHeaderShown = false;
    private boolean isWorkoutTimeHeaderShown = false;
    private boolean isWorkoutTypeHeaderShown = false;
    private boolean isMiscellaneousHeaderShown = false;
    private boolean isSelectedHeaderShown = false;

    /**
     * Master list of every tag in section order; filtering always reads from it, so narrowing
     * results never loses tags.
     */
    private ArrayList<Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions>> workoutTags = new ArrayList<>();

    /**
     * Positions whose header label is shown, filled by getView as rows are rendered.
     */
    private ArrayList<Integer> headerPositions = new ArrayList<Integer>();

    public WorkoutTagsSearchAdapter(Context context) {
        super(context, 0);
        this.context = context;
        // Each tag is paired with its section's option, so a tag listed under two sections appears
        // once per section.
        for(WorkoutFilterSection section : ExerGuideController.shared().getWorkoutFilterSections()){
            for(TPWorkoutTag tag : section.getWorkoutTag()){
                workoutTags.add(new Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions>(tag, section.getWorkoutFilterOption()));
            }
        }
        // A copy, so clearing the visible list during publishing leaves the master list intact.
        this.filteredWorkoutTags = new ArrayList<>(workoutTags);
    }

    @Override
    public int getCount() {
        return filteredWorkoutTags.size();
    }

    @Override
    public Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions> getItem(int position) {
        return filteredWorkoutTags.get(position);
    }

    @Override
    public Filter getFilter() {
        final Filter filter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions> resultPair = (Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions>)resultValue;
                // Gives the tag name as the text for a chosen result.
                return resultPair.first.getName();
            }
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions>> tempList = new ArrayList<>();
                // A null constraint leaves values null and count zero, which publishResults treats
                // as "show everything".
                if(constraint != null) {
                    for (Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions> filter : workoutTags) {
                        // Case-insensitive substring match: "UP" matches "Push Ups" and "Pull Ups"
                        // but not "Plank".
                        if (filter.first.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            tempList.add(filter);
                        }
                    }
                    filterResults.values = tempList;
                    filterResults.count = tempList.size();
                }
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The visible list and all header state are reset before refilling, so stale
                // header positions from the previous result set cannot carry over.
                filteredWorkoutTags.clear();
                isFitnessLevelHeaderShown = false;
                isEquipmentHeaderShown = false;
                isWorkoutTimeHeaderShown = false;
                isWorkoutTypeHeaderShown = false;
                isMiscellaneousHeaderShown = false;
                isSelectedHeaderShown = false;
                headerPositions = new ArrayList<>();

                // values is non-null whenever the constraint was non-null, even with zero matches,
                // so an unmatched search takes this branch and shows only selected tags.
                if (results != null && results.values != null) {
                    for (Object object : (List<?>) results.values) {
                        filteredWorkoutTags.add((Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions>) object);
                    }

                    Collections.sort(filteredWorkoutTags, new Comparator<Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions>>() {
                        @Override
                        public int compare(Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions> f1, Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions> f2) {
                            // Rows are grouped by section in the enum's natural order before the
                            // selected/unselected split.
                            if(f1.second.compareTo(f2.second) == 0){
                                return f1.first.getName().compareTo(f2.first.toString())*-1;
                            }
                            else {
                                return f1.second.compareTo(f2.second);
                            }
                        }
                    });

                    // Moves selected tags behind the unselected ones
                    Collections.sort(filteredWorkoutTags, new Comparator<Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions>>() {
                        // Collections.sort is stable, so this pass keeps the section grouping
                        // within the unselected rows and within the selected rows.
                        @Override
                        public int compare(Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions> f1, Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions> f2) {
                            if(ExerGuideController.shared().isWorkoutFilterSelected(f1.first) && !ExerGuideController.shared().isWorkoutFilterSelected(f2.first)) {
                                return 1;
                            }
                            else if(!ExerGuideController.shared().isWorkoutFilterSelected(f1.first) && ExerGuideController.shared().isWorkoutFilterSelected(f2.first)) {
                                return -1;
                            }
                            else {
                                return 0;
                            }
                        }
                    });

                    // Selected tags always stay in the list, even when they don't match
                    for(Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions> tag : workoutTags){
                        // Example: with "up" matching unselected Push Ups and selected Pull Ups,
                        // and selected Plank not matching, the list ends as Push Ups, Pull Ups,
                        // Plank.
                        if(ExerGuideController.shared().isWorkoutFilterSelected(tag.first)) {
                            // Pair equality compares both parts, so a matched selected tag is not
                            // added twice.
                            if(!filteredWorkoutTags.contains(tag)){
                                filteredWorkoutTags.add(tag);
                            }
                        }
                    }

                    notifyDataSetChanged();

                } else if(constraint == null) {
                    // No constraint: restore every tag in master order, unsorted.
                    filteredWorkoutTags.addAll(workoutTags);
                    notifyDataSetInvalidated();
                }
            }};
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View curView;

        // Reused rows keep their previous text and visibility, so every label and icon below is
        // set on each call.
        if(convertView != null) {
            curView = convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            curView = inflater.inflate(R.layout.list_filter_search_item, null, false);
        }

        Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions> workoutTagOptionPair = getItem(position);
        final TPWorkoutTag tagToAdd = workoutTagOptionPair.first;
        final TPEnums.WorkoutFilterOptions option = workoutTagOptionPair.second;
        TextView nameLabel = (TextView) curView.findViewById(R.id.exerciseMapName);
        TextView headerLabel = (TextView) curView.findViewById(R.id.exerciseMapCategory);

        nameLabel.setText(tagToAdd.getName());
        // A selected tag shows the shared "Selected" header instead of its own section name, and
        // shares one header flag across all sections.
        if(ExerGuideController.shared().isWorkoutFilterSelected(tagToAdd)){
            headerLabel.setTextColor(TPViewUtility.TPColours.darkGreen.getColour());
            headerLabel.setText("Selected");
            // The first selected row rendered after a publish becomes the header position for the
            // selected group.
            if(!isSelectedHeaderShown){
                isSelectedHeaderShown = true;
                headerPositions.add(position);
            }
        }
        else{
            headerLabel.setTextColor(TPViewUtility.TPColours.lightGreen.getColour());
            // Each case shows the section name and records the first rendered position for that
            // section.
            switch(option){
                case fitnessLevel:
                    headerLabel.setText(TPEnums.WorkoutFilterOptions.fitnessLevel.toString());
                    if(!isFitnessLevelHeaderShown) {
                        isFitnessLevelHeaderShown = true;
                        headerPositions.add(position);
                    }
                    break;
                case equipment:
                    headerLabel.setText(TPEnums.WorkoutFilterOptions.equipment.toString());
                    if(!isEquipmentHeaderShown) {
                        isEquipmentHeaderShown = true;
                        headerPositions.add(position);
                    }
                    break;
                case workoutTime:
                    headerLabel.setText(TPEnums.WorkoutFilterOptions.workoutTime.toString());
                    if(!isWorkoutTimeHeaderShown) {
                        isWorkoutTimeHeaderShown = true;
                        headerPositions.add(position);
                    }
                    break;
                case workoutType:
                    headerLabel.setText(TPEnums.WorkoutFilterOptions.workoutType.toString());
                    if(!isWorkoutTypeHeaderShown) {
                        isWorkoutTypeHeaderShown = true;
                        headerPositions.add(position);
                    }
                    break;
                case miscellaneous:
                    headerLabel.setText(TPEnums.WorkoutFilterOptions.miscellaneous.toString());
                    if(!isMiscellaneousHeaderShown) {
                        isMiscellaneousHeaderShown = true;
                        headerPositions.add(position);
                    }
                    break;
            }

        }


        ImageView selectedCheckmark = (ImageView) curView.findViewById(R.id.exerciseMapSelected);
        // Selection is re-read from the controller on every bind, so the checkmark reflects the
        // current selection state.
        if(ExerGuideController.shared().isWorkoutFilterSelected(tagToAdd)) {
            selectedCheckmark.setVisibility(View.VISIBLE);
        } else {
            selectedCheckmark.setVisibility(View.INVISIBLE);
        }

        // Only the first row of each section shows its header
        if(headerPositions.contains(position)){
            headerLabel.setVisibility(View.VISIBLE);
        }
        else{
            headerLabel.setVisibility(View.GONE);
        }
        return curView;
    }

}
