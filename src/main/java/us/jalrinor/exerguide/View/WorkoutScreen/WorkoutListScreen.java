/*
 * A fragment that lists workouts and adds a collapsible filter panel, a tag search box and a
 * toggle for the free-workout tag. The filter selections live in ExerGuideController.shared().
 * Each user action (picking a search result, tapping the free button, clearing filters, or
 * resuming after the filter detail screen) changes that shared state and then calls
 * refreshWorkoutFilters, which redraws both adapters and the counter text. fetchWorkout asks the
 * controller to load workouts, and the results arrive as the local broadcasts "workout" and
 * "workoutProgress". The receiver for these is registered in onResume and unregistered in onPause.
 * onCreateView must run first, because it binds the views and builds the adapters that the later
 * methods rely on.
 */
package us.jalrinor.exerguide.View.WorkoutScreen;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.google.android.material.appbar.AppBarLayout;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import net.cachapa.expandablelayout.ExpandableLayout;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.ExerciseFilter.AnimatedExpandableListView;
import us.jalrinor.exerguide.View.IExerGuideController;
import us.jalrinor.exerguide.View.OnboardingController;
import us.jalrinor.exerguide.View.ScreenController;
import us.jalrinor.exerguide.View.Utility.SimpleTextDialog;
import us.jalrinor.exerguide.View.Utility.ViewUtility;
import us.jalrinor.library.model.TPWorkoutTag;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPViewUtility;

public class WorkoutListScreen extends Fragment {


    /**
     * Menu item with id searchButton. It is hidden when the menu is created and shown only once
     * the controller reports the workout fetch as complete, either in onResume or in the progress
     * broadcast. It stays null until onCreateOptionsMenu runs, which is why onResume checks it
     * before use.
     */
    private MenuItem filterMenuItem;


    @Bind(R.id.workoutLoadingLayout) public ConstraintLayout workoutLoadingLayout;
    @Bind(R.id.workoutFetchLayout) public LinearLayout workoutFetchLayout;
    @Bind(R.id.workoutFetchTextView) public TextView workoutFetchTextView;
    @Bind(R.id.workoutFetchProgressBar) public ProgressBar workoutFetchProgressBar;
    @Bind(R.id.workoutLoadingImageView) public ImageView workoutLoadingImageView;
    @Bind(R.id.workoutLoadingBar) public ProgressBar workoutLoadingBar;

    @Bind(R.id.filterHeading) public RelativeLayout filterHeading;
    @Bind(R.id.filterHeader) public TextView filterHeader;
    @Bind (R.id.workoutClearFilterButton) public Button workoutClearFilterButton;
    @Bind(R.id.workoutCounterTextView) public TextView workoutCounterTextView;

    /**
     * Root of the included filter panel. The expandable list and the free button are looked up
     * inside it in onCreateView rather than bound by ButterKnife.
     */
    @Bind(R.id.exercise) public View includedFilterLayout;

    private AnimatedExpandableListView workoutAnimatedExpandableListView;
    @Bind (R.id.expandableFilterLayout) public ExpandableLayout expandableFilterLayout;
    @Bind (R.id.workoutRecyclerView) public RecyclerView workoutRecyclerView;
    private BroadcastReceiver workoutNotificationReceiver;
    @Bind(R.id.filterAppBarLayout) public AppBarLayout filterAppBarLayout;
    @Bind(R.id.filterApplyButton) public Button filterApplyButton;
    @Bind (R.id.workoutClearSearchButton) public ImageView workoutClearSearchButton;


    /**
     * 190 dp converted to pixels using the system display density, computed when the fragment is
     * constructed. For example, a density of 2.0 gives 380 px. toggleWorkoutFilter subtracts this
     * from the screen height to size the filter panel.
     */
    private final int FILTER_DEDUCTED_HEIGHT = Math.round(190 * Resources.getSystem().getDisplayMetrics().density);

    private WorkoutListAdapter workoutListAdapter;
    private WorkoutFilterExpandableAdapter workoutFilterExpandableAdapter;
    @Bind(R.id.workoutFilterSearch) public AutoCompleteTextView workoutFilterSearch;

    private Button workoutFilterFreeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
        // isResumed() is false during onCreate, so the override below skips notifyDataSetChanged.
        // That matters because workoutListAdapter does not exist yet at this point.
        setUserVisibleHint(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_workout_screen, container, false);

        // Binding must come first: the two lookups below read includedFilterLayout, and every
        // later setup step touches bound fields.
        ButterKnife.bind(this, view);
        workoutAnimatedExpandableListView = (AnimatedExpandableListView)includedFilterLayout.findViewById(R.id.filter_exercisemap);
        workoutFilterFreeButton = includedFilterLayout.findViewById(R.id.workoutFilterFreeButton);

        // The order of these calls matters. setWorkoutRecyclerView creates workoutListAdapter,
        // which setWorkoutFilterLayout then passes to the filter adapter's constructor. Swapping
        // the two would hand that constructor null.
        setWorkoutRecyclerView();
        setWorkoutFilterLayout();
        setColours();

        // The heading and the clear-filter button start hidden. The clear button is shown later
        // only through ViewUtility.showClearFilterButton.
        filterHeading.setVisibility(View.GONE);
        workoutClearFilterButton.setVisibility(View.GONE);

            setFilterAppBarLayout();
        setWorkoutSearch();
        setWorkoutFreeButton();

        return view; }

    private void setWorkoutFreeButton() {
        workoutFilterFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the company's free-workout tag under the miscellaneous filter option. If
                // the tag is selected it is removed, otherwise it is added, so repeated taps
                // alternate.
                TPWorkoutTag freeWorkoutTag = ExerGuideController.shared().getCompany().freeWorkoutTag();

                if (ExerGuideController.shared().isWorkoutFilterSelected(freeWorkoutTag)) {
                    ExerGuideController.shared().removeWorkout(freeWorkoutTag, TPEnums.WorkoutFilterOptions.miscellaneous);
                }
                else {
                    ExerGuideController.shared().addWorkout(freeWorkoutTag, TPEnums.WorkoutFilterOptions.miscellaneous);
                }

                refreshWorkoutFilters();

                // Hides the soft keyboard, because the search box may still hold focus when the
                // button is tapped.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        });

    }

    private void setWorkoutSearch() {
        // The cast in the item click listener below depends on this adapter returning Pair items
        // that hold a tag and its filter option.
        WorkoutTagsSearchAdapter searchAdapter = new WorkoutTagsSearchAdapter(getContext());

        workoutFilterSearch.setAdapter(searchAdapter);

        workoutFilterSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions> searchItem = (Pair<TPWorkoutTag, TPEnums.WorkoutFilterOptions>)parent.getItemAtPosition(position);

                // Emptying the text also triggers afterTextChanged, which hides the clear-search
                // icon.
                workoutFilterSearch.setText("");

                //remove if tags already added
                if (ExerGuideController.shared().isWorkoutFilterSelected(searchItem.first)) {
                    ExerGuideController.shared().removeWorkout(searchItem.first, searchItem.second);
                }
                else {
                    ExerGuideController.shared().addWorkout(searchItem.first, searchItem.second);
                }

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                refreshWorkoutFilters();
            }
        });
    }

    /**
     * Shows the full-screen loading layout only when the list adapter exists and holds no rows, so
     * a reload over an existing list keeps the list visible. The request is skipped entirely while
     * the controller says a load is in progress. That flag is cleared in onResume or in the
     * progress receiver, not in these callbacks.
     */
    public void fetchWorkout() {
        if (workoutListAdapter != null && workoutListAdapter.getItemCount() == 0) {
           showWorkoutLoading(true);
        }

        if (!ExerGuideController.shared().isWorkoutLoading()) {
            ExerGuideController.shared().fetchWorkouts(new IExerGuideController() {
                @Override
                public void onSuccess() {

                    // showWorkoutLoading checks the activity itself and posts its work to the UI
                    // thread, so it can run before the null check below.
                    showWorkoutLoading(false);

                    if (getActivity() == null) {
                        return;
                    }

                    // These broadcasts reach this fragment only while it is resumed, since the
                    // receiver is registered in onResume. "workout" redraws the adapters and
                    // "workoutProgress" updates the fetch progress views.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("workout"));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("workoutProgress"));

                    // Posted to the UI thread because the work touches adapters and views, and the
                    // thread of this callback is chosen by the controller.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshWorkoutFilters();
                            triggerOnboarding();
                        }
                    });

                }

                @Override
                public void onFail(final ExerGuideController.ExerGuideErrors error) {

                    showWorkoutLoading(false);

                    if (getActivity() == null) {
                        return;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The OK button only dismisses the dialog. No retry is scheduled, so
                            // loading again needs another call to fetchWorkout.
                            SimpleTextDialog dialog = new SimpleTextDialog(getActivity(), "Error", "Sorry unable to load workouts at the moment. Please try later.");
                            dialog.setOkButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });

                }});
        }
    }

    /**
     * Installs an app bar behaviour whose drag callback always refuses. The user therefore cannot
     * collapse or expand the filter header by dragging on the app bar itself. The cast requires
     * the app bar's parent to be a CoordinatorLayout.
     */
    private void setFilterAppBarLayout() {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) filterAppBarLayout.getLayoutParams();

        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                return false;
            }
        });

        layoutParams.setBehavior(behavior);

    }

    @Override
    public void onResume() {
        super.onResume();

        registerForWorkoutListChangeNotification();

        refreshWorkoutFilters();

        if (ExerGuideController.shared().isWorkoutLoading() && ExerGuideController.shared().isWorkoutFetchProgressCompleted()) {
            workoutFetchLayout.setVisibility(View.GONE);
            workoutCounterTextView.setVisibility(View.VISIBLE);
            if (filterMenuItem != null) {
                filterMenuItem.setVisible(true);
            }
            ExerGuideController.shared().setWorkoutLoading(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(workoutNotificationReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            workoutListAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu before inflating, so this fragment's filter item is not
        // added alongside them.
        menu.clear();
        inflater.inflate(R.menu.menu_filter_section, menu);

        // Tints the first menu item's icon with the theme's default background colour.
        menu.getItem(0).setIcon(ViewUtility.IconColors(getActivity(), TPViewUtility.TPColours.defaultBackgroundColour(), R.drawable.ic_filter_list_white));
        filterMenuItem = menu.findItem(R.id.searchButton);
        filterMenuItem.setVisible(false);
        //onboarding
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                View filterButton = getActivity().findViewById(R.id.searchButton);
                OnboardingController.shared().addView(OnboardingController.ShowCaseEnum.workoutFilterButton, new FancyShowCaseView.Builder(getActivity())
                        .title(OnboardingController.ShowCaseEnum.workoutFilterButton.showMessage())
                        .focusOn(filterButton)
                        .build());
            }
        }, 500);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles the panel but still returns the superclass result rather than true.
        if(item.getItemId() == R.id.searchButton){
            toggleWorkoutFilter();
        }

        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @OnClick (R.id.workoutClearSearchButton)
    public void onWorkoutClearSearchButton(View view) {
        workoutFilterSearch.setText("");
    }


    @Nullable
    @OnClick (R.id.filterApplyButton)
    public void onFilterApplyButtonClick(View view) {
        toggleWorkoutFilter();
    }



    @Nullable
    @OnClick (R.id.workoutClearFilterButton)
    public void onClearWorkoutFilterButtonClick(View view) {
        // Clears the shared selections, collapses every group and closes the panel if it is open.
        // The clear button is hidden in both branches, and the final refresh redraws the counter
        // and the free button.
        ExerGuideController.shared().clearWorkoutFilterState();

        for (int i=0;i<workoutFilterExpandableAdapter.getGroupCount();i++) {
            workoutAnimatedExpandableListView.collapseGroup(i);
        }

        if (expandableFilterLayout.isExpanded()) {
            expandableFilterLayout.collapse();
            ViewUtility.showClearFilterButton(workoutClearFilterButton, false);
        }
        else {
            ViewUtility.showClearFilterButton(workoutClearFilterButton, false);
        }

        refreshWorkoutFilters();
    }


    /**
     * Notifies both adapters first so counts come from current data. When any filter is selected,
     * countFilterOptions fills a per-group array, indexed by group position, that drives
     * expansion. For example, counts [2, 0, 1] expand groups 0 and 2 and collapse group 1. The
     * counter then shows the item count plus the controller's HTML summary of the selections,
     * parsed by Html.fromHtml. With no selections it shows only the plain count.
     */
    private void refreshWorkoutFilters() {
        workoutFilterExpandableAdapter.notifyDataSetChanged();
        workoutListAdapter.notifyDataSetChanged();

        if (ExerGuideController.shared().getTotalWorkoutFiltersSelected() > 0) {
            workoutFilterExpandableAdapter.countFilterOptions();
            for (int i = 0; i < workoutFilterExpandableAdapter.getGroupCount(); i++) {
                if(workoutFilterExpandableAdapter.getFilterOptionsCount()[i]>0) {
                    workoutAnimatedExpandableListView.expandGroup(i);
                }
                else{
                    workoutAnimatedExpandableListView.collapseGroup(i);
                }
            }
            String search = ExerGuideController.shared().generateSelectedWorkoutFilters();

            workoutCounterTextView.setText(Html.fromHtml(getResources().getString(R.string.workoutCountNumberDisplay, workoutListAdapter.getItemCount()) + search));
        } else {
            workoutCounterTextView.setText(getResources().getString(R.string.workoutCountNumberDisplay, workoutListAdapter.getItemCount()));
        }

        refreshWorkoutFreeButton();
    }

    private void setWorkoutFilterLayout() {

        // The filter adapter gets the list adapter and the counter view directly, so it can work
        // with them too.
        workoutFilterExpandableAdapter = new WorkoutFilterExpandableAdapter(getContext(), workoutListAdapter, workoutCounterTextView);
        workoutAnimatedExpandableListView.setAdapter(workoutFilterExpandableAdapter);
        workoutAnimatedExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Tapping a group opens the filter detail screen with the group index under
            // "position". Returning true consumes the tap, so the group never expands inline here.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Bundle args = new Bundle();
                args.putInt("position", groupPosition);

                ScreenController.next(ScreenController.ScreenAction.workoutFilterDetail, args);
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                return true;
            }
        });

        // Clears the shared filter state each time the view is built, so a recreated screen starts
        // with no selections.
        ExerGuideController.shared().clearWorkoutFilterState();
    }

    /**
     * Before toggling, sizes the panel to the full screen width and the screen height minus
     * FILTER_DEDUCTED_HEIGHT. For example, 1920 px at density 2.0 gives 1920 − 380 = 1540 px.
     * After toggle, isExpanded reflects the new state. While the panel is open the clear button is
     * always shown; once closed, it shows only if filters remain selected.
     */
    public void toggleWorkoutFilter() {
        //set size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels - FILTER_DEDUCTED_HEIGHT;
        int width = displayMetrics.widthPixels;
        expandableFilterLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        expandableFilterLayout.toggle();

        if (expandableFilterLayout.isExpanded()) {
            ViewUtility.showClearFilterButton(workoutClearFilterButton, true);
        }
        else {
            ViewUtility.showClearFilterButton(workoutClearFilterButton, ExerGuideController.shared().totalWorkoutFilterSelected() > 0);
        }

        //force expanded header
        filterAppBarLayout.setExpanded(true);
    }


    public void setWorkoutRecyclerView() {
        workoutRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        workoutListAdapter = new WorkoutListAdapter();
        workoutRecyclerView.setAdapter(workoutListAdapter);
        // With no item animator, notifyDataSetChanged redraws rows without change animations.
        workoutRecyclerView.setItemAnimator(null);
    }


    /**
     * A fresh receiver object is created on each call. onPause unregisters whichever one was
     * stored last, so each resume is paired with exactly one pause.
     */
    private void registerForWorkoutListChangeNotification() {
        workoutNotificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                switch (intent.getAction()) {
                    case "workout":
                        // Discards pooled row views, so every row is built from a new view holder
                        // after the list data changes.
                        workoutRecyclerView.getRecycledViewPool().clear();

                        workoutListAdapter.notifyDataSetChanged();
                        workoutFilterExpandableAdapter.notifyDataSetChanged();

                        break;
                    case "workoutProgress":

                        // Progress updates touch views and resources, so they are dropped once the
                        // fragment has no activity or the activity is finishing.
                        if (getActivity() == null || getActivity().isFinishing()) return;

                            int total = ExerGuideController.shared().getCompletedWorkoutListSize();
                            int current = ExerGuideController.shared().getCurrentWorkoutListSize();

                            workoutFetchLayout.setVisibility(ExerGuideController.shared().isWorkoutFetchProgressCompleted() ? View.GONE : View.VISIBLE);

                            // Both the maximum and the target are scaled by 100 so the animator
                            // moves in fine steps. For example, 3 of 12 gives a max of 1200,
                            // animated to 300, which is 25%. The text shows the unscaled current
                            // and total values.
                            workoutFetchProgressBar.setMax(total * 100);
                            ObjectAnimator.ofInt(workoutFetchProgressBar, "progress", current * 100).start();
                            workoutFetchTextView.setText(String.format(getContext().getResources().getString(R.string.fetchWorkout), current, total));

                            // On completion this repeats the steps from onResume's branch:
                            // refresh, show the counter and menu item, and clear the loading flag.
                            if (ExerGuideController.shared().isWorkoutFetchProgressCompleted()) {
                                refreshWorkoutFilters();
                                workoutCounterTextView.setVisibility(View.VISIBLE);
                                filterMenuItem.setVisible(true);

                                ExerGuideController.shared().setWorkoutLoading(false);
                            }
                            else {
                                workoutCounterTextView.setVisibility(View.GONE);
                            }
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("workout");
        intentFilter.addAction("workoutProgress");

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(workoutNotificationReceiver, intentFilter);
    }

    /**
     * Marks the free button as selected, with the selected background and bold text, exactly when
     * the free tag is among the selections. Otherwise it restores the plain style.
     */
    private void refreshWorkoutFreeButton() {
        //update button
        TPWorkoutTag freeWorkoutTag = ExerGuideController.shared().getCompany().freeWorkoutTag();

        if (ExerGuideController.shared().isWorkoutFilterSelected(freeWorkoutTag)) {
            workoutFilterFreeButton.setBackgroundResource(R.drawable.rounded_filter_tag_button_selected);
            workoutFilterFreeButton.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else {
            workoutFilterFreeButton.setBackgroundResource(R.drawable.rounded_filter_tag_button);
            workoutFilterFreeButton.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Applies the theme colours from TPViewUtility. The GradientDrawable cast requires the apply
     * button's background to be a shape drawable.
     */
    private void setColours() {
        filterHeader.setBackgroundColor(TPViewUtility.TPColours.mainColour().getColour());
        filterHeader.setTextColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
        workoutClearFilterButton.setBackgroundColor(TPViewUtility.TPColours.clearFiltersBackgroundColour().getColour());
        workoutCounterTextView.setTextColor(TPViewUtility.TPColours.darkGrey.getColour());
        includedFilterLayout.setBackgroundColor(TPViewUtility.TPColours.white.getColour());

        workoutLoadingBar.getIndeterminateDrawable().setColorFilter(TPViewUtility.TPColours.mainDarkColour().getColour(), PorterDuff.Mode.SRC_IN);

        ((GradientDrawable)filterApplyButton.getBackground()).setColor(TPViewUtility.TPColours.requestMainColour().getColour());
        filterApplyButton.setTextColor(TPViewUtility.TPColours.textColorOnDarkBackground().getColour());
    }

    /**
     * Reports the panel's current expanded state, which flips each time toggleWorkoutFilter runs.
     */
    public boolean isFilterOpened() {
        return expandableFilterLayout.isExpanded();
    }

    /**
     * Runs only when the workout onboarding queue is not done and the list has at least one row.
     * After 2 s it queues a rounded-rectangle showcase on the first row, then shows the workout
     * queue.
     */
    public void triggerOnboarding() {
        if (!ExerGuideController.shared().isOnboardingDoneFor(OnboardingController.ShowCaseQueueEnum.workout.toString()) && workoutListAdapter.getItemCount() > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The first row's view holder exists only after the list has laid it out.
                    // Until then this re-runs triggerOnboarding, which checks again after another
                    // 2 s. It stops once the fragment's view is gone.
                    if (getView() == null) {
                        return;
                    }
                    if (workoutRecyclerView.findViewHolderForAdapterPosition(0) != null) {
                        View firstRow = workoutRecyclerView.findViewHolderForAdapterPosition(0).itemView;
                        OnboardingController.shared().addView(OnboardingController.ShowCaseEnum.workoutCard, new FancyShowCaseView.Builder(getActivity())
                                .focusOn(firstRow)
                                .title(OnboardingController.ShowCaseEnum.workoutCard.showMessage())
                                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                .build());
                        OnboardingController.shared().showQueue(OnboardingController.ShowCaseQueueEnum.workout);
                    }
                    else {
                        triggerOnboarding();
                    }
                }
            }, 2000);

        }
    }

    @Nullable
    @OnTextChanged(value = R.id.workoutFilterSearch, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    public void afterTextChanged(Editable s) {
        // The clear-search icon appears for any non-empty text. INVISIBLE rather than GONE keeps
        // its space in the layout when the text is empty.
        if (!s.toString().equals("")) {
            workoutClearSearchButton.setVisibility(View.VISIBLE);
        }
        else {
            workoutClearSearchButton.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * The fetch callbacks can call this because the view change is posted to the UI thread. The
     * loading layout and the list are shown one at a time, never both.
     */
    public void showWorkoutLoading(final boolean isShowLoading) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                workoutLoadingLayout.setVisibility(isShowLoading ? View.VISIBLE : View.GONE);
                workoutRecyclerView.setVisibility(isShowLoading ? View.GONE : View.VISIBLE);
            }
        });
    }



}
