/*
 * Shows the workout tags of one filter section, picked by the "position" intent extra, and lets
 * the user switch each tag on or off through ExerGuideController. onCreate binds the views,
 * resolves the section, chooses a display mode and styles the toolbar, then calls setList. setList
 * either builds rows of up to three buttons inside the scroll view or hands the tags to
 * WorkoutFilterDetailAdapter in the recycler view. Selection state is not stored here: each button
 * asks the controller whether its tag is selected, both when it is drawn and on every click.
 * Closing the screen plays a slide-out animation.
 */
package us.jalrinor.exerguide.View;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import java.util.ArrayList;

import us.jalrinor.exerguide.R;
import us.jalrinor.library.model.TPWorkoutTag;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPViewUtility;

public class WorkoutFilterDetailActivity extends AppCompatActivity {

    // Bound by WorkoutFilterDetailActivity$$ViewBinder
    Toolbar toolbar;
    TextView toolbarText;
    LinearLayout filterLinearLayout;
    TextView filterNotesHeader;
    RecyclerView workoutFilterDetailRecyclerView;
    NestedScrollView workoutFilterDetailNestedScrollView;

    /**
     * Set in onCreate only when an intent is present, and read by setList to decide whether any
     * buttons are built.
     */
    private WorkoutFilterSection workoutFilterSection;
    private ArrayList<TPWorkoutTag> workoutTagList;
    /**
     * Buttons also get a layout weight of 1.0, so the buttons in one row split the row's width
     * between them.
     */
    private final int BUTTON_WIDTH = LinearLayout.LayoutParams.MATCH_PARENT;
    /**
     * Converts dp to pixels with the system display density. For example, at density 2.0 this
     * gives 120 px, and the two paddings below give 16 px and 32 px.
     */
    private final int BUTTON_HEIGHT = Math.round(60 * Resources.getSystem().getDisplayMetrics().density);
    private final int BUTTON_PADDING_8DP = Math.round(8 * Resources.getSystem().getDisplayMetrics().density);
    private final int BUTTON_PADDING_16DP = Math.round(16 * Resources.getSystem().getDisplayMetrics().density);

    /**
     * Shown as the toolbar title and passed to the controller with every tag that is added or
     * removed.
     */
    private TPEnums.WorkoutFilterOptions categoryName;

    private FilterDisplayMode displayMode;

    /**
     * detailed uses the recycler view, with a description per tag, and list uses the grid of
     * buttons in the scroll view.
     */
    private enum FilterDisplayMode {
        list,
        detailed
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_filter_detail);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        if (getIntent() != null) {
            // The extra is an index into the controller's list of filter sections.
            int position = getIntent().getExtras().getInt("position");
            workoutFilterSection = ExerGuideController.shared().getWorkoutFilterSections().get(position);

            // equipment, fitnessLevel and workoutType get the detailed layout, and every other
            // option gets the button grid.
            switch (workoutFilterSection.getWorkoutFilterOption()) {
                case equipment:
                case fitnessLevel:
                case workoutType:
                    displayMode = FilterDisplayMode.detailed;
                    break;
                default:
                    displayMode = FilterDisplayMode.list;
            }

            categoryName = workoutFilterSection.getWorkoutFilterOption();
            workoutTagList = workoutFilterSection.getWorkoutTag();
            // The section description holds HTML, so it is rendered through Html.fromHtml rather
            // than set as plain text.
            filterNotesHeader.setText(Html.fromHtml(workoutFilterSection.getDescription()));
        }

        if (getSupportActionBar() != null) {
            // The enum constant's name becomes the title, and the built-in title is hidden below
            // so that only toolbarText shows.
            toolbarText.setText(categoryName.toString());

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Runs after the up button is enabled, because setColours tints the toolbar's
            // navigation icon and that icon comes from enabling the up button.
            setColours();
        }
        // Needs displayMode, workoutTagList and categoryName to be set first, which is why it
        // comes last.
        setList();
    }

    /*==============================================================================================
                                            View Logic
    ==============================================================================================*/

    private void setList() {
        //We have 2 choices. Display the information as a scroll view or display using a recycler view.

        if (displayMode == FilterDisplayMode.list) {

            // In list mode the scroll view holds the buttons, and the recycler view is removed
            // from layout entirely.
            workoutFilterDetailNestedScrollView.setVisibility(View.VISIBLE);
            workoutFilterDetailRecyclerView.setVisibility(View.GONE);

            //If the filter section isn't null and its workout tags exist
            if (workoutFilterSection != null && workoutTagList.size() > 0) {
                //Create workout arrays
                ArrayList<ArrayList<TPWorkoutTag>> workoutArray = new ArrayList<>();
                // Splits the tags into groups of three. With 7 tags this gives [3], [3], [1]; with
                // 6 tags it gives [3], [3] and then an empty group.
                ArrayList<TPWorkoutTag> subArray = new ArrayList<>();

                //Append 3 workouts to the array at a time
                for (TPWorkoutTag workoutTag : workoutTagList) {
                    subArray.add(workoutTag);
                    if (subArray.size() == 3) {
                        workoutArray.add(subArray);
                        subArray = new ArrayList<>();
                    }
                }
                // subArray is reset whenever it reaches 3, so this check is always true and the
                // leftover group is always added. An empty leftover matches no branch below and
                // adds no row.
                if (subArray.size() < 3) workoutArray.add(subArray);

                // Each group becomes one horizontal row. The outer edges get 16dp margins, and
                // every side between two buttons gets 8dp, so neighbouring buttons are 16dp apart,
                // the same as the edge spacing.
                for (ArrayList<TPWorkoutTag> subCategoryArray : workoutArray) {
                    //If the subarray only holds one item, add it as a lone button
                    if (subCategoryArray.size() == 1) {
                        //Create an invisible linearLayout
                        final LinearLayout lLayout = new LinearLayout(this);
                        // Buttons in one row can get different text sizes from
                        // setWorkoutTagButton. Baseline alignment is off so the buttons stay
                        // top-aligned instead of shifting to line up their text.
                        lLayout.setLayoutParams(new LinearLayout.LayoutParams(BUTTON_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT));
                        lLayout.setOrientation(LinearLayout.HORIZONTAL);
                        lLayout.setBaselineAligned(false);

                        //Create a button
                        final Button button = new Button(this);
                        final TPWorkoutTag selectedWorkoutTag = subCategoryArray.get(0);

                        //Set the button layout params
                        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, 1.0f);
                        // A lone button gets 16dp on both sides and fills the row by itself.
                        buttonLayoutParams.setMargins(BUTTON_PADDING_16DP, BUTTON_PADDING_8DP, BUTTON_PADDING_16DP, BUTTON_PADDING_8DP);

                        //Set the button Layout
                        button.setLayoutParams(buttonLayoutParams);

                        //Set the button colours and tags
                        setWorkoutTagButton(button, selectedWorkoutTag);

                        //Add the buttons to the linearlayout
                        lLayout.addView(button);

                        //Add the linear layouts to the scroll view
                        filterLinearLayout.addView(lLayout);
                    }
                    //If the subarray only holds two items, build the layout with two buttons
                    else if (subCategoryArray.size() == 2) {
                        //Create an invisible linearLayout
                        final LinearLayout lLayout = new LinearLayout(this);
                        lLayout.setLayoutParams(new LinearLayout.LayoutParams(BUTTON_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT));
                        lLayout.setOrientation(LinearLayout.HORIZONTAL);
                        lLayout.setBaselineAligned(false);

                        //Create a button
                        final Button button = new Button(this);
                        final TPWorkoutTag selectedWorkoutTag = subCategoryArray.get(0);
                        //Set the button layout params
                        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, 1.0f);
                        // The left button of a pair keeps the 16dp outer margin and takes 8dp on
                        // the side facing its neighbour.
                        buttonLayoutParams.setMargins(BUTTON_PADDING_16DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP);

                        //Set the button Layout
                        button.setLayoutParams(buttonLayoutParams);

                        //Set the button colours and tags
                        setWorkoutTagButton(button, selectedWorkoutTag);

                        //Create a button
                        final Button button2 = new Button(this);
                        final TPWorkoutTag selectedWorkoutTag2 = subCategoryArray.get(1);
                        //Set the button layout params
                        LinearLayout.LayoutParams buttonLayoutParams2 = new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, 1.0f);
                        // The mirror of the first button: 8dp toward its neighbour and 16dp at the
                        // right edge.
                        buttonLayoutParams2.setMargins(BUTTON_PADDING_8DP, BUTTON_PADDING_8DP, BUTTON_PADDING_16DP, BUTTON_PADDING_8DP);

                        //Set the button Layout
                        button2.setLayoutParams(buttonLayoutParams2);

                        //Set the button colours and tags
                        setWorkoutTagButton(button2, selectedWorkoutTag2);

                        //Add the buttons to the linearlayout
                        lLayout.addView(button);
                        lLayout.addView(button2);

                        //Add the linear layouts to the scroll view
                        filterLinearLayout.addView(lLayout);

                    }
                    //If the subarray holds three items, build the layout with three buttons
                    else if (subCategoryArray.size() == 3) {
                        //Create an invisible linearLayout
                        final LinearLayout lLayout = new LinearLayout(this);
                        lLayout.setLayoutParams(new LinearLayout.LayoutParams(BUTTON_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT));
                        lLayout.setOrientation(LinearLayout.HORIZONTAL);
                        lLayout.setBaselineAligned(false);

                        //Create a button
                        final Button button = new Button(this);
                        final TPWorkoutTag selectedWorkoutTag = subCategoryArray.get(0);

                        //Set the button layout params
                        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, 1.0f);
                        buttonLayoutParams.setMargins(BUTTON_PADDING_16DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP);

                        //Set the button Layout
                        button.setLayoutParams(buttonLayoutParams);

                        //Set the button colours and tags
                        setWorkoutTagButton(button, selectedWorkoutTag);

                        //Create a button
                        final Button button2 = new Button(this);

                        final TPWorkoutTag selectedWorkoutTag2 = subCategoryArray.get(1);
                        //Set the button layout params
                        LinearLayout.LayoutParams buttonLayoutParams2 = new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, 1.0f);
                        // The middle button sits between two neighbours, so it gets 8dp on both
                        // sides.
                        buttonLayoutParams2.setMargins(BUTTON_PADDING_8DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP, BUTTON_PADDING_8DP);

                        //Set the button Layout
                        button2.setLayoutParams(buttonLayoutParams2);

                        //Set the button colours and tags
                        setWorkoutTagButton(button2, selectedWorkoutTag2);

                        //Create a button
                        final Button button3 = new Button(this);

                        final TPWorkoutTag selectedWorkoutTag3 = subCategoryArray.get(2);
                        //Set the button layout params
                        LinearLayout.LayoutParams buttonLayoutParams3 = new LinearLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT, 1.0f);
                        // The last of three gets the 16dp right edge, like the second button of a
                        // pair.
                        buttonLayoutParams3.setMargins(BUTTON_PADDING_8DP, BUTTON_PADDING_8DP, BUTTON_PADDING_16DP, BUTTON_PADDING_8DP);

                        //Set the button Layout
                        button3.setLayoutParams(buttonLayoutParams3);

                        //Set the button colours and tags
                        setWorkoutTagButton(button3, selectedWorkoutTag3);

                        //Add the buttons to the linearlayout
                        lLayout.addView(button);
                        lLayout.addView(button2);
                        lLayout.addView(button3);

                        //Add the linear layouts to the scroll view
                        filterLinearLayout.addView(lLayout);
                    }
                }
            }
        }
        else {
            // Detailed mode swaps visibility the other way and lets the adapter build one row per
            // tag.
            workoutFilterDetailNestedScrollView.setVisibility(View.GONE);
            workoutFilterDetailRecyclerView.setVisibility(View.VISIBLE);

            // The adapter receives the same list object and category, so its rows toggle tags
            // under the same filter option as the buttons do.
            WorkoutFilterDetailAdapter adapter = new WorkoutFilterDetailAdapter(workoutTagList, categoryName);
            workoutFilterDetailRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
            workoutFilterDetailRecyclerView.setItemAnimator(new DefaultItemAnimator());
            workoutFilterDetailRecyclerView.setAdapter(adapter);
        }

    }

    /**
     * Styles one tag button and wires its toggle. Horizontal padding is 8dp and vertical padding
     * is zero, so the text gets the most room inside the fixed 60dp height.
     */
    private void setWorkoutTagButton(Button button, TPWorkoutTag selectedWorkoutTag) {
        //Set the font
        button.setPadding(BUTTON_PADDING_8DP, 0, BUTTON_PADDING_8DP, 0);
        button.setAllCaps(false);

        //Set the layout
        button.setBackgroundResource(R.drawable.rounded_filter_tag_button);

        //Set the text
        button.setText(selectedWorkoutTag.getName());

        //Set the colours and tags
        setWorkoutTagButtonColours(button, ExerGuideController.shared().isWorkoutFilterSelected(selectedWorkoutTag));

        // Shrinks the text for longer names. "Dumbbells" (9 characters) gets 13sp, a 15-character
        // name gets 11sp, and a name of 18 or more characters gets 9sp.
        if (selectedWorkoutTag.getName().length() < 14) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        }
        else if (selectedWorkoutTag.getName().length() < 18) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        }
        else button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button) v;
                // The selection state is read from the controller on each click, not kept in a
                // local flag. An unselected tag is styled as selected and added; a selected tag is
                // styled plain and removed.
                if (!ExerGuideController.shared().isWorkoutFilterSelected(selectedWorkoutTag)) {
                    setWorkoutTagButtonColours(button, true);
                    ExerGuideController.shared().addWorkout(selectedWorkoutTag, categoryName);
                }
                else {
                    setWorkoutTagButtonColours(button, false);
                    ExerGuideController.shared().removeWorkout(selectedWorkoutTag, categoryName);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; the Home/Up button goes back.
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home: {
                // onBackPressed ends in finish, so the up button also plays the exit animation set
                // there.
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        // overridePendingTransition must follow super.finish so that it replaces the transition
        // for this closing activity.
        super.finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    private void setWorkoutTagButtonColours(Button button, boolean isSelected) {
        // The text colour is dark grey in both states; only the background drawable and the bold
        // weight show the selection.
        button.setTextColor(TPViewUtility.TPColours.darkGrey.getColour());
        if (isSelected) {
            button.setBackgroundResource(R.drawable.rounded_filter_tag_button_selected);
            button.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else {
            button.setBackgroundResource(R.drawable.rounded_filter_tag_button);
            button.setTypeface(Typeface.DEFAULT);
        }
    }

    public void setColours() {
        //Colour Setup
        toolbar.setBackgroundColor(TPViewUtility.TPColours.mainDarkColour().getColour());
        toolbar.getNavigationIcon().setColorFilter(TPViewUtility.TPColours.defaultBackgroundColour().getColour(), PorterDuff.Mode.SRC_ATOP);
        toolbarText.setTextColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
    }
}
