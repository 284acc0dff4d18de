/*
 * Robolectric UI tests that start MainActivity on a chosen tab, tap real views, and check both the
 * screens that follow and the JSON the BackendServer class holds. Every test goes through
 * startOnTab, which stores the launcher controller in the main field; followTo and goBack pause
 * and resume that controller around the screens it starts, so they only work after startOnTab has
 * run in the same test. Each action goes through tap and idleFrames, which advance the main looper
 * so posted work finishes before the next assertion. Reads of the server data take the
 * BackendServer class lock, and waitFor polls for results of work done off the main thread.
 */
package us.jalrinor.exerguide.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import stubs.backend.BackendServer;
import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.DetailExerciseScreen.DetailExerciseScreen;
import us.jalrinor.exerguide.View.FavouriteScreen.FavoriteExerciseListScreen;
import us.jalrinor.exerguide.View.Utility.ExerGuideConstants;
import us.jalrinor.exerguide.View.WorkoutScreen.WorkoutDetailActivity;
import us.jalrinor.exerguide.View.WorkoutScreen.WorkoutListScreen;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The premium gate, favourites, the request list and program request, and the
 * workouts list, filters and detail, each run from the launcher with the backend stand-in.
 */
public class FavouriteAndWorkoutJobsTest extends AppTestCase {

    /**
     * Indexes passed to TabLayout.getTabAt in selectTab, so they must follow the order in which
     * the launcher's tab layout holds its tabs.
     */
    private static final int FAVORITES_TAB = 0;
    private static final int EXERCISES_TAB = 1;
    private static final int WORKOUTS_TAB = 2;

    /**
     * The launcher, paused while a screen it started is in front.
     */
    private ActivityController<MainActivity> main;

    // ---- Premium gate ----

    @Test
    public void lockedExerciseShowsPremiumGateThatRequestsByMailOrSignsIn() {
        // With no account signed in, tapping this row must show the premium dialog instead of
        // starting the detail screen, which the null next-started activity confirms.
        MainActivity activity = startOnTab(EXERCISES_TAB);
        tap(exerciseRow(activity, "Dumbbell Bent-Over Row").findViewById(R.id.exercise_fragment_cell_root_view));
        Dialog premium = ShadowDialog.getLatestDialog();
        assertTrue(premium instanceof PremiumDialog && premium.isShowing());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        tap(premium.findViewById(R.id.buttonRequest));
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the
        // mailto data and recipient are read from the inner intent; the recipient must equal the
        // company email the library core holds.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals(TrainerPlus.shared().company().email(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertFalse(premium.isShowing());

        // The request tap closed the first dialog, so a second row tap is needed to get a fresh
        // dialog from getLatestDialog for the sign-in path.
        tap(exerciseRow(activity, "Dumbbell Bent-Over Row").findViewById(R.id.exercise_fragment_cell_root_view));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.buttonSignIn));
        assertEquals(SignInScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumRequestWithoutMailAppSaysSo() {
        MainActivity activity = startOnTab(EXERCISES_TAB);
        tap(exerciseRow(activity, "Dumbbell Bent-Over Row").findViewById(R.id.exercise_fragment_cell_root_view));
        Dialog premium = ShadowDialog.getLatestDialog();
        // No app on this device takes a mailto: intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // With checkActivities on, startActivity throws ActivityNotFoundException for an intent
        // nothing resolves, so the tap must end in a message dialog showing kNO_MAIL_SERVICE_MSG
        // instead of a started activity.
        tap(premium.findViewById(R.id.buttonRequest));

        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(ExerGuideConstants.kNO_MAIL_SERVICE_MSG, text(error.findViewById(R.id.simpleTextDialogMessage)));
    }

    // ---- Favourites ----

    @Test
    public void favouritesAreAddedSyncedListedOpenedAndRemoved() {
        // The premium flag is set back in the finally block even when an assertion fails, so this
        // account's state does not carry into other tests in the same process.
        setPremium("lee.lead@exerguide.example", true);
        try {
            signIn("lee.lead@exerguide.example", "lee-pass-1");
            MainActivity activity = startOnTab(EXERCISES_TAB);
            tap(exerciseRow(activity, "Bodyweight Squat").findViewById(R.id.favouriteButton));
            tap(exerciseRow(activity, "Push-Up").findViewById(R.id.favouriteButton));

            // They are posted to the server under the device id once their timer runs out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            // Posting happens off the main thread, so the test polls; ids 1 and 2 must both appear
            // in the array stored under the device key.
            waitFor(() -> {
                synchronized (BackendServer.class) {
                    JsonArray stored = BackendServer.data().getAsJsonObject("favorites").getAsJsonArray("test-device");
                    return stored != null && stored.contains(new JsonPrimitive(1)) && stored.contains(new JsonPrimitive(2));
                }
            });

            selectTab(activity, FAVORITES_TAB);
            RecyclerView favourites = activity.findViewById(R.id.favoriteExerciseRecyclerView);
            // The two favourites and the request row.
            assertEquals(3, favourites.getAdapter().getItemCount());
            // findViewHolderForAdapterPosition gives null for a row that is not laid out; row 0 is
            // on screen after selectTab's idle.
            View first = favourites.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("Bodyweight Squat", text(first.findViewById(R.id.exerciseNameLabel)));

            // A tap opens the tapped favourite, though the last one bound is Push-Up.
            tap(first);
            // The detail screen was started by the launcher, so followTo pauses main before
            // building it.
            ActivityController<DetailExerciseScreen> detail = followTo(activity, DetailExerciseScreen.class);
            assertEquals("Bodyweight Squat", text(detail.get().findViewById(R.id.exerciseNameTextView)));

            // Toggling the favourite off on the detail screen and going back leaves two rows:
            // Push-Up, now first, and the request row.
            tap(detail.get().findViewById(R.id.favoriteButton));
            goBack(detail);
            assertEquals(2, favourites.getAdapter().getItemCount());
            assertEquals("Push-Up", text(favourites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.exerciseNameLabel)));
        } finally {
            setPremium("lee.lead@exerguide.example", false);
        }
    }

    @Test
    public void favouriteFilterNarrowsTheListAndClearRestoresIt() {
        // No sign-in here, yet both taps still reach the favourites tab: 2 favourites plus the
        // request row gives 3.
        MainActivity activity = startOnTab(EXERCISES_TAB);
        tap(exerciseRow(activity, "Bodyweight Squat").findViewById(R.id.favouriteButton));
        tap(exerciseRow(activity, "Push-Up").findViewById(R.id.favouriteButton));
        selectTab(activity, FAVORITES_TAB);
        RecyclerView favourites = activity.findViewById(R.id.favoriteExerciseRecyclerView);
        assertEquals(3, favourites.getAdapter().getItemCount());

        // The search item opens the filter panel inside the favourites fragment; tab() finds it
        // there because the exercises panel uses the same ids.
        shadowOf(activity).clickMenuItem(R.id.searchButton);
        idleFrames();
        ExpandableListView groups = tab(activity, FavoriteExerciseListScreen.class).findViewById(R.id.filter_exercisemap);
        // Squat is picked under Movement on the detail screen; the list count is only checked
        // after Apply is tapped back on the panel.
        ActivityController<FilterDetailActivity> filterDetail = openGroup(activity, groups, "Movement", FilterDetailActivity.class);
        tap(button(filterDetail.get().findViewById(R.id.filterLinearLayout), "Squat"));
        goBack(filterDetail);
        tap(tab(activity, FavoriteExerciseListScreen.class).findViewById(R.id.filterApplyButton));

        // Two rows remain, Bodyweight Squat first, so Push-Up is the one filtered out.
        assertEquals(2, favourites.getAdapter().getItemCount());
        assertEquals("Bodyweight Squat", text(favourites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.exerciseNameLabel)));

        // The clear button is found on the activity view, and afterwards all three rows are back.
        tap(activity.findViewById(R.id.clearFavoriteFilterButton));
        assertEquals(3, favourites.getAdapter().getItemCount());
    }

    // ---- Request list and program request ----

    @Test
    public void requestListIsSentAsProgramRequest() {
        // The request button adds this exercise to the core's request list; the later check
        // expects "[1]", the id Bodyweight Squat is stored under in the favourites test.
        MainActivity activity = startOnTab(EXERCISES_TAB);
        tap(exerciseRow(activity, "Bodyweight Squat").findViewById(R.id.requestButton));
        selectTab(activity, FAVORITES_TAB);
        // Requests already stored by earlier tests are counted first, so the new one is expected
        // at index sent and the total at sent + 1.
        int sent;
        synchronized (BackendServer.class) {
            sent = BackendServer.data().getAsJsonArray("requests").size();
        }

        tap(activity.findViewById(R.id.requestWorkoutButton));
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.requestDialogNameField)).setText("Gina Guest");
        ((EditText) form.findViewById(R.id.requestDialogEmailField)).setText("gina.guest@exerguide.example");
        ((EditText) form.findViewById(R.id.requestDialogTrainerEmailField)).setText("indy.trainer@exerguide.example");
        tap(form.findViewById(R.id.requestDialogSubmit));

        // Submission counts as done once the form is closed and the core's request list is empty;
        // only then is the server array read.
        waitFor(() -> !form.isShowing() && TrainerPlus.shared().requestWorkoutExercises().isEmpty());
        idleFrames();
        synchronized (BackendServer.class) {
            JsonArray requests = BackendServer.data().getAsJsonArray("requests");
            assertEquals(sent + 1, requests.size());
            JsonObject request = requests.get(sent).getAsJsonObject();
            // The typed name "Gina Guest" is stored as first_name "Gina", the same first word the
            // thank-you message uses.
            assertEquals("Gina", request.get("first_name").getAsString());
            assertEquals("indy.trainer@exerguide.example", request.get("trainer_email").getAsString());
            assertEquals("[1]", request.get("requests").toString());
        }
        assertEquals("Thank you Gina, your request has been sent.", text(ShadowDialog.getLatestDialog().findViewById(R.id.simpleTextDialogMessage)));
    }

    @Test
    public void emptyOrOfflineRequestIsRefused() {
        // All three fields are set to empty before checking, so the check does not depend on what
        // the form starts with.
        signIn("casey.client@exerguide.example", "casey-pass-1");
        MainActivity activity = startOnTab(FAVORITES_TAB);
        tap(activity.findViewById(R.id.requestWorkoutButton));
        Dialog form = ShadowDialog.getLatestDialog();
        EditText trainerEmail = form.findViewById(R.id.requestDialogTrainerEmailField);
        ((EditText) form.findViewById(R.id.requestDialogNameField)).setText("");
        ((EditText) form.findViewById(R.id.requestDialogEmailField)).setText("");
        trainerEmail.setText("");

        // With the trainer email empty, submit is disabled and the trainer field carries the
        // prompt as its error text.
        assertFalse(form.findViewById(R.id.requestDialogSubmit).isEnabled());
        assertEquals("Please put in your trainer's email to send them this request", trainerEmail.getError().toString());

        // Offline, the filled form stays open to be sent again, and the loading screen goes.
        ((EditText) form.findViewById(R.id.requestDialogNameField)).setText("Casey Client");
        ((EditText) form.findViewById(R.id.requestDialogEmailField)).setText("casey.client@exerguide.example");
        trainerEmail.setText("terry.trainer@exerguide.example");
        // A null active network makes ConnectivityManager report no connection, so the submit tap
        // sees the device as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(form.findViewById(R.id.requestDialogSubmit));
        assertTrue(form.isShowing());
        // getLatestDialog still returns a dialog after it is dismissed, which lets the test check
        // that the LoadingScreen shown for the attempt is no longer showing.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingScreen);
        assertFalse(loading.isShowing());
    }

    // ---- Workouts list ----

    @Test
    public void workoutsAreListedFromTheServerThenFromTheCache() throws Exception {
        // The first start fetches from the server; workoutList waits until all three workouts are
        // in the adapter.
        MainActivity activity = startOnTab(WORKOUTS_TAB);
        RecyclerView list = workoutList(activity);
        assertEquals("Full Body Starter", text(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.workoutName)));

        // The next start shows them without the network, and the filter button with them.
        main.pause().stop().destroy();
        restartApp();
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity again = startOnTab(WORKOUTS_TAB);
        workoutList(again);
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.searchButton).isVisible());
    }

    // ---- Workout filters ----

    @Test
    public void workoutFiltersNarrowTheListAndClearRestoresIt() {
        MainActivity activity = startOnTab(WORKOUTS_TAB);
        RecyclerView list = workoutList(activity);
        View workouts = tab(activity, WorkoutListScreen.class);

        // Typing "Beginner" narrows the suggestions to one; the adapter's filter runs off the main
        // thread, hence the wait before showing the drop-down.
        AutoCompleteTextView search = workouts.findViewById(R.id.workoutFilterSearch);
        search.requestFocus();
        search.setText("Beginner");
        waitFor(() -> search.getAdapter().getCount() == 1);
        search.showDropDown();
        idleFrames();
        // Selecting suggestion 0 and performing completion acts as picking it, which narrows the
        // workouts from 3 to 1.
        search.setListSelection(0);
        search.performCompletion();
        idleFrames();
        assertEquals(1, list.getAdapter().getItemCount());

        // Opening the panel and tapping the pill layout returns the list to all three workouts.
        shadowOf(activity).clickMenuItem(R.id.searchButton);
        idleFrames();
        tap(workouts.findViewById(R.id.filterPillLayout));
        assertEquals(3, list.getAdapter().getItemCount());

        // The free button keeps two of the three workouts.
        tap(workouts.findViewById(R.id.workoutFilterFreeButton));
        assertEquals(2, list.getAdapter().getItemCount());

        ExpandableListView groups = workouts.findViewById(R.id.filter_exercisemap);
        // The Intermediate tag is found by its text on each row of the detail list; a row that is
        // not laid out would give a null view holder here.
        ActivityController<WorkoutFilterDetailActivity> filterDetail = openGroup(activity, groups, "Fitness Level", WorkoutFilterDetailActivity.class);
        RecyclerView tags = filterDetail.get().findViewById(R.id.workoutFilterDetailRecyclerView);
        for (int i = 0; i < tags.getAdapter().getItemCount(); i++) {
            Button tag = tags.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.filterDetailButton);
            if (text(tag).equals("Intermediate")) {
                tap(tag);
            }
        }
        goBack(filterDetail);
        // Free plus Intermediate leaves one workout, applied on returning from the detail screen
        // with no Apply tap.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Home Cardio Blast", text(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.workoutName)));

        // Clearing drops both the free button and the Intermediate tag, giving back all three
        // workouts.
        tap(workouts.findViewById(R.id.workoutClearFilterButton));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    // ---- Workout detail ----

    @Test
    public void workoutDetailShowsExercisesSetsAndNotesAndOpensAnExercise() {
        MainActivity activity = startOnTab(WORKOUTS_TAB);
        // Row 0 is Full Body Starter, the first workout from the server.
        tap(workoutList(activity).findViewHolderForAdapterPosition(0).itemView);
        ActivityController<WorkoutDetailActivity> detail = followTo(activity, WorkoutDetailActivity.class);

        assertEquals("Full Body Starter", text(detail.get().findViewById(R.id.toolbar_text)));
        assertEquals("Move steadily and rest as listed.", text(detail.get().findViewById(R.id.workoutTrainerNotesHeader)));
        RecyclerView rows = detail.get().findViewById(R.id.rec_list_workoutExercises);
        // Three exercise rows; the first row's first set shows 12 reps, and the third row's second
        // set shows a timed set as 00:30 in the same reps view.
        assertEquals(3, rows.getAdapter().getItemCount());
        View squat = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Squat", text(squat.findViewById(R.id.exerciseTitle)));
        assertEquals("12", text(squat.findViewById(R.id.setLayout1).findViewById(R.id.reps)));
        View plank = rows.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("00:30", text(plank.findViewById(R.id.setLayout2).findViewById(R.id.reps)));

        // The row's title is Squat, while the exercise screen shows the full name Bodyweight
        // Squat; followTo does not pause main here, since the workout detail started this screen.
        tap(squat.findViewById(R.id.exerciseRowLayout));
        ActivityController<DetailExerciseScreen> exercise = followTo(detail.get(), DetailExerciseScreen.class);
        assertEquals("Bodyweight Squat", text(exercise.get().findViewById(R.id.exerciseNameTextView)));

        // Paused under the exercise screen and back in front, the detail answers a downloaded
        // image once.
        detail.pause().resume();
        // A one-element array lets the anonymous observer count calls, since a captured local must
        // be effectively final.
        int[] changed = new int[1];
        rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changed[0]++;
            }
        });
        // The broadcast carries the first exercise of the selected workout; expecting exactly one
        // range change means a receiver registered again on resume would show up as 2.
        Intent image = new Intent("newFetchedImage").putExtra("exercise", ExerGuideController.shared().getSelectedWorkout().getExercises().get(0));
        LocalBroadcastManager.getInstance(detail.get()).sendBroadcast(image);
        idleFrames();
        assertEquals(1, changed[0]);
    }

    @Test
    public void workoutDetailWithNoWorkoutSaysSoAndCloses() {
        // As when the system brings the screen back in a new process: no workout is selected.
        ExerGuideController.shared().skipOnboarding();
        // Launching with a null intent and no selected workout; the idle lets the screen post its
        // error dialog.
        ActivityController<WorkoutDetailActivity> detail = launch(WorkoutDetailActivity.class, null);
        idleFrames();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Error", text(error.findViewById(R.id.simpleTextDialogTitle)));
        // Confirming the error dialog must finish the activity.
        tap(error.findViewById(R.id.simpleTextDialogOkButton));
        assertTrue(detail.get().isFinishing());
    }

    // ---- Helpers ----

    /**
     * Starts the launcher past the welcome pages and the tips, and taps the tab.
     */
    private MainActivity startOnTab(int tab) {
        // Both steps are marked done in the shared controller before launch, so the launcher opens
        // straight on its tabs.
        ExerGuideController.shared().completeWelcomeScreen();
        ExerGuideController.shared().skipOnboarding();
        // windowFocusChanged(true) gives the activity window focus as on a device, and the idle
        // lets the first layout run so the tab layout exists for selectTab.
        main = launch(MainActivity.class, null).windowFocusChanged(true);
        idleFrames();
        selectTab(main.get(), tab);
        return main.get();
    }

    private static void selectTab(MainActivity activity, int tab) {
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        // getTabAt returns null for an index past the tab count, which would end the test with a
        // NullPointerException here.
        tabLayout.getTabAt(tab).select();
        idleFrames();
    }

    /**
     * Taps the view and lets the screen answer.
     */
    private static void tap(View view) {
        // performClick returns false when the view has no click listener, so a tap that would do
        // nothing fails the test instead of passing.
        assertTrue(view.performClick());
        idleFrames();
    }

    /**
     * Lets the screen draw a few frames, as it does before the user's next tap.
     */
    private static void idleFrames() {
        // Runs tasks due within the next 100 ms of looper time; longer delays, like the favourites
        // post timer, need their own idleFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(View view) {
        // Button is a TextView subclass, so this works for buttons too; any other view type throws
        // ClassCastException.
        return ((TextView) view).getText().toString();
    }

    /**
     * The view of the tab's fragment: the tabs use the same ids for their filter panels.
     */
    private static View tab(MainActivity activity, Class<? extends Fragment> type) {
        // Returns the view of the first fragment of that type; getView is null for a fragment
        // whose view is not yet created.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + type);
    }

    /**
     * The Exercises tab's row of the named exercise, scrolled into view.
     */
    private static View exerciseRow(MainActivity activity, String name) {
        // The row position is the name's index in the cached exercise list, so the adapter must
        // show that list unfiltered in the same order; a missing name leaves -1, and for repeated
        // names the last match wins.
        RecyclerView list = activity.findViewById(R.id.rec_list_exercises);
        ArrayList<TPExercise> exercises = TrainerPlus.shared().cacheExercises();
        int position = -1;
        for (int i = 0; i < exercises.size(); i++) {
            if (exercises.get(i).getName().equals(name)) {
                position = i;
            }
        }
        // Scrolling and idling first binds the holder, so the lookup below does not return null
        // for an off-screen row.
        list.scrollToPosition(position);
        idleFrames();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The Workouts tab's list, once the server's three workouts are in it.
     */
    private static RecyclerView workoutList(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.workoutRecyclerView);
        // Three is the number of workouts the server returns; the list is not handed back until
        // all are bound.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        idleFrames();
        return list;
    }

    /**
     * The button with the text among the rows of a filter detail screen.
     */
    private static View button(LinearLayout rows, String label) {
        // Each child of the layout must be a LinearLayout row of text views, or the casts throw.
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (text(row.getChildAt(j)).equals(label)) {
                    return row.getChildAt(j);
                }
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Taps the header of the filter panel's group with the title, and follows to the screen it
     * opens.
     */
    private <T extends Activity> ActivityController<T> openGroup(MainActivity activity, ExpandableListView groups, String title, Class<T> type) {
        for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
            if (groups.getExpandableListAdapter().getGroup(i).toString().equals(title)) {
                // Group index becomes a flat list position that counts expanded children above it;
                // subtracting the first visible position gives the on-screen child, e.g. group 2
                // below an expanded group 0 with 3 children is flat 5, and with first visible 1
                // the click goes to child 4.
                long position = ExpandableListView.getPackedPositionForGroup(i);
                int flat = groups.getFlatListPosition(position);
                groups.performItemClick(groups.getChildAt(flat - groups.getFirstVisiblePosition()), flat, 0);
                idleFrames();
                return followTo(activity, type);
            }
        }
        throw new AssertionError("no group " + title);
    }

    /**
     * Starts the screen that the given one started, as the system does: the launcher pauses
     * while it is in front.
     */
    private <T extends Activity> ActivityController<T> followTo(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed once; with none started it is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Only the launcher is paused here; a screen started from another screen leaves that
        // screen running, which is why the workout test pauses and resumes its detail itself.
        if (from == main.get()) {
            main.pause();
        }
        // setup drives the new activity through create, start, resume and making it visible.
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        idleFrames();
        return next;
    }

    /**
     * Leaves the screen with back, which brings the launcher to the front again.
     */
    private void goBack(ActivityController<? extends Activity> screen) {
        // Back must finish the screen; it is then taken down fully and main resumed, matching the
        // pause in followTo.
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        main.resume();
        idleFrames();
    }
}
