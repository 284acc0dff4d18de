/*
 * Shows one filter category as rows of toggle buttons, up to three per row, each adding or
 * removing that filter in ExerGuideController's shared filter state. onCreate reads the "position"
 * and "filterType" extras, takes the FilterSection at that position from the controller, keeps its
 * category, filters and description, styles the toolbar, then calls setList. setList groups the
 * filters in threes and builds one horizontal row per group, and setExerciseMapButton styles each
 * button from the controller's current selection and wires its click. For the favourite filter
 * type, filters missing from the favourites list are shown disabled and any selection of them is
 * removed while the buttons are built.
 */
package us.jalrinor.exerguide.View;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import java.util.ArrayList;

import us.jalrinor.exerguide.R;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPViewUtility;

public class FilterDetailActivity extends AppCompatActivity {

    /**
     * Filled by ButterKnife.bind in onCreate; they are null before that call.
     */
    Toolbar toolbar;
    TextView toolbarText;

    LinearLayout filterLinearLayout;
    TextView filterNotesHeader;

    /**
     * Every button also gets weight 1.0, so buttons in a row share its width.
     */
    private final int BUTTON_WIDTH = LinearLayout.LayoutParams.MATCH_PARENT;
    /**
     * Converts dp to pixels with the system display density: at density 2.0, 60dp becomes 120px,
     * and the 8dp and 16dp paddings become 16px and 32px.
     */
    private final int BUTTON_HEIGHT = Math.round(60 * Resources.getSystem().getDisplayMetrics().density);
    private final int BUTTON_PADDING_8DP = Math.round(8 * Resources.getSystem().getDisplayMetrics().density);
    private final int BUTTON_PADDING_16DP = Math.round(16 * Resources.getSystem().getDisplayMetrics().density);



    /**
     * Filled from the FilterSection in onCreate; setList checks it for null and empty before
     * building rows.
     */
    private ArrayList<TPExerciseMap> exerciseMapList;
    private TPEnums.FilterOptions categoryName;
    private TPEnums.FilterType selectedFilterType;
    /**
     * Loaded only when the filter type is FAVOURITE; setExerciseMapButton reads it only in that
     * case.
     */
    private ArrayList<TPExerciseMap> favouriteExerciseMapList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_detail);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        if (getIntent() != null){
            Bundle extras = getIntent().getExtras();
            // getInt gives 0 when the key is missing, which would pick the first filter section.
            int position = extras.getInt("position");
            selectedFilterType = (TPEnums.FilterType)extras.get("filterType");
            FilterSection filterSection = ExerGuideController.shared().getMapFilterOptions().get(position );
            categoryName = filterSection.getCategory();
            exerciseMapList = filterSection.getFilters();
            // The header is hidden when the section's description is empty, and shown otherwise.
            filterNotesHeader.setVisibility(filterSection.getDescription().isEmpty() ? View.GONE : View.VISIBLE );
            filterNotesHeader.setText(filterSection.getDescription());
        }

        if (getSupportActionBar() != null) {
            // The focus category is titled with the literal "Type"; every other category shows its
            // own name.
            if (categoryName.getValue() == TPEnums.FilterOptions.focus.getValue()) {
                toolbarText.setText("Type");
            } else {
                toolbarText.setText(categoryName.getName());
            }
            // The default title is hidden because toolbarText shows the title, and enabling the up
            // button routes its taps to onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Runs after the up button is enabled, since setColours tints the toolbar's navigation
            // icon.
            setColours();
        }

        setList();
    }

    private void setList(){
        // Must load before the buttons are built, because setExerciseMapButton checks every filter
        // against this list.
        if (selectedFilterType == TPEnums.FilterType.FAVOURITE){
            favouriteExerciseMapList = ExerGuideController.shared().getFavouriteExercisesListOfExerciseMaps();
        }
        if (exerciseMapList != null && exerciseMapList.size() > 0){
            //first we need to make groupings of 3
            final ArrayList<ArrayList<TPExerciseMap>> groupings = new ArrayList<>();
            ArrayList<TPExerciseMap> group = new ArrayList<>();
            // Splits the filters into runs of three in order: 7 filters give groups of 3, 3 and 1.
            for (final TPExerciseMap map : exerciseMapList) {
                group.add(map);
                if (group.size() == 3){
                    groupings.add(group);
                    group = new ArrayList<>();
                }
            }
            // After the loop the last group always holds fewer than three items, so it is always
            // added; with 6 filters it is empty and matches no size branch below, so no row is
            // built for it.
            if (group.size() < 3){
                groupings.add(group);
            }

            //now we need to construct the rows
            for (ArrayList<TPExerciseMap> grouped : groupings) {
                // A lone button gets 16dp side margins on both sides.
                if (grouped.size() == 1){
                    LinearLayout linearLayout = new LinearLayout(FilterDetailActivity.this);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(BUTTON_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT));
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setBaselineAligned(false);

                    Button button1 = new Button(FilterDetailActivity.this);
                    final TPExerciseMap selectedExerciseMap1 = grouped.get(0);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, 1.0f);
                    params1.setMargins(BUTTON_PADDING_16DP, BUTTON_PADDING_8DP, BUTTON_PADDING_16DP, BUTTON_PADDING_8DP);
                    button1.setLayoutParams(params1);
                    setExerciseMapButton(button1, selectedExerciseMap1);

                    linearLayout.addView(button1);
                    filterLinearLayout.addView(linearLayout);
                } else if (grouped.size() == 2){
                    LinearLayout linearLayout = new LinearLayout(FilterDetailActivity.this);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(BUTTON_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT));
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setBaselineAligned(false);

                    Button button1 = new Button(FilterDetailActivity.this);
                    final TPExerciseMap selectedExerciseMap1 = grouped.get(0);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, 1.0f);
                    params1.setMargins(BUTTON_PADDING_16DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP);
                    button1.setLayoutParams(params1);
                    setExerciseMapButton(button1, selectedExerciseMap1);

                    Button button2 = new Button(FilterDetailActivity.this);
                    final TPExerciseMap selectedExerciseMap2 = grouped.get(1);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, 1.0f);
                    params2.setMargins(BUTTON_PADDING_8DP, BUTTON_PADDING_8DP, BUTTON_PADDING_16DP, BUTTON_PADDING_8DP);
                    button2.setLayoutParams(params2);
                    setExerciseMapButton(button2, selectedExerciseMap2);

                    linearLayout.addView(button1);
                    linearLayout.addView(button2);
                    filterLinearLayout.addView(linearLayout);
                }  else if (grouped.size() == 3){
                    LinearLayout linearLayout = new LinearLayout(FilterDetailActivity.this);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(BUTTON_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT));
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setBaselineAligned(false);

                    Button button1 = new Button(FilterDetailActivity.this);
                    final TPExerciseMap selectedExerciseMap1 = grouped.get(0);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, 1.0f);
                    params1.setMargins(BUTTON_PADDING_16DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP);
                    button1.setLayoutParams(params1);
                    setExerciseMapButton(button1, selectedExerciseMap1);

                    Button button2 = new Button(FilterDetailActivity.this);
                    final TPExerciseMap selectedExerciseMap2 = grouped.get(1);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, 1.0f);
                    params2.setMargins(BUTTON_PADDING_8DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP);
                    button2.setLayoutParams(params2);
                    setExerciseMapButton(button2, selectedExerciseMap2);

                    Button button3 = new Button(FilterDetailActivity.this);
                    final TPExerciseMap selectedExerciseMap3 = grouped.get(2);
                    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, 1.0f);
                    params3.setMargins(BUTTON_PADDING_8DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP);
                    button3.setLayoutParams(params3);
                    setExerciseMapButton(button3, selectedExerciseMap3);

                    linearLayout.addView(button1);
                    linearLayout.addView(button2);
                    linearLayout.addView(button3);
                    filterLinearLayout.addView(linearLayout);
                }
            }
        }
    }


    /**
     * Styles one filter button from the controller's current selection and wires it to toggle that
     * filter; it reads selectedFilterType, categoryName and, for favourites,
     * favouriteExerciseMapList, so those must already be set.
     */
    private void setExerciseMapButton(final Button button, final TPExerciseMap selectedExerciseMap){
        //set up the appearance so it is colour coded to whether or not it has been selected
        button.setPadding(BUTTON_PADDING_8DP, 0, BUTTON_PADDING_8DP, 0);
        button.setAllCaps(false);
        button.setBackgroundResource(R.drawable.rounded_filter_tag_button);
        button.setText(selectedExerciseMap.getName());
        if (selectedFilterType == TPEnums.FilterType.FAVOURITE){
            // In favourite mode a button is enabled only when its filter is in the favourites
            // list.
            button.setEnabled(favouriteExerciseMapList.contains(selectedExerciseMap));
            if (favouriteExerciseMapList.contains(selectedExerciseMap)) {
                setFilterButtonColours(button, ExerGuideController.shared().isFilterSelected(selectedExerciseMap, selectedFilterType));
            } else {
                // A filter that is selected but no longer a favourite is removed from the
                // controller, because its disabled button could not be used to clear it.
                if (ExerGuideController.shared().isFilterSelected(selectedExerciseMap, selectedFilterType)){
                   ExerGuideController.shared().removeFilter(selectedExerciseMap, categoryName, selectedFilterType);
                }
                //set disabled appearance
                setFilterButtonDisabledColours(button);
            }
        } else {
            setFilterButtonColours(button, ExerGuideController.shared().isFilterSelected(selectedExerciseMap, selectedFilterType));
        }

        // Longer names get smaller text: a 10-character name gets 13sp, 14 to 17 characters get
        // 11sp, and 18 or more get 9sp.
        if (selectedExerciseMap.getName().length() < 14){
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        } else if (selectedExerciseMap.getName().length() < 18){
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        } else {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        }
        button.setText(selectedExerciseMap.getName());

        // Each click asks the controller for the current state rather than keeping a local flag,
        // so the toggle follows whatever the controller holds; the button's colours change before
        // the controller is updated.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button selectedButton = (Button)v;
                if (ExerGuideController.shared().isFilterSelected(selectedExerciseMap, selectedFilterType)) {
                    setFilterButtonColours(selectedButton, false);
                    ExerGuideController.shared().removeFilter(selectedExerciseMap, categoryName, selectedFilterType);
                } else {
                    setFilterButtonColours(selectedButton, true);
                    ExerGuideController.shared().addFilter(selectedExerciseMap, categoryName, selectedFilterType);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button goes through onBackPressed, which ends in finish() and so plays the slide
        // animation set there.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * Text is always dark grey; a selected button gets the selected background and bold text, an
     * unselected one the plain background and normal weight.
     */
    private void setFilterButtonColours(Button button, boolean shouldSelect){
        button.setTextColor(TPViewUtility.TPColours.darkGrey.getColour());

        if (shouldSelect) {
            button.setBackgroundResource(R.drawable.rounded_filter_tag_button_selected);
            button.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            button.setBackgroundResource(R.drawable.rounded_filter_tag_button);
            button.setTypeface(Typeface.DEFAULT);
        }
    }

    private void setFilterButtonDisabledColours(Button button){
        button.setTextColor(TPViewUtility.TPColours.textColorOnDarkBackground().getColour());
        // The cast requires the button's background to be a GradientDrawable; mutate() gives this
        // button its own copy, so the colour change does not reach other buttons sharing the same
        // background.
        GradientDrawable drawable = ((GradientDrawable)button.getBackground().mutate());
        drawable.setColor(TPViewUtility.TPColours.defaultDarkBackgroundColour().getColour());
    }

    /**
     * Needs the toolbar's navigation icon to be present, or getNavigationIcon() returns null and
     * the tint call fails.
     */
    public void setColours() {
        toolbar.setBackgroundColor(TPViewUtility.TPColours.mainDarkColour().getColour());
        toolbar.getNavigationIcon().setColorFilter(TPViewUtility.TPColours.defaultBackgroundColour().getColour(), PorterDuff.Mode.SRC_ATOP);

        toolbarText.setTextColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
    }
}
