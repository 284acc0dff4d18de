/*
 * Fragment that lists the user's favourite exercises, with a collapsible filter panel, swipe-left
 * removal and a button to request a workout. onCreateView binds the views and creates
 * FavoriteAdapter, then wires the filter panel, swipe helper, colours and app bar behaviour before
 * refreshFilters builds the counter text. Favourites, request selections and filter choices live
 * in the shared TrainerPlus and ExerGuideController singletons, so after each change the fragment
 * notifies both adapters and recomputes the counter. While resumed, a local broadcast receiver
 * refreshes cells whose images arrive, rebuilds the filter list when favourites change, and
 * reports the outcome of a workout request.
 */
package us.jalrinor.exerguide.View.FavouriteScreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;

import java.io.Serializable;
import java.util.ArrayList;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import net.cachapa.expandablelayout.ExpandableLayout;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.ExerciseFilter.AnimatedExpandableListView;
import us.jalrinor.exerguide.View.ExerciseFilter.ExerciseKeywordExpandableAdapter;
import us.jalrinor.exerguide.View.FilterSection;
import us.jalrinor.exerguide.View.OnboardingController;
import us.jalrinor.exerguide.View.RecyclerItemTouchHelperCallback;
import us.jalrinor.exerguide.View.RequestProgramDialog;
import us.jalrinor.exerguide.View.ScreenController;
import us.jalrinor.exerguide.View.Utility.SimpleTextDialog;
import us.jalrinor.exerguide.View.Utility.ViewUtility;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.model.TPUserProfile;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

public class FavoriteExerciseListScreen extends Fragment {
    /**
     * The public and package-private view fields are filled by
     * FavoriteExerciseListScreen$$ViewBinder during onCreateView and set back to null when it
     * unbinds.
     */
    public RecyclerView favoriteExerciseRecyclerView;
    public TextView favouriteExerciseCounter;
    public View includedFilterLayout;
    public Button clearFavoriteFilterButton;
    public Button requestWorkoutButton;

    public ExpandableLayout expandableFilterLayout;
    AppBarLayout filterAppBarLayout;
    Button filterApplyButton;


    /**
     * Created in onCreateView and stays null until then, so every method that touches it assumes
     * the view has been created.
     */
    public FavoriteAdapter favoriteAdapter;
    ExerciseKeywordExpandableAdapter favouriteFiltersExpandableAdapter;
    private AnimatedExpandableListView favouriteAnimatedExpandableListView;
    private TextView filterHeader;
    private MenuItem menuItem;
    private BroadcastReceiver receiver;
    private AlertDialog loadingDialogScreenReference;
    /**
     * Broadcast action used both in the intent filter and as a switch label. A final String field
     * set from a literal is a constant, which is what lets it appear as a case.
     */
    private final String NOTIFY_REQUEST_WORKOUT_RESULT_ERROR = "userRequestWorkoutResponse";
    /**
     * 190 dp in pixels at the system density, for example 380 px at density 2.0.
     * toggleFavouriteFilter subtracts it from the screen height when sizing the filter panel.
     */
    private final int FILTER_DEDUCTED_HEIGHT = Math.round(190 * Resources.getSystem().getDisplayMetrics().density);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        // The override below only touches the adapters when isResumed() is true, which it is not
        // here. Because of that guard, this call does not reach favoriteAdapter while it is still
        // null.
        setUserVisibleHint(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_favorite_exercise_list_screen, container, false);
        ButterKnife.bind(this, rootView);

        // RecyclerView Setup
        favoriteExerciseRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The order matters. setUpFavouriteFilterLayout passes favoriteAdapter to the filter
        // adapter, setColours uses filterHeader set by setUpFavouriteFilterLayout, and
        // refreshFilters needs the filter adapter.
        favoriteAdapter = new FavoriteAdapter(getContext());
        favoriteExerciseRecyclerView.setAdapter(favoriteAdapter);
        setUpFavouriteFilterLayout();
        setSwipeGestureForFavouriteCell();
        setColours();
        setFilterAppBarLayout();
        refreshFilters();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is registered on every resume and unregistered in onPause, so only one is
        // active at a time.
        setReceiver();
        refreshFilters();
        // The shared favourite and filter data may have changed while the fragment was paused, so
        // both lists are redrawn.
        favoriteAdapter.notifyDataSetChanged();
        favouriteFiltersExpandableAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates through the activity's inflater. The first menu item gets a tinted filter icon.
        getActivity().getMenuInflater().inflate(R.menu.menu_filter_section, menu);
        menu.getItem(0).setIcon(ViewUtility.IconColors(getContext(), TPViewUtility.TPColours.defaultBackgroundColour(), R.drawable.ic_filter_list_white));
        menuItem = menu.findItem(R.id.searchButton);
        // The search/filter button is hidden while there are no favourites.
        if (favoriteAdapter.getItemCount() == 0) {
            menuItem.setVisible(false);
        } else {
            menuItem.setVisible(true);
            // Runs 500 ms later on the main thread so the toolbar has time to create the button
            // view that the onboarding tip focuses on.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    View favouriteSearchFilterButton = getActivity().findViewById(R.id.searchButton);
                    FancyShowCaseView tipView = new FancyShowCaseView.Builder(getActivity())
                            .title(OnboardingController.ShowCaseEnum.favoriteSearchFilterButton.showMessage())
                            .focusOn(favouriteSearchFilterButton)
                            .build();
                    OnboardingController.shared().addView(OnboardingController.ShowCaseEnum.favoriteSearchFilterButton, tipView);
                }
            }, 500);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search button toggles the filter panel. The superclass result is returned for
        // every item.
        if (item.getItemId() == R.id.searchButton)
            toggleFavouriteFilter();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refreshes only when the page becomes visible after the fragment is resumed, since the
        // views and adapters may not exist earlier.
        if (isVisibleToUser && isResumed()) {
            favoriteAdapter.notifyDataSetChanged();
            refreshFilters();
            favouriteFiltersExpandableAdapter.notifyDataSetChanged();
            favoriteAdapter.notifyDataSetChanged();
        }
    }

    // MARK: Button Actions
    @SuppressWarnings("unused")
    public void onFilterApplyButtonClick(View view) {
        // Bound to filterApplyButton by the view binder. It closes or opens the panel just like
        // the header and close icon do.
        toggleFavouriteFilter();
    }

    @SuppressWarnings("unused")
    public void onRequestWorkoutButtonClick(View view) {
        // Opens the request dialog only when TrainerPlus reports a connection. Otherwise it shows
        // a no-connection message.
        if (TrainerPlus.shared().hasInternetConnection()) {
            RequestProgramDialog dialog = new RequestProgramDialog(getContext());
            dialog.show();
        } else {
            SimpleTextDialog alert = new SimpleTextDialog(getContext(), "No Internet Connection", getContext().getString(R.string.noInternetConnection));
            alert.show();
        }
    }

    @SuppressWarnings("unused")
    public void onClearFavoriteFilterButtonClick(View view) {
        // Filters are cleared in the shared controller before isFavouriteFilterSelected is read,
        // so the clear button's visibility reflects the cleared state. The panel is collapsed if
        // it was open.
        ExerGuideController.shared().clearFavouriteFilters();
        if (expandableFilterLayout.isExpanded()) {
            expandableFilterLayout.collapse();
            boolean favouriteFilterSelected = isFavouriteFilterSelected();
            ViewUtility.showClearFilterButton(clearFavoriteFilterButton, favouriteFilterSelected);
        } else {
            boolean favouriteFilterSelected = isFavouriteFilterSelected();
            ViewUtility.showClearFilterButton(clearFavoriteFilterButton, favouriteFilterSelected);
        }
        // The filter adapter's counts are reset and both lists redrawn. refreshFilters then
        // rebuilds the counter text from the cleared state.
        favouriteFiltersExpandableAdapter.resetCount();
        favouriteFiltersExpandableAdapter.notifyDataSetChanged();
        favoriteAdapter.notifyDataSetChanged();
        refreshFilters();
    }

    // MARK: Layout Actions
    private void setFilterAppBarLayout() {
        // The cast requires filterAppBarLayout to sit directly inside a CoordinatorLayout.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) filterAppBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        // canDrag returning false stops the app bar from being dragged by touching the bar itself.
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback()
        {
            @Override
            public boolean canDrag( AppBarLayout appBarLayout)
            {
                return false;
            }
        });
        layoutParams.setBehavior(behavior);
    }

    private void setReceiver() {
        // Handles four local broadcast actions. Intents with no action are ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null) {
                    switch (intent.getAction()) {
                        // A failed exercise is added to the controller's failed-image list only if
                        // it is not already there, so repeated failures are not duplicated.
                        case "exerciseFetchedFailed": {
                            Serializable exercise = intent.getSerializableExtra("exercise");
                            if (exercise instanceof TPExercise) {
                                TPExercise failedExercise = (TPExercise) exercise;
                                if (!ExerGuideController.shared().getImageFailedExerciseList().contains(failedExercise)) {
                                    ExerGuideController.shared().addFailedImageDownload(failedExercise);
                                }
                            }
                        }
                        // falls through: the failed exercise's cell is refreshed as well
                        case "newFetchedImage": {
                            // Only cells around the visible range are refreshed. Adapter positions
                            // are taken to match indexes in TrainerPlus's favourites list.
                            Serializable exercise = intent.getSerializableExtra("exercise");
                            if (exercise instanceof TPExercise) {
                                TPExercise reloadedExercise = (TPExercise)exercise;
                                if (TrainerPlus.shared().favouriteExercises().contains(reloadedExercise)) {
                                    LinearLayoutManager layoutManager = (LinearLayoutManager)favoriteExerciseRecyclerView.getLayoutManager();
                                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                                    // The range runs two positions past the last visible item, and
                                    // any index beyond the list is logged instead of updated. For
                                    // example, if items 0 to 4 are visible and there are 5
                                    // favourites, i runs from 0 to 6 and indexes 5 and 6 are
                                    // logged.
                                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition()+2;
                                    // Math.max guards the -1 that findFirstVisibleItemPosition
                                    // returns when nothing is visible. In that case
                                    // lastVisibleItem is 1, so the loop covers 0 and 1.
                                    for (int i = Math.max(firstVisibleItem, 0); i <= lastVisibleItem; i++) {
                                        if (i < TrainerPlus.shared().favouriteExercises().size()) {
                                            TPExercise indexPathExercise = TrainerPlus.shared().favouriteExercises().get(i);
                                            if (reloadedExercise.equals(indexPathExercise)) {
                                                favoriteAdapter.notifyItemChanged(i);
                                            }
                                        } else {
                                            TPUtility.logErrorInCrashlytics("Bad app", "Trying to update UI at index outside exercise list");
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case "favorite": {
                            // A favourite was added or removed elsewhere, so the filter adapter
                            // reloads its exercise list before redrawing.
                            favouriteFiltersExpandableAdapter.updateFavouriteExerciseList();
                            favouriteFiltersExpandableAdapter.notifyDataSetChanged();
                            break;
                        }
                        case NOTIFY_REQUEST_WORKOUT_RESULT_ERROR: {
                            // The loading screen is dismissed first, whatever the outcome.
                            ScreenController.dismissLoadingScreen();

                            // A "msg" extra marks success. Logged-in trainers get the trainer
                            // text, logged-in non-lead clients get the client text, and lead users
                            // get no dialog.
                            if (intent.hasExtra("msg")) {
                                if (ExerGuideController.shared().isLogged()) {
                                    if (ExerGuideController.shared().isTrainer() || ExerGuideController.shared().isTrainerIndependent()) {
                                        SimpleTextDialog showResponseMessage = new SimpleTextDialog(getContext(), getString(R.string.responseTitle), getString(R.string.requestProgramTrainerSuccessful));
                                        showResponseMessage.show();
                                    } else if (!ExerGuideController.shared().isTrainer() && ExerGuideController.shared().getClient().getProfile().getUserType() != TPUserProfile.UserType.lead) {
                                        SimpleTextDialog showResponseMessage = new SimpleTextDialog(getContext(), getString(R.string.responseTitle), getString(R.string.requestProgramClientSuccessful));
                                        showResponseMessage.show();
                                    }
                                } else {
                                    // When not logged in, the message is placed between the
                                    // ThankYou and RequestSent strings. An empty message shows no
                                    // dialog.
                                    String msg = intent.getStringExtra("msg");
                                    if (!msg.isEmpty()) {
                                        SimpleTextDialog showResponseMessage = new SimpleTextDialog(getContext(), getString(R.string.responseTitle), getString(R.string.ThankYou) + msg + getString(R.string.RequestSent));
                                        showResponseMessage.show();
                                    }
                                }

                                // Removing every element of a snapshot copy empties the shared
                                // request list. The list is then redrawn so the request selections
                                // disappear.
                                if (TrainerPlus.shared().requestWorkoutExercises().size() > 0 ) {
                                    ArrayList<TPExercise> exercisesCopy = (ArrayList<TPExercise>) TrainerPlus.shared().requestWorkoutExercises().clone();
                                    TrainerPlus.shared().requestWorkoutExercises().removeAll(exercisesCopy);
                                    favoriteAdapter.notifyDataSetChanged();
                                }

                            } else if (intent.hasExtra("errorMsg")) {
                                // The error code is compared against the TPErrors names. A code
                                // that matches none of them shows no dialog.
                                String error = intent.getStringExtra("errorMsg");
                                if (error.equals(TPEnums.TPErrors.parameterMissing.toString())) {
                                    SimpleTextDialog showResponseMessage = new SimpleTextDialog(getContext(), getString(R.string.errorResponseTitle), getString(R.string.NoParameter));
                                    showResponseMessage.show();
                                } else if (error.equals(TPEnums.TPErrors.emailNotValid.toString())) {
                                    SimpleTextDialog showResponseMessage = new SimpleTextDialog(getContext(), getString(R.string.errorResponseTitle), getString(R.string.notTrainerPlusMember));
                                    showResponseMessage.show();
                                } else if (error.equals(TPEnums.TPErrors.companyIdWrong.toString())) {
                                    SimpleTextDialog showResponseMessage = new SimpleTextDialog(getContext(), getString(R.string.errorResponseTitle), getString(R.string.wrongCompanyId));
                                    showResponseMessage.show();
                                } else if (error.equals(TPEnums.TPErrors.unknown.toString())) {
                                    SimpleTextDialog showResponseMessage = new SimpleTextDialog(getContext(), getString(R.string.errorResponseTitle), getString(R.string.unknownError));
                                    showResponseMessage.show();
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        };

        // The filter must list every action the switch handles, or those broadcasts never arrive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("favorite");
        filter.addAction(NOTIFY_REQUEST_WORKOUT_RESULT_ERROR);
        filter.addAction("newFetchedImage");
        filter.addAction("exerciseFetchedFailed");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    public void triggerOnboarding() {
        // Runs only when the favourites onboarding has not been completed and more than one
        // favourite is listed.
        if (!ExerGuideController.shared().isOnboardingDoneFor(OnboardingController.ShowCaseQueueEnum.favourite.toString()) && favoriteAdapter.getItemCount() > 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 1000 ms later. The first cell's holder can be null if it is not laid
                    // out yet, in which case only the request-workout tip is queued before the
                    // queue is shown.
                    RecyclerView.ViewHolder holder = favoriteExerciseRecyclerView.findViewHolderForAdapterPosition(0);

                    if (holder instanceof FavouriteExerciseViewHolder) {
                        FavouriteExerciseViewHolder firstCell = (FavouriteExerciseViewHolder) holder;
                        FancyShowCaseView tipInfoForCell = new FancyShowCaseView.Builder(getActivity())
                                .focusOn(firstCell.itemView)
                                .title(OnboardingController.ShowCaseEnum.favoriteExerciseCard.showMessage())
                                .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                .build();
                        OnboardingController.shared().addView(OnboardingController.ShowCaseEnum.favoriteExerciseCard, tipInfoForCell);

                        FancyShowCaseView tipRequestButton = new FancyShowCaseView.Builder(getActivity())
                                .focusOn(firstCell.requestButton)
                                .title(OnboardingController.ShowCaseEnum.requestSelection.showMessage())
                                .focusShape(FocusShape.CIRCLE)
                                .build();
                        OnboardingController.shared().addView(OnboardingController.ShowCaseEnum.requestSelection, tipRequestButton);
                    }

                    FancyShowCaseView tipToRequestWorkout = new FancyShowCaseView.Builder(getActivity())
                            .focusOn(requestWorkoutButton)
                            .title(OnboardingController.ShowCaseEnum.requestButton.showMessage())
                            .focusShape(FocusShape.ROUNDED_RECTANGLE)
                            .build();
                    OnboardingController.shared().addView(OnboardingController.ShowCaseEnum.requestButton, tipToRequestWorkout);

                    OnboardingController.shared().showQueue(OnboardingController.ShowCaseQueueEnum.favourite);
                }
            }, 1000);
        }
    }

    private void setSwipeGestureForFavouriteCell() {

        // Drag directions are 0 and swipe is LEFT only, so cells can be swiped away but not
        // reordered.
        ItemTouchHelper.Callback callback = new RecyclerItemTouchHelperCallback(0, ItemTouchHelper.LEFT, favoriteAdapter, ViewUtility.ExerciseList.FAVOURITE, new RecyclerItemTouchHelperCallback.RecyclerItemTouchHelperListener() {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
                // The exercise is resolved from the favourites list by position. A null result
                // skips the whole removal.
                TPExercise exercise = ViewUtility.getExerciseFromList(position, ViewUtility.ExerciseList.FAVOURITE);
                if (exercise != null) {
                    if (direction == ItemTouchHelper.LEFT) {
                        // Removes the exercise from both favourites and the request selection,
                        // animates the removal, then redraws everything and refreshes the counter.
                        TrainerPlus.shared().removeFavourite(exercise);
                        TrainerPlus.shared().removeRequestWorkout(exercise);
                        favoriteAdapter.notifyItemRemoved(position);
                        favoriteAdapter.notifyDataSetChanged();
                        refreshFilters();
                    } else {
                        TPUtility.logErrorInCrashlytics("onSwiped", "User swiped to another direction: " + direction);
                    }
                }
            }
        });

        new ItemTouchHelper(callback).attachToRecyclerView(favoriteExerciseRecyclerView);
    }

    private void setUpFavouriteFilterLayout() {
        // Both the header text and the close icon of the included filter section toggle the panel.
        filterHeader = (TextView)includedFilterLayout.findViewById(R.id.filterRowText);
        filterHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavouriteFilter();
            }
        });

        ImageView closeButton = (ImageView) includedFilterLayout.findViewById(R.id.closeButton);
        closeButton.setColorFilter(TPViewUtility.TPColours.mainDarkColour().getColour());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavouriteFilter();
            }
        });

        favouriteAnimatedExpandableListView = (AnimatedExpandableListView)includedFilterLayout.findViewById(R.id.filter_exercisemap);
        // The filter adapter receives favoriteAdapter and the counter view, so it can update them
        // when filter options change.
        favouriteFiltersExpandableAdapter = new ExerciseKeywordExpandableAdapter(getContext(), favoriteAdapter , favouriteExerciseCounter, TPEnums.FilterType.FAVOURITE);
        favouriteAnimatedExpandableListView.setAdapter(favouriteFiltersExpandableAdapter);
        favouriteAnimatedExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Tapping a filter group opens the filter detail screen with the group index and
                // the FAVOURITE filter type. Returning true consumes the click, so the group is
                // not expanded or collapsed by the tap.
                Bundle bundle = new Bundle();
                bundle.putInt("position", groupPosition);
                bundle.putSerializable("filterType", TPEnums.FilterType.FAVOURITE);
                ScreenController.next(ScreenController.ScreenAction.filterDetail, bundle);
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                return true;
            }
        });
    }

    public void toggleFavouriteFilter() {
        // The panel is resized before each toggle to screen width by screen height minus
        // FILTER_DEDUCTED_HEIGHT. For example, 1920 px high at density 2.0 gives 1920 - 380 = 1540
        // px.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        expandableFilterLayout.setLayoutParams(new LinearLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels - FILTER_DEDUCTED_HEIGHT));
        expandableFilterLayout.toggle();

        // After the toggle, the clear button is always shown while the panel is open. When the
        // panel is closed, it is shown only if a favourite filter is selected.
        if (expandableFilterLayout.isExpanded()) {
            boolean shouldShowClearFilterButton = true;
            ViewUtility.showClearFilterButton(clearFavoriteFilterButton, shouldShowClearFilterButton);
        } else {
            boolean favouriteFilterSelected = isFavouriteFilterSelected();
            ViewUtility.showClearFilterButton(clearFavoriteFilterButton, favouriteFilterSelected);
        }

        // menuItem is assigned in onCreateOptionsMenu, so the options menu must have been created
        // before this runs.
        if (favoriteAdapter.getItemCount() == 0) {
            menuItem.setVisible(false);
        } else {
            menuItem.setVisible(true);
        }

        // The app bar is expanded so the panel is visible even if the bar had scrolled away.
        filterAppBarLayout.setExpanded(true);
    }

    private boolean isFavouriteFilterSelected() {
        boolean filterSelected = false;
        // The result is true if any filter in any section is selected for FAVOURITE. break only
        // leaves the inner loop, but the flag stays true.
        for (FilterSection section : ExerGuideController.shared().getMapFilterOptions()) {
            for (TPExerciseMap exerciseFilter : section.getFilters()) {
                if (TrainerPlus.shared().isFilterSelected(exerciseFilter, TPEnums.FilterType.FAVOURITE)) {
                    filterSelected = true;
                    break;
                }
            }
        }
        return filterSelected;
    }
    // MARK: UI Methods
    private void setColours() {
        favouriteExerciseCounter.setBackgroundColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
        favouriteExerciseCounter.setTextColor(TPViewUtility.TPColours.black.getColour());
        filterHeader.setBackgroundColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
        filterHeader.setTextColor(TPViewUtility.TPColours.textColorOnLightBackground().getColour());
        clearFavoriteFilterButton.setBackgroundColor(TPViewUtility.TPColours.clearFiltersBackgroundColour().getColour());
        includedFilterLayout.setBackgroundColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
        // Both button backgrounds are cast to GradientDrawable, so they must be shape drawables.
        // filterHeader must already be set by setUpFavouriteFilterLayout.
        GradientDrawable drawable = (GradientDrawable)requestWorkoutButton.getBackground();
        drawable.setColor(TPViewUtility.TPColours.requestMainColour().getColour());
        GradientDrawable applyButton = (GradientDrawable)filterApplyButton.getBackground();
        applyButton.setColor(TPViewUtility.TPColours.requestMainColour().getColour());
        filterApplyButton.setTextColor(TPViewUtility.TPColours.textColorOnDarkBackground().getColour());
    }

    private void refreshFilters() {
        // With a filter selected, the count string plus the selected-filter string is rendered as
        // HTML. Otherwise only the plain count is shown.
        String filterString = ExerGuideController.shared().generateSelectedFilters(TPEnums.FilterType.FAVOURITE);
        int exerciseCount = favoriteAdapter.getFavouriteExercisesListSize();
        boolean isFilterSelected = isFavouriteFilterSelected();
        if (isFilterSelected) {
            String countText = getResources().getString(R.string.ExerciseCountNumberDisplay, exerciseCount) + filterString;
            favouriteExerciseCounter.setText(Html.fromHtml(countText));
        } else {
            String countText = getResources().getString(R.string.ExerciseCountNumberDisplay, exerciseCount);
            favouriteExerciseCounter.setText(countText);
        }

        // While filters are selected, option counts are recomputed. Groups with at least one
        // selected option are expanded and the rest collapsed, and getFilterOptionsCount is
        // indexed by group position.
        if (isFavouriteFilterSelected()) {
            favouriteFiltersExpandableAdapter.notifyDataSetChanged();
            favouriteFiltersExpandableAdapter.countFilterOptions();

            for (int i = 0; i < favouriteFiltersExpandableAdapter.getGroupCount(); i++) {
                int groupCount = favouriteFiltersExpandableAdapter.getFilterOptionsCount()[i];
                if (groupCount > 0) {
                    favouriteAnimatedExpandableListView.expandGroup(i);
                } else {
                    favouriteAnimatedExpandableListView.collapseGroup(i);
                }
            }

            favoriteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reports whether the filter panel is currently expanded.
     */
    public boolean isFilterOpened() {
        return expandableFilterLayout.isExpanded();
    }
}
