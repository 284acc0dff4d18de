/*
 * Presents the shared filter sections from ExerGuideController as an expandable list: each section
 * is a group header showing how many of its filters are selected, with one child row that holds
 * the selected filters as pills. Selection state lives in the controller and is checked for this
 * adapter's filter type, so the same sections can back different filter modes. Tapping a pill
 * removes that filter through TrainerPlus, refreshes the exercise RecyclerView adapter and the
 * counter text, then redraws this list. The last section of the shared list is left out of both
 * the group count and the tally.
 */
package us.jalrinor.exerguide.View.ExerciseFilter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.FilterPill;
import us.jalrinor.exerguide.View.FilterSection;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

public class ExerciseKeywordExpandableAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private Context context;
    private RecyclerView.Adapter exerciseAdapter;
    private TextView textViewExerciseCounter;
    private ArrayList<FilterSection> filterOptionsListMap = null;
    /**
     * Per-group tally of selected filters, indexed by group position; resetCount gives it five
     * zeroed slots.
     */
    private int filterOptionsCount[];
    private TPEnums.FilterType filterType;
    /**
     * Filled only when the filter type is FAVOURITE; otherwise it stays an empty list.
     */
    ArrayList<TPExerciseMap> favouriteExerciseMaps = new ArrayList<TPExerciseMap>();

    /**
     * @param adapter -- RecyclerView's adapter.
     */
    public ExerciseKeywordExpandableAdapter(Context context, RecyclerView.Adapter adapter, TextView textView, TPEnums.FilterType filterType) {
        this.context = context;
        this.filterOptionsListMap = ExerGuideController.shared().getMapFilterOptions();
        this.textViewExerciseCounter = textView;
        this.exerciseAdapter = adapter;
        this.filterType = filterType;
        updateFavouriteExerciseList();
        // The counts array must exist before any header is drawn, because getGroupView reads it by
        // group position.
        resetCount();
    }
    public void resetCount()
    {
        // Each call replaces the array rather than zeroing it in place, so an array returned
        // earlier by getFilterOptionsCount keeps its old values.
        filterOptionsCount = new int[]{0,0,0,0,0};
    }
    public void updateFavouriteExerciseList(){
        if(this.filterType == TPEnums.FilterType.FAVOURITE)
        {
            favouriteExerciseMaps = ExerGuideController.shared().getFavouriteExercisesListOfExerciseMaps();
        }
    }
    @Override
    public int getGroupCount() {
        // For example, six sections in the controller give five visible groups.
        return this.filterOptionsListMap.size() - 1; // last section is not shown
    }

    @Override
    public Object getGroup(int groupPosition) {

        // The focus category is shown under the header "Type" instead of its own name.
        if((this.filterOptionsListMap.get(groupPosition).getCategory()).getValue() == TPEnums.FilterOptions.focus.getValue())
        {
            return "Type";
        }
        return this.filterOptionsListMap.get(groupPosition).getCategory().getName();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the group's whole filter list whatever childPosition is, because each group has
        // a single child row holding every pill.
        return this.filterOptionsListMap.get(groupPosition).getFilters();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.filter_header, null);
            // Background colour is set only on fresh inflation; a recycled header keeps the colour
            // it already has.
            convertView.setBackgroundColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
        }
        TextView tv = (TextView) convertView
                .findViewById(R.id.filterHeader);

        tv.setTextColor(TPViewUtility.TPColours.darkGrey.getColour());
        String headerTitle = (String) getGroup(groupPosition);
        // All groups are recounted on every header draw, so the bracketed number reflects
        // selections changed since the last draw.
        countFilterOptions();
        tv.setText(headerTitle);

        // With two selected filters the header reads "Title [2]"; a count of zero leaves the plain
        // title.
        if(filterOptionsCount[groupPosition]>0)
        {
            tv.setText(tv.getText().toString() + " [" + filterOptionsCount[groupPosition] + "]");
        }

        ImageView  groupIndicatorIcon= convertView.findViewById(R.id.groupIndicator);
        groupIndicatorIcon.setColorFilter(TPViewUtility.TPColours.darkGrey.getColour());

        return convertView;
    }
    public void countFilterOptions()
    {
        resetCount();

        for (int i = 0;i < this.filterOptionsListMap.size()-1;i++)
        {
            for(TPExerciseMap map : this.filterOptionsListMap.get(i).getFilters())
            {
                if(ExerGuideController.shared().isFilterSelected(map,this.filterType))
                {
                    filterOptionsCount[i]=filterOptionsCount[i]+1;
                }
            }
        }
    }
    /**
     * Returns the live array, which is valid until the next resetCount or countFilterOptions call
     * replaces it.
     */
    public int[] getFilterOptionsCount(){
        return filterOptionsCount;
    }
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    /**
     * Builds the one child row of a group, filled with a pill for each filter currently selected
     * under this adapter's filter type.
     */
    @Override
    public View getRealChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {
        // This local shadows the field and holds only this group's filters.
        final ArrayList<TPExerciseMap> filterOptionsListMap = this.filterOptionsListMap.get(groupPosition).getFilters() ;
        final TPEnums.FilterOptions category = this.filterOptionsListMap.get(groupPosition).getCategory();

        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = layoutInflater.inflate(R.layout.filter_exercisemap_buttons, null);
        }

        LinearLayout ll = (LinearLayout) rowView.findViewById(R.id.tags);
        // A recycled row still holds pills from its previous binding, so they are cleared before
        // new ones are added.
        ll.removeAllViewsInLayout();

        for (final TPExerciseMap exerciseMap : filterOptionsListMap) {
            if(ExerGuideController.shared().isFilterSelected(exerciseMap,this.filterType)) {
                FilterPill filterPill = new FilterPill(this.context);
                setFilterPill(filterPill, exerciseMap, category);
                ll.addView(filterPill);
            }
        }
        // A group with no selected filters hides the row so it takes no space under the header.
        if(ll.getChildCount()>0) {
            ll.setVisibility(View.VISIBLE);
        }
        else{
            ll.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Labels the pill and makes a tap on it deselect that filter.
     */
    private void setFilterPill(FilterPill filterPill, final TPExerciseMap exerciseMap, final TPEnums.FilterOptions category) {
        filterPill.filterPillName.setText(exerciseMap.getName());

        filterPill.filterPillLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (exerciseMap != null) {
                    if (category != null) {
                        // The removal runs only while the filter is still selected, so a repeated
                        // tap on a stale pill does nothing.
                        if(ExerGuideController.shared().isFilterSelected(exerciseMap,filterType)) {
                            TrainerPlus.shared().removeFilter(exerciseMap, category,filterType);
                            //update recyclerView
                            exerciseAdapter.notifyDataSetChanged();
                            // The selected-filters text is appended after the count string, and
                            // the whole result goes through Html.fromHtml, so either part may
                            // carry markup.
                            String filtersSelected = ExerGuideController.shared().generateSelectedFilters(filterType);

                            // In FAVOURITE mode an empty result shows a count of zero; otherwise
                            // the adapter's current item count is shown.
                            if(filterType == TPEnums.FilterType.FAVOURITE)
                            {
                                if(exerciseAdapter.getItemCount() == 0){
                                    textViewExerciseCounter.setText(Html.fromHtml(context.getResources().getString(R.string.ExerciseCountNumberDisplay,0) + filtersSelected));
                                }
                                else {
                                    textViewExerciseCounter.setText(Html.fromHtml(context.getResources().getString(R.string.ExerciseCountNumberDisplay, exerciseAdapter.getItemCount()) + filtersSelected));
                                }
                            }
                            else
                                {
                                    textViewExerciseCounter.setText(Html.fromHtml(context.getResources().getString(R.string.ExerciseCountNumberDisplay, exerciseAdapter.getItemCount()) + filtersSelected));

                                }

                            // Redrawing this list makes getGroupView recount the headers and
                            // rebuilds the child rows without the removed pill.
                            ExerciseKeywordExpandableAdapter.this.notifyDataSetChanged();
                        }
                    } else {
                        // A filter without a category cannot be removed, so the user is told and
                        // the map's name is logged instead.
                        Toast.makeText(context, "Unable to select this filter at the moment.", Toast.LENGTH_SHORT).show();
                        TPUtility.logErrorInCrashlytics("Error", "Unable to find category of exercise map: " + exerciseMap.getName());
                    }
                } else {
                    Toast.makeText(context, "Unable to select this filter at the moment.", Toast.LENGTH_SHORT).show();
                    TPUtility.logErrorInCrashlytics("Error", "Unable to find exercise map with name: " + exerciseMap.getName());
                }
            }
        });
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // One child per group: all selected pills sit together in a single row rather than one row
        // per filter.
        return 1;
    }
}
