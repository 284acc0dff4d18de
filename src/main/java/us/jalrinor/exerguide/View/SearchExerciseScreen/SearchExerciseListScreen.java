/*
 * Shows the searchable exercise list with a collapsible filter panel above it, and keeps both in
 * step with shared filter state held by the TrainerPlus and ExerGuideController singletons.
 * onCreateView builds the list adapter first and then the keyword filter adapter, which is handed
 * the list adapter and the counter view. It then wires the free-tag button, the clear button and
 * an autocomplete field that toggles single filters. Every control that opens or closes the panel
 * calls toggleSearch and toggleFilter with the current searchState and then flips that flag. A
 * local broadcast receiver is registered in onResume and removed in onPause; it refreshes rows and
 * drives a download progress bar.
 */
package us.jalrinor.exerguide.View.SearchExerciseScreen;

import android.animation.ValueAnimator;
import android.app.Activity;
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
import android.os.Looper;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;

import java.io.Serializable;
import java.util.ArrayList;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.ExerciseFilter.AnimatedExpandableListView;
import us.jalrinor.exerguide.View.ExerciseFilter.ExerciseKeywordExpandableAdapter;
import us.jalrinor.exerguide.View.FilterSection;
import us.jalrinor.exerguide.View.OnboardingController;
import us.jalrinor.exerguide.View.ScreenController;
import us.jalrinor.exerguide.View.Utility.ViewUtility;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

/**
 * Fragment that owns the exercise list and its filter panel. Much of its state is reached through
 * singletons rather than passed in.
 */
public class SearchExerciseListScreen extends Fragment {

    /**
     * Panel height left out of the screen when the filter opens, as 240 dp in pixels. At density
     * 2.0 this is 480 px, so on a 1920 px display the open panel animates to 1440 px.
     */
    private final int FILTER_DEDUCTED_HEIGHT = Math.round(240 * Resources.getSystem().getDisplayMetrics().density);

    private Activity activity;
    private RecyclerView exerciseListRecyclerView;
    private AnimatedExpandableListView exerciseKeywordExpandableListView;
    private ValueAnimator animator;
    private ConstraintLayout filterHeading;
    private View includedFilterLayout;
    private TextView filterHeader;
    private TextView textViewExerciseCounter;
    /**
     * True while the filter panel is expanded. Each open or close passes the old value to
     * toggleSearch and toggleFilter and then negates it.
     */
    private boolean searchState = false;
    /**
     * Last height in pixels written by the animator. It is the start value of the next open or
     * close animation.
     */
    private int filterCurrentHeight;
    private Button filterApplyButton;
    private Button clearFilterButton;
    /**
     * Package-private because the view binder assigns and clears it directly.
     */
    Button filterFreeButton;
    private ProgressBar fetchNewExerciseProgressBar;
    private RelativeLayout fetchNewExerciseProgressBarLayout;

    /**
     * Rebuilt on every onResume and unregistered in onPause, so broadcasts reach the screen only
     * while it is resumed.
     */
    private BroadcastReceiver receiver;

    private ExerciseKeywordExpandableAdapter exerciseKeywordExpandableAdapter;

    private ExerciseAdapter exerciseListAdapter;
    ImageView clearSearchButton;
    private AutoCompleteTextView filterSearch;


    private AppBarLayout filterAppBarLayout;

    public SearchExerciseListScreen() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Runs before any view exists. The override below only touches the adapters when isResumed
        // is true, so this early call does nothing to them.
        setUserVisibleHint(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_search_exercise_list_screen, container, false);

        // Must run before the click listeners on filterFreeButton and clearSearchButton below,
        // because binding is what assigns those two fields.
        ButterKnife.bind(this, view);

        includedFilterLayout = view.findViewById(R.id.filterSection);
        textViewExerciseCounter = (TextView) view.findViewById(R.id.exerciseCount);
        filterAppBarLayout = (AppBarLayout) view.findViewById(R.id.filterAppBarLayout);

        fetchNewExerciseProgressBar = (ProgressBar) view.findViewById(R.id.fetchNewExerciseProgressBar);
        fetchNewExerciseProgressBarLayout = (RelativeLayout) view.findViewById(R.id.fetchNewExerciseProgressBarLayout);

        // The bar starts on a 0 to 100 scale; the update broadcast later replaces the max with the
        // value it sends.
        fetchNewExerciseProgressBar.setMax(100);
        fetchNewExerciseProgressBar.getProgressDrawable().setColorFilter(TPViewUtility.TPColours.mainColour().getColour(), PorterDuff.Mode.SRC_IN);

        // Make sure cache providers has populate array of exercises and tags
        TrainerPlus.shared().fetchExercises(false);

        // Must come before the counter text and setUpFilterList, because both read
        // exerciseListAdapter and the keyword adapter is built with it.
        this.setUpRecyclerView(view);

        // Load image for exercises
        ExerGuideController.shared().loadJpegImages();

        textViewExerciseCounter.setText(getResources().getString(R.string.ExerciseCountNumberDisplay, exerciseListAdapter.getItemCount()));

        // Assigns filterHeader, filterApplyButton and the placeholder animator. setColours and
        // toggleFilter dereference these later.
        setUpFilterList();

        clearFilterButton = (Button) view.findViewById(R.id.clearFilterButton);
        clearFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing resets shared filters, per-group counts and every expanded group, then
                // collapses the panel. The search state is therefore forced to closed rather than
                // flipped.
                TrainerPlus.shared().clearFilters();
                ViewUtility.showClearFilterButton(clearFilterButton, searchState);
                exerciseKeywordExpandableAdapter.resetCount();
                exerciseKeywordExpandableAdapter.notifyDataSetChanged();

                for (int i = 0; i < exerciseKeywordExpandableAdapter.getGroupCount(); i++)
                    exerciseKeywordExpandableListView.collapseGroupWithAnimation(i);

                exerciseListAdapter.notifyDataSetChanged();

                textViewExerciseCounter.setText(getResources().getString(R.string.ExerciseCountNumberDisplay, exerciseListAdapter.getItemCount()));

                searchState = false;
                // Passing true to both helpers collapses the panel and hides the heading.
                toggleFilter(true);
                toggleSearch(true);
                // Hides the keyboard in case the search field still had focus.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                refreshFreeButton();
            }
        });

        filterFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TPExerciseMap freeMap = ExerGuideController.shared().getCompany().freeMap();
                // Tapping the free tag toggles the company's free map as a NORMAL filter in the
                // miscellaneous category.
                if (!ExerGuideController.shared().isFilterSelected(freeMap, TPEnums.FilterType.NORMAL)) {
                    TrainerPlus.shared().addFilter(freeMap, TPEnums.FilterOptions.miscellaneous, TPEnums.FilterType.NORMAL);
                } else {

                    TrainerPlus.shared().removeFilter(freeMap, TPEnums.FilterOptions.miscellaneous, TPEnums.FilterType.NORMAL);
                }

                refreshFreeButton();

                exerciseListAdapter.notifyDataSetChanged();

                // Getting the filter selected
                String listSelectedFilters = ExerGuideController.shared().generateSelectedFilters(TPEnums.FilterType.NORMAL);
                // The counter is HTML: the count string followed by the selected filter list from
                // generateSelectedFilters.
                textViewExerciseCounter.setText(Html.fromHtml(getContext().getResources().getString(R.string.ExerciseCountNumberDisplay, exerciseListAdapter.getItemCount()) + listSelectedFilters));
                exerciseKeywordExpandableAdapter.notifyDataSetChanged();

            }
        });

        refreshFreeButton();


        refreshFilters();

        // The clear button starts hidden whatever filters are stored; refreshFilters above only
        // updates the counter and the groups.
        ViewUtility.showClearFilterButton(clearFilterButton, false);

        this.exerciseListAdapter.notifyDataSetChanged();


        filterHeading = (ConstraintLayout) view.findViewById(R.id.filterHeading);
        filterSearch = (AutoCompleteTextView) view.findViewById(R.id.filterSearch);

        // Needs filterHeading, which is only assigned on the line above, so it cannot move
        // earlier.
        setColours();

        // Flattens every filter section into (map, category) pairs for the autocomplete. For
        // example, sections with 3 and 2 maps yield 5 pairs, each tagged with its own section's
        // category.
        ArrayList<Pair<TPExerciseMap, TPEnums.FilterOptions>> result = new ArrayList<>();

        for (FilterSection filterSection : ExerGuideController.shared().getMapFilterOptions()) {
            for (TPExerciseMap map : filterSection.getFilters()) {
                result.add(new Pair<TPExerciseMap, TPEnums.FilterOptions>(map, filterSection.getCategory()));
            }


        }

        FilterSearchArrayAdapter adapter = new FilterSearchArrayAdapter(getContext(), result);

        filterSearch.setAdapter(adapter);

        filterSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // Items in the dropdown are the pairs built above, so this unchecked cast matches
                // the adapter's contents.
                Pair<TPExerciseMap, TPEnums.FilterOptions> map = (Pair<TPExerciseMap, TPEnums.FilterOptions>) parent.getItemAtPosition(position);

                // Empties the query first so the picked tag does not stay in the field as typed
                // text.
                filterSearch.setText("");


                // Picking a suggestion toggles it: an already selected map is removed, otherwise
                // it is added under its section's category.
                if (ExerGuideController.shared().isFilterSelected(map.first, TPEnums.FilterType.NORMAL))
                    ExerGuideController.shared().removeFilter(map.first, map.second, TPEnums.FilterType.NORMAL);
                else
                    ExerGuideController.shared().addFilter(map.first, map.second, TPEnums.FilterType.NORMAL);

                refreshFilters();
                // The clear button is shown only when at least one filter is selected after the
                // toggle.
                ViewUtility.showClearFilterButton(clearFilterButton, ExerGuideController.shared().getTotalFiltersSelected() > 0);


                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                refreshFreeButton();

                // Dropping focus closes the dropdown state along with the keyboard hidden above.
                filterSearch.clearFocus();


            }
        });

        // Clearing the text triggers the bound text watcher, which then hides this button again.
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterSearch.setText("");
            }
        });

        setColours();

        // Starts with the panel collapsed and the heading hidden; searchState is already false to
        // match.
        toggleFilter(true);
        toggleSearch(true);

        setFilterAppBarLayout();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Filters may have changed on the detail screen opened by a group click, so the adapters
        // and button styles are refreshed on return.
        this.exerciseKeywordExpandableAdapter.notifyDataSetChanged();

        // Registration pairs with the unregister in onPause.
        this.setupReceiver();

        this.refreshFilters();

        this.refreshFreeButton();

        this.exerciseListAdapter.notifyDataSetChanged();
    }


    /**
     * Rewrites the counter with the current count and selected filter list. Only when some filter
     * is selected does it recount the groups, expand each group whose count is above zero and
     * collapse the rest. With no selection the groups are left as they are.
     */
    private void refreshFilters() {
        String listSelectedFilters = ExerGuideController.shared().generateSelectedFilters(TPEnums.FilterType.NORMAL);
        textViewExerciseCounter.setText(Html.fromHtml(getResources().getString(R.string.ExerciseCountNumberDisplay, exerciseListAdapter.getItemCount()) + listSelectedFilters));
        if (ExerGuideController.shared().getTotalFiltersSelected() > 0) {
            exerciseKeywordExpandableAdapter.notifyDataSetChanged();
            exerciseKeywordExpandableAdapter.countFilterOptions();

            // Expanding the parent that have filter selected
            for (int i = 0; i < exerciseKeywordExpandableAdapter.getGroupCount(); i++) {
                // getFilterOptionsCount is indexed by group, so it is only valid after
                // countFilterOptions on the line above.
                if (exerciseKeywordExpandableAdapter.getFilterOptionsCount()[i] > 0) {
                    exerciseKeywordExpandableListView.expandGroup(i);
                } else {
                    exerciseKeywordExpandableListView.collapseGroup(i);
                }
            }
            exerciseListAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Replaces the app bar's behaviour with one whose drag callback always refuses, so the bar
     * cannot be dragged directly.
     */
    private void setFilterAppBarLayout() {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) filterAppBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });
        layoutParams.setBehavior(behavior);
    }


    /**
     * Builds a receiver that dispatches on the action string and registers it with
     * LocalBroadcastManager for exactly the actions listed at the end.
     */
    private void setupReceiver() {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Switching on a null String throws, so null and empty actions are dropped before
                // the switch.
                if (intent.getAction() == null || intent.getAction().isEmpty())
                    return;

                switch (intent.getAction()) {
                    // This is for when we update the list
                    case "RefreshAdapter":
                        exerciseListRecyclerView.scrollToPosition(0);
                        exerciseListAdapter.notifyDataSetChanged();
                        break;
                    case "newTagFetched":
                        // The map type travels as a serializable extra and names which filter map
                        // to rebuild.
                        TPExerciseMap.MapType mapType = (TPExerciseMap.MapType) intent.getSerializableExtra("newTagFetchedMapType");
                        ExerGuideController.shared().refreshExerciseFilterMap(mapType);
                        break;

                    // This is for notifying image is loaded
                    case "newFetchedImage":
                        Serializable extra = intent.getSerializableExtra("exercise");
                        // instanceof is also false for a missing extra, so a broadcast without an
                        // exercise is ignored.
                        if (extra instanceof TPExercise) {
                            TPExercise imageLoadedExercise = (TPExercise) extra;

                            // Exercise exists in cache then refresh its visible row
                            if (TrainerPlus.shared().cacheExercises().contains(imageLoadedExercise)) {
                                // Only rows currently on screen are checked. Adapter positions are
                                // treated as indexes into cacheExercises, and each visible row
                                // holding the loaded exercise is re-bound.
                                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) exerciseListRecyclerView.getLayoutManager();
                                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                                // findFirstVisibleItemPosition returns -1 when nothing is laid
                                // out, which skips the loop.
                                if (firstVisibleItem != -1)
                                    for (int i = firstVisibleItem; i <= lastVisibleItem; i++)
                                        if (i < TrainerPlus.shared().cacheExercises().size() && i >= 0) {
                                            TPExercise exercise = TrainerPlus.shared().cacheExercises().get(i);
                                            if (imageLoadedExercise.equals(exercise))
                                                exerciseListAdapter.notifyItemChanged(i);
                                        } else {
                                            // A visible position past the end of the cache is
                                            // logged instead of being read.
                                            if (i != -1) {
                                                String message = "Trying to update UI at index outside cache exercise size.";
                                                TPUtility.logErrorInCrashlytics("Bad app",
                                                        message);
                                            }
                                        }

                            }
                        }

                        break;
                    case "exerciseFetchedFailed":
                        Serializable waitingforImage = intent.getSerializableExtra("exercise");
                        if (waitingforImage instanceof TPExercise) {
                            TPExercise imageFailedExercise = (TPExercise) waitingforImage;
                            // The failed exercise is recorded once; repeated failures for the same
                            // exercise are not added again.
                            if (!ExerGuideController.shared().getImageFailedExerciseList().contains(imageFailedExercise)) {
                                ExerGuideController.shared().addFailedImageDownload(imageFailedExercise);
                            }
                        }
                        break;
                    case "favorite":
                    case "request":
                        // Re-binds the row of the currently selected exercise, found by its
                        // position in the exercise cache.
                        TPExercise exercise = TrainerPlus.shared().getSelectedExercise();
                        int index = TrainerPlus.shared().cacheExercises().indexOf(exercise);
                        exerciseListAdapter.notifyItemChanged(index);
                        break;

                    case "exercise":

                        // Re-binds every visible row whose position lies inside the cache, using
                        // the same bounds check and logging as the image case.
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) exerciseListRecyclerView.getLayoutManager();
                        int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                        int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                        if (firstVisibleItem != -1) {
                            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                                if (i < TrainerPlus.shared().cacheExercises().size() && i >= 0) {
                                    exerciseListAdapter.notifyItemChanged(i);
                                } else {
                                    if (i != -1) {
                                        String message = "Trying to update UI at index outside cache exercise size.";
                                        TPUtility.logErrorInCrashlytics("Bad app", message);
                                    }
                                }
                            }
                        }

                        break;
                    case "startFetchNewExercisesNotification":
                        // The progress bar changes are posted to the main looper's handler rather
                        // than applied inline.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                fetchNewExerciseProgressBarLayout.setVisibility(View.VISIBLE);

                                fetchNewExerciseProgressBar.setProgress(0);
                                fetchNewExerciseProgressBar.setMax(100);
                            }
                        };
                        mainHandler.post(myRunnable);
                        break;
                    case "updateFetchNewExercisesNotification":
                        if (intent.hasExtra("fetchNewExerciseProgress")) {
                            // Both values default to 0 when absent. The max is set after the
                            // progress, so the progress value is applied against the previous max.
                            final int progress = intent.getIntExtra("fetchNewExerciseProgress", 0);
                            final int progressMax = intent.getIntExtra("fetchNewExerciseProgressMax", 0);

                            Handler mainHandlerUpdate = new Handler(Looper.getMainLooper());
                            Runnable myRunnableUpdate = new Runnable() {
                                @Override
                                public void run() {
                                    fetchNewExerciseProgressBar.setProgress(progress);
                                    fetchNewExerciseProgressBar.setMax(progressMax);
                                }
                            };
                            mainHandlerUpdate.post(myRunnableUpdate);
                        }
                        break;
                    case "endFetchNewExercisesNotification":
                        // The counter is refreshed directly with the new item count, without the
                        // selected filter list that refreshFilters appends.
                        textViewExerciseCounter.setText(getResources().getString(R.string.ExerciseCountNumberDisplay, exerciseListAdapter.getItemCount()));
                        Handler mainHandlerFinish = new Handler(Looper.getMainLooper());
                        Runnable myRunnableFinish = new Runnable() {
                            @Override
                            public void run() {
                                fetchNewExerciseProgressBarLayout.setVisibility(View.GONE);
                            }
                        };
                        mainHandlerFinish.post(myRunnableFinish);
                        break;
                }
            }
        };

        // These actions must match the switch cases above; an action missing here never reaches
        // the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("newFetchedImage");
        intentFilter.addAction("exerciseFetchedFailed");
        intentFilter.addAction("newTagFetched");
        intentFilter.addAction("RefreshAdapter");
        intentFilter.addAction("favorite");
        intentFilter.addAction("request");
        intentFilter.addAction("exercise");
        intentFilter.addAction("startFetchNewExercisesNotification");
        intentFilter.addAction("updateFetchNewExercisesNotification");
        intentFilter.addAction("endFetchNewExercisesNotification");

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);
    }


    /**
     * Styles the free button from shared state, with the selected background and bold text when
     * the free map is an active NORMAL filter.
     */
    private void refreshFreeButton() {
        TPExerciseMap freeMap = ExerGuideController.shared().getCompany().freeMap();
        boolean isSelected = ExerGuideController.shared().isFilterSelected(freeMap, TPEnums.FilterType.NORMAL);
        if (isSelected) {

            filterFreeButton.setBackgroundResource(R.drawable.rounded_filter_tag_button_selected);
            filterFreeButton.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            filterFreeButton.setBackgroundResource(R.drawable.rounded_filter_tag_button);
            filterFreeButton.setTypeface(Typeface.DEFAULT);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // activity is only set in onAttach when the context is an Activity; otherwise no menu is
        // added.
        if (activity != null) {
            activity.getMenuInflater().inflate(R.menu.menu_filter_section, menu);

            // The first menu item is assumed to be the filter icon from menu_filter_section.
            menu.getItem(0).setIcon(
                    ViewUtility.IconColors(activity,
                            TPViewUtility.TPColours.defaultBackgroundColour(),
                            R.drawable.ic_filter_list_white));

            // Waits 500 ms so the inflated searchButton can be found in the activity before the
            // onboarding view is built around it.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    View searchButton = activity.findViewById(R.id.searchButton);
                    FancyShowCaseView searchBarFilter = new FancyShowCaseView.Builder(activity)
                            .title(OnboardingController.ShowCaseEnum.searchBarFilter.showMessage())
                            .focusOn(searchButton)
                            .build();

                    OnboardingController.shared().addView(OnboardingController.ShowCaseEnum.searchBarFilter, searchBarFilter);
                }
            }, 500);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The search button flips the panel the same way the header, close and apply buttons
            // do.
            case R.id.searchButton:
                toggleSearch(searchState);
                toggleFilter(searchState);
                searchState = !searchState;

                // reset appbar position to show full toolbar
                filterAppBarLayout.setExpanded(true);

                break;
        }

        // The item is always passed on to the superclass, even when handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a visible, resumed fragment refreshes. This keeps the early call from onCreate away
        // from adapters that do not exist yet.
        if (isVisibleToUser) {
            if (isResumed()) {
                this.exerciseListAdapter.notifyDataSetChanged();
                this.exerciseKeywordExpandableAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hidden because the end-of-fetch broadcast that would hide it can no longer arrive once
        // the receiver is removed.
        this.fetchNewExerciseProgressBarLayout.setVisibility(View.GONE);

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is logged instead of crashing.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);

        } catch (IllegalArgumentException e) {

            TPUtility.logErrorInCrashlytics(e);
        }
    }

    /**
     * true hides the filter heading and false shows it. Callers pass the current searchState, so a
     * closed panel shows it.
     */
    private void toggleSearch(boolean open) {
        filterHeading.setVisibility(open ? View.GONE : View.VISIBLE);
    }

    /**
     * Animates the panel height over one second. true collapses it to 0 and shows the clear button
     * only if a NORMAL filter is selected in any section. false expands it to the screen height
     * minus FILTER_DEDUCTED_HEIGHT and always shows the clear button.
     */
    private void toggleFilter(boolean open) {

        if (!open) {
            ViewUtility.showClearFilterButton(clearFilterButton, true);
        } else {
            boolean hasSelection = false;
            for (FilterSection filterSection : ExerGuideController.shared().getMapFilterOptions()) {
                for (TPExerciseMap map : filterSection.getFilters()) {
                    if (TrainerPlus.shared().isFilterSelected(map, TPEnums.FilterType.NORMAL)) {
                        hasSelection = true;
                        break;
                    }
                }
            }

            ViewUtility.showClearFilterButton(clearFilterButton, hasSelection);
        }

        // Stops a running animation first so its listener does not keep writing heights while the
        // new one runs. This relies on animator being non-null, which setUpFilterList ensures.
        this.animator.cancel();

        // A start height of 0 is kept as is; any other value is refreshed from the layout's
        // measured height before animating.
        if (filterCurrentHeight != 0) {
            filterCurrentHeight = includedFilterLayout.getMeasuredHeight();
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (open) {
            animator = ValueAnimator.ofInt(filterCurrentHeight, 0);
        } else {
            // For example, a 1920 px display at density 2.0 gives 1920 - 480 = 1440 px as the open
            // height.
            animator = ValueAnimator.ofInt(filterCurrentHeight, displayMetrics.heightPixels - FILTER_DEDUCTED_HEIGHT);
        }

        animator.setDuration(1000);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the value into the layout height and into filterCurrentHeight,
                // so a cancelled animation leaves the next one starting from the last frame.
                int val = (Integer) animator.getAnimatedValue();
                includedFilterLayout.getLayoutParams().height = val;
                includedFilterLayout.requestLayout();
                filterCurrentHeight = val;
            }
        });
        animator.start();
    }

    private void setColours() {
        textViewExerciseCounter.setBackgroundColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
        textViewExerciseCounter.setTextColor(TPViewUtility.TPColours.textColorOnLightBackground().getColour());
        filterHeading.setBackgroundColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
        filterHeader.setBackgroundColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
        filterHeader.setTextColor(TPViewUtility.TPColours.darkGrey.getColour());
        clearFilterButton.setBackgroundColor(TPViewUtility.TPColours.clearFiltersBackgroundColour().getColour());
        includedFilterLayout.setBackgroundColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
        ((GradientDrawable) filterApplyButton.getBackground()).setColor(TPViewUtility.TPColours.requestMainColour().getColour());
        filterApplyButton.setTextColor(TPViewUtility.TPColours.textColorOnDarkBackground().getColour());
        filterFreeButton.setTextColor(TPViewUtility.TPColours.darkGrey.getColour());
    }

    /**
     * Sets up the vertical list and its adapter, and closes the panel and hides the keyboard when
     * the user scrolls or flings. After a short delay it queues onboarding highlights for the
     * first card and the search field.
     */
    private void setUpRecyclerView(View view) {

        exerciseListRecyclerView = (RecyclerView) view.findViewById(R.id.rec_list_exercises);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        exerciseListRecyclerView.setLayoutManager(linearLayoutManager);

        exerciseListAdapter = new ExerciseAdapter(getActivity().getLayoutInflater(), getContext());
        // Set up the adapter for the list view.
        exerciseListRecyclerView.setAdapter(exerciseListAdapter);

        ((DefaultItemAnimator) exerciseListRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        exerciseListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // close the filter opened if it opened when it it scrolling
                if (searchState) {
                    // Since searchState is true here, passing it collapses the panel.
                    toggleSearch(searchState);
                    toggleFilter(searchState);
                    searchState = !searchState;
                }

                // Any non-idle state starts a scroll timing event and returning to idle stops it.
                if (newState != recyclerView.SCROLL_STATE_IDLE) {
                    TPUtility.mpTime(getContext(), "Start Time Scrolling Exercise List");
                } else {
                    TPUtility.mpTime(getContext(), "Stop Time Scrolling Exercise List");
                }
            }
        });
        exerciseListRecyclerView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // Returning false leaves the fling for the RecyclerView to perform normally.
                filterSearch.clearFocus();
                ViewUtility.hideSoftKeyboard(exerciseListRecyclerView);
                return false;
            }
        });

        new Handler().postDelayed(new Runnable() {
            public void run() {

                // The first row's holder is null if the list is empty or not yet laid out, and
                // then only the search-bar highlight is added.
                RecyclerView.ViewHolder holder = exerciseListRecyclerView.findViewHolderForAdapterPosition(0);
                if (holder != null) {

                    View firstItem = holder.itemView;
                    OnboardingController.shared().addView(OnboardingController.ShowCaseEnum.searchExerciseCard, new FancyShowCaseView.Builder(getActivity())
                            .focusOn(firstItem)
                            .title(OnboardingController.ShowCaseEnum.searchExerciseCard.showMessage())
                            .focusShape(FocusShape.ROUNDED_RECTANGLE)
                            .build());

                }
                OnboardingController.shared().addView(OnboardingController.ShowCaseEnum.searchBarFilter, new FancyShowCaseView.Builder(getActivity())
                        .focusOn(filterSearch)
                        .title(OnboardingController.ShowCaseEnum.searchBarFilter.showMessage())
                        .focusShape(FocusShape.ROUNDED_RECTANGLE)
                        .build());
            }
        }, 500);

    }

    /**
     * Wires the panel's header, close and apply buttons to the same open and close toggle. It
     * attaches the keyword adapter, whose group clicks open a detail screen, and starts the panel
     * at height 0 with an idle placeholder animator.
     */
    private void setUpFilterList(){
        filterHeader = (TextView) includedFilterLayout.findViewById(R.id.filterRowText);
        filterHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSearch(searchState);
                toggleFilter(searchState);
                searchState = !searchState;
            }
        });

        ImageView closeFilterButton = (ImageView) includedFilterLayout.findViewById(R.id.closeButton);
        closeFilterButton.setColorFilter(TPViewUtility.TPColours.mainDarkColour().getColour());
        closeFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSearch(searchState);
                toggleFilter(searchState);
                searchState = !searchState;
            }
        });

        exerciseKeywordExpandableListView = (AnimatedExpandableListView) includedFilterLayout.findViewById(R.id.filter_exercisemap);
        // The keyword adapter is given the list adapter and counter view, so it can refresh them
        // itself when selections change.
        exerciseKeywordExpandableAdapter = new ExerciseKeywordExpandableAdapter(getContext(), exerciseListAdapter, textViewExerciseCounter, TPEnums.FilterType.NORMAL);

        exerciseKeywordExpandableListView.setAdapter(exerciseKeywordExpandableAdapter);

        exerciseKeywordExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int position, long l) {

                Bundle args = new Bundle();
                args.putInt("position", position);
                args.putSerializable("filterType", TPEnums.FilterType.NORMAL);

                ScreenController.next(ScreenController.ScreenAction.filterDetail, args);
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

                return true;
            }
        });

        // Collapsed at start, matching searchState being false.
        includedFilterLayout.getLayoutParams().height = 0;
        // Placeholder so toggleFilter can call cancel before any real animation exists.
        animator = new ValueAnimator();

        filterApplyButton = (Button) includedFilterLayout.findViewById(R.id.filterApplyButton);
        filterApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSearch(searchState);
                toggleFilter(searchState);
                searchState = !searchState;

                // reset appbar position to show full toolbar
                filterAppBarLayout.setExpanded(true);
            }
        });
    }

    /**
     * Reports whether the panel is currently expanded.
     */
    public boolean isFilterOpened() {
        return this.searchState;
    }

    /**
     * Forces the closed state regardless of the current flag, unlike the toggling handlers, which
     * flip it.
     */
    public void closeFilter() {
        searchState = false;
        toggleSearch(true);
        toggleFilter(true);

        // reset appbar position to show full toolbar
        filterAppBarLayout.setExpanded(true);
    }

    // filter text change

    public void afterTextChanged(Editable editable) {

        // INVISIBLE rather than GONE keeps the icon's space, so the field's layout does not shift
        // as text appears or clears.
        if (!editable.toString().equals("")){
            clearSearchButton.setVisibility(View.VISIBLE);
        }else{
            clearSearchButton.setVisibility(View.INVISIBLE);
        }

    }
}
