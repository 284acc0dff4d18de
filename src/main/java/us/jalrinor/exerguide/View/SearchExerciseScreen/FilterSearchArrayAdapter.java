/*
 * Supplies autocomplete suggestions of exercise filter maps, each paired with a category, and
 * draws them with a category label on the first row of each group. The filter matches names by
 * case-insensitive substring against a copy of the input list that is never modified.
 * publishResults sorts the matches by category and then by name, moves selected maps to the end,
 * appends selected maps that did not match, and resets the header bookkeeping. getView then marks
 * headers lazily as rows are drawn, recording the first position drawn for each category and one
 * for the selected group.
 */
package us.jalrinor.exerguide.View.SearchExerciseScreen;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPViewUtility;

public class FilterSearchArrayAdapter extends ArrayAdapter<Pair<TPExerciseMap, TPEnums.FilterOptions>> {

    /**
     * Reset in publishResults; each flag is set the first time getView draws a row of that group.
     */
    private boolean isTypeHeaderShown = false;
    private boolean isMuscleHeaderShown = false;
    private boolean isEnvironmentHeaderShown = false;
    private boolean isEquipmentHeaderShown = false;
    private boolean isMovementHeaderShown = false;
    private boolean isFMSHeaderShown = false;
    private boolean isMiscHeaderShown = false;
    private boolean isSelectedHeaderShown = false;


    private ArrayList<Pair<TPExerciseMap, TPEnums.FilterOptions>> exerciseMaps;

    private ArrayList<Pair<TPExerciseMap, TPEnums.FilterOptions>> filteredExerciseMaps;

    /**
     * Positions whose category label is visible, filled by getView in drawing order.
     */
    private ArrayList<Integer> headerPositions = new ArrayList<>();

    private Context context;

    public FilterSearchArrayAdapter(@NonNull Context context, ArrayList<Pair<TPExerciseMap, TPEnums.FilterOptions>> exerciseMaps) {
        // getCount and getItem are overridden to read filteredExerciseMaps, so the list handed to
        // the superclass does not decide what is shown.
        super(context, 0, exerciseMaps);
        this.context = context;
        this.exerciseMaps = new ArrayList<>(exerciseMaps); // For searching through it
        this.filteredExerciseMaps = new ArrayList<>(exerciseMaps); // Display to user current selected maps.
    }

    @Override
    public int getCount() {
        return filteredExerciseMaps.size();
    }

    @Nullable
    @Override
    public Pair<TPExerciseMap, TPEnums.FilterOptions> getItem(int position) {
        return filteredExerciseMaps.get(position);
    }

    /**
     * Custom Filter implementation for custom suggestions we provide.
     */
    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // When a suggestion is picked, the text put into the field is the map's name.
                return ((TPExerciseMap) ((Pair) resultValue).first).getName();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<Pair<TPExerciseMap, TPEnums.FilterOptions>> suggestions = new ArrayList<>();
                // A null constraint leaves values null, which sends publishResults to the branch
                // that restores the whole list. An empty string matches every map, because
                // contains("") is true.
                if (constraint != null) {
                    for (Pair<TPExerciseMap, TPEnums.FilterOptions> customer : exerciseMaps) {
                        // Note: change the "contains" to "startsWith" if you only want starting matches
                        if (customer.first.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            suggestions.add(customer);
                        }
                    }

                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredExerciseMaps.clear();
                isTypeHeaderShown = false;
                isMuscleHeaderShown = false;
                isEnvironmentHeaderShown = false;
                isEquipmentHeaderShown = false;
                isMovementHeaderShown = false;
                isFMSHeaderShown = false;
                isMiscHeaderShown = false;
                isSelectedHeaderShown = false;
                // A fresh list, together with the cleared flags, makes getView work out the
                // headers again for the new order.
                headerPositions = new ArrayList<Integer>();
                // A non-null constraint with no matches leaves only the selected maps.
                if (results != null && results.values != null) {
                    // we have filtered results
                    List<Pair<TPExerciseMap, TPEnums.FilterOptions>> filteredList = (List<Pair<TPExerciseMap, TPEnums.FilterOptions>>) results.values;

                    for (Pair<TPExerciseMap, TPEnums.FilterOptions> map : filteredList) {
                        filteredExerciseMaps.add(map);
                    }

                    // sort by category, then by name
                    Collections.sort(filteredExerciseMaps, new Comparator<Pair<TPExerciseMap, TPEnums.FilterOptions>>() {
                        @Override
                        public int compare(Pair<TPExerciseMap, TPEnums.FilterOptions> lhs,
                                           Pair<TPExerciseMap, TPEnums.FilterOptions> rhs) {
                            if (lhs.second.compareTo(rhs.second) == 0) {
                                // Within a category the order is by name, descending. For "Bench"
                                // and "Squat", the compareTo result is negative, so negating it
                                // puts Squat first.
                                return lhs.first.getName().compareTo(rhs.first.getName()) * -1;
                            } else {
                                // Categories follow FilterOptions declaration order, because enum
                                // compareTo uses the ordinal.
                                return lhs.second.compareTo(rhs.second);
                            }
                        }
                    });

                    // sort by isSelected
                    Collections.sort(filteredExerciseMaps, new Comparator<Pair<TPExerciseMap, TPEnums.FilterOptions>>() {
                        // Returning 1 when only lhs is selected moves selected maps after
                        // unselected ones. Collections.sort is stable, so the category and name
                        // order from the first sort holds within each group.
                        @Override
                        public int compare(Pair<TPExerciseMap, TPEnums.FilterOptions> lhs,
                                           Pair<TPExerciseMap, TPEnums.FilterOptions> rhs) {
                            if (ExerGuideController.shared().isFilterSelected(lhs.first, TPEnums.FilterType.NORMAL)) {
                                if (!ExerGuideController.shared().isFilterSelected(rhs.first, TPEnums.FilterType.NORMAL)) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            } else {
                                return ExerGuideController.shared().isFilterSelected(rhs.first, TPEnums.FilterType.NORMAL) ? -1 : 0;
                            }
                        }
                    });

                    // Selected maps that did not match the text are still appended, so every
                    // selected filter stays listed.
                    for (Pair<TPExerciseMap, TPEnums.FilterOptions> map : exerciseMaps) {
                        if (ExerGuideController.shared().isFilterSelected(map.first, TPEnums.FilterType.NORMAL)) {
                            if (!filteredExerciseMaps.contains(map)) {
                                filteredExerciseMaps.add(map);
                            }
                        }
                    }
                    notifyDataSetChanged();
                } else if (constraint == null) {
                    // no filter, add entire original list back in
                    filteredExerciseMaps.addAll(exerciseMaps);
                    // The full list is restored in its original order, with none of the sorting
                    // done above.
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // A recycled row is reused as is; only a missing row is inflated.
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.list_filter_search_item, null, false);
        }

        // get the TextViews and then set the map name and category
        final TPExerciseMap exerciseMap = getItem(position).first;

        final TPEnums.FilterOptions filterOption = getItem(position).second;

        TextView mapNameTextView = (TextView) convertView.findViewById(R.id.exerciseMapName);
        final TextView categoryName = (TextView) convertView.findViewById(R.id.exerciseMapCategory);


        // The company's free map is labelled "Free" whatever its stored name is.
        if (exerciseMap.equals(ExerGuideController.shared().getCompany().freeMap())) {
            mapNameTextView.setText("Free");
        } else {
            mapNameTextView.setText(exerciseMap.getName());
        }

        // Selected maps all share one "Selected" header, whatever their category.
        if (ExerGuideController.shared().isFilterSelected(exerciseMap, TPEnums.FilterType.NORMAL)) {
            categoryName.setTextColor(TPViewUtility.TPColours.totumDarkBlue.getColour());
            categoryName.setText("Selected");

            if (!isSelectedHeaderShown) {
                isSelectedHeaderShown = true;
                headerPositions.add(position);
            }

        } else {
            categoryName.setTextColor(TPViewUtility.TPColours.totumBlue.getColour());
            // A category with no case here records no header, so its label stays hidden.
            switch (filterOption) {
                case force:
                    categoryName.setText("Type");
                    if (!isTypeHeaderShown) {
                        isTypeHeaderShown = true;
                        headerPositions.add(position);
                    }
                    break;
                case muscle:
                    categoryName.setText("Muscle");
                    if (!isMuscleHeaderShown) {
                        isMuscleHeaderShown = true;
                        headerPositions.add(position);
                    }
                    break;
                case environment:
                    categoryName.setText("Environment");
                    if (!isEnvironmentHeaderShown) {
                        isEnvironmentHeaderShown = true;
                        headerPositions.add(position);
                    }
                    break;
                case equipment:
                    categoryName.setText("Equipment");
                    if (!isEquipmentHeaderShown) {
                        isEquipmentHeaderShown = true;
                        headerPositions.add(position);
                    }
                    break;
                case coreMovement:
                    categoryName.setText("Movement");
                    if (!isMovementHeaderShown) {
                        isMovementHeaderShown = true;
                        headerPositions.add(position);
                    }
                    break;
                case fms:
                    categoryName.setText("FMS");
                    if (!isFMSHeaderShown) {
                        isFMSHeaderShown = true;
                        headerPositions.add(position);
                    }
                    break;
                case miscellaneous:
                    categoryName.setText("Miscellaneous");
                    if (!isMiscHeaderShown) {
                        isMiscHeaderShown = true;
                        headerPositions.add(position);
                    }
                    break;
            }
        }

        // Show the tick if the map is selected
        ImageView tickImageView = (ImageView) convertView.findViewById(R.id.exerciseMapSelected);

        // INVISIBLE rather than GONE keeps the tick's space, so rows stay aligned.
        if (ExerGuideController.shared().isFilterSelected(exerciseMap, TPEnums.FilterType.NORMAL)) {
            tickImageView.setVisibility(View.VISIBLE);
        } else {
            tickImageView.setVisibility(View.INVISIBLE);
        }

        // Only header rows show the category label; on the others it is GONE and takes no space.
        if (headerPositions.contains(position)) {
            categoryName.setVisibility(View.VISIBLE);
        } else {
            categoryName.setVisibility(View.GONE);
        }

        return convertView;
    }
}
