package us.jalrinor.exerguide.View;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.backend.BackendServer;
import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.DetailExerciseScreen.DetailExerciseScreen;
import us.jalrinor.exerguide.View.SearchExerciseScreen.SearchExerciseListScreen;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.utility.TPEnums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the launcher's Exercises tab: browse the exercises (with the new ones
 * fetched from the server), search and filter them, an exercise's detail and sharing its GIF, the
 * animation preview, and clearing the image cache; then the paths they rest on when there is no
 * network or the server has no image for an exercise.
 */
public class ExerciseJobsTest extends AppTestCase {

    /**
     * The 10 bundled exercises the app lists (Bird Dog is left out of it) and the 3 new ones.
     */
    private static final int EXERCISE_COUNT = 13;

    private ActivityController<MainActivity> main;

    // ---- Browse, with the new exercises and tags fetched from the server ----

    @Test
    public void browseListsBundledAndNewExercisesWithFetchProgress() {
        View tab = openExercisesTab();
        RecyclerView list = tab.findViewById(R.id.rec_list_exercises);

        ArrayList<TPExercise> exercises = TrainerPlus.shared().cacheExercises();
        assertEquals(EXERCISE_COUNT, exercises.size());
        assertEquals(EXERCISE_COUNT, shownNames(list).size());
        assertEquals("Band Pull-Apart", shownNames(list).get(EXERCISE_COUNT - 1));
        assertEquals(EXERCISE_COUNT + " exercises", counter(tab));
        // The bar went through the three new exercises and was hidden at the end.
        ProgressBar progress = tab.findViewById(R.id.fetchNewExerciseProgressBar);
        assertEquals(3, progress.getMax());
        assertEquals(2, progress.getProgress());
        assertEquals(View.GONE, tab.findViewById(R.id.fetchNewExerciseProgressBarLayout).getVisibility());
        // The new equipment tag reached the filter panel, and the rows' stills were downloaded.
        assertTrue(names(section(TPEnums.FilterOptions.equipment).getFilters()).contains("Resistance Band"));
        waitFor(() -> hasJpeg(exercises.get(0)));
    }

    // ---- Search field, Free, filter panel, filter detail, pills, clear ----

    @Test
    public void searchAndFilterNarrowTheList() {
        View tab = openExercisesTab();
        RecyclerView list = tab.findViewById(R.id.rec_list_exercises);
        clickMenu(R.id.searchButton);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.filterHeading).getVisibility());

        // The search field suggests the movement "Squat"; picking it filters the list.
        AutoCompleteTextView search = tab.findViewById(R.id.filterSearch);
        search.requestFocus();
        search.setText("Squ");
        assertEquals(View.VISIBLE, tab.findViewById(R.id.clearSearchButton).getVisibility());
        waitFor(() -> search.getAdapter().getCount() == 1);
        // The suggestions pop up on their own in a focused window; here they are shown by hand.
        search.showDropDown();
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        assertEquals("Squat", ((Pair<TPExerciseMap, ?>) suggestions.getAdapter().getItem(0)).first.getName());
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", search.getText().toString());
        assertEquals(Arrays.asList("Bodyweight Squat", "Barbell Back Squat", "Goblet Squat"), shownNames(list));
        assertEquals("3 exercises with Squat", counter(tab));

        // Free keeps the free exercises alone, and a second tap lets them all back.
        tab.findViewById(R.id.filterFreeButton).performClick();
        assertEquals(Arrays.asList("Bodyweight Squat"), shownNames(list));
        assertEquals("1 exercises with Squat and Free", counter(tab));
        tab.findViewById(R.id.filterFreeButton).performClick();
        assertEquals(3, shownNames(list).size());

        // The Equipment section opens its detail screen, where Bodyweight is picked.
        ExpandableListView sections = tab.findViewById(R.id.filter_exercisemap);
        sections.performItemClick(null, 2, 2);
        Intent detail = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        ActivityController<FilterDetailActivity> filterDetail =
                Robolectric.buildActivity(FilterDetailActivity.class, detail).setup();
        assertEquals("Equipment", ((TextView) filterDetail.get().findViewById(R.id.toolbar_text)).getText().toString());
        button(filterDetail.get().findViewById(R.id.filterLinearLayout), "Bodyweight").performClick();
        filterDetail.get().onBackPressed();
        filterDetail.pause().stop().destroy();
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Bodyweight Squat"), shownNames(list));
        assertEquals("1 exercises with Bodyweight and Squat", counter(tab));

        // The panel shows a pill for each chosen filter; tapping the Squat pill drops that filter.
        layOut(sections);
        assertEquals(Arrays.asList("Bodyweight", "Squat"), pills(sections));
        pill(sections, "Squat").performClick();
        assertEquals(6, shownNames(list).size());
        assertEquals("6 exercises with Bodyweight", counter(tab));

        // Clear filters shows every exercise again and closes the panel.
        tab.findViewById(R.id.clearFilterButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EXERCISE_COUNT, shownNames(list).size());
        assertEquals(EXERCISE_COUNT + " exercises", counter(tab));
        assertEquals(View.GONE, tab.findViewById(R.id.filterHeading).getVisibility());
    }

    // ---- Detail, and sharing the exercise's GIF ----

    @Test
    public void detailShowsTheTappedExerciseAndSharesItsGif() throws Exception {
        signInPremiumClient();
        View tab = openExercisesTab();
        RecyclerView list = tab.findViewById(R.id.rec_list_exercises);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        row.findViewById(R.id.exercise_fragment_cell_root_view).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DetailExerciseScreen.class.getName(), next.getComponent().getClassName());

        DetailExerciseScreen detail = Robolectric.buildActivity(DetailExerciseScreen.class, next).setup().get();
        ExpandableListView groups = detail.findViewById(R.id.detailExerciseExpandableListView);
        layOut(groups);
        TextView name = groups.getChildAt(0).findViewById(R.id.exerciseNameTextView);
        assertEquals("Push-Up", name.getText().toString());
        // A tap on "Setup" shows its text.
        groups.performItemClick(groups.getChildAt(1), 1, 1);
        layOut(groups);
        assertEquals("Start in a high plank with your hands under your shoulders.",
                ((TextView) groups.getChildAt(2).findViewById(R.id.listHeaderInfo)).getText().toString());

        // The card fetches the GIF; share asks for storage, then hands a copy of it to the chooser.
        TPExercise exercise = TrainerPlus.shared().getSelectedExercise();
        waitFor(() -> hasGif(exercise));
        detail.onOptionsItemSelected(shadowOf(detail).getOptionsMenu().findItem(R.id.menu_share));
        assertNotNull(shadowOf(detail).getLastRequestedPermission());
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.onRequestPermissionsResult(shadowOf(detail).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Push-Up"));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("us.jalrinor.exerguide.provider", stream.getAuthority());
        File shared = new File(detail.getCacheDir(), "Push-Up.gif");
        assertArrayEquals(Files.readAllBytes(TrainerPlus.shared().getFileGifForExercise(exercise).toPath()),
                Files.readAllBytes(shared.toPath()));
    }

    // ---- Long-press an image to preview the animation ----

    @Test
    public void longPressOnImagePreviewsTheAnimation() {
        signInPremiumClient();
        View tab = openExercisesTab();
        TPExercise exercise = TrainerPlus.shared().cacheExercises().get(0);

        Dialog preview = longPressImage(tab, 0);
        assertTrue(preview instanceof ExerciseImageDialog);
        assertTrue(preview.isShowing());
        // It shows the loading state until the GIF is downloaded, then the GIF.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.progressBar).getVisibility());
        waitFor(() -> hasGif(exercise) && preview.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.loadingImageView).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.exerciseImageView).getVisibility());
    }

    // ---- Clear the image cache; the offline content flag ----

    @Test
    public void clearCacheDownloadsImagesAgainAndOfflineFlagIsKept() throws Exception {
        View tab = openExercisesTab();
        TPExercise exercise = TrainerPlus.shared().cacheExercises().get(0);
        waitFor(() -> hasJpeg(exercise));
        ExerGuideController.shared().setOfflineContent(true);

        ExerGuideController.shared().clearCache();
        assertFalse(hasJpeg(exercise));
        // The list refreshes, and its rows download their stills again.
        waitFor(() -> hasJpeg(exercise));

        restartApp();
        assertTrue(ExerGuideController.shared().isOfflineContent(RuntimeEnvironment.getApplication()));
    }

    // ---- Error paths: no network, an image the server does not have ----

    @Test
    public void previewWithoutNetworkShowsNoInternetInfo() {
        signInPremiumClient();
        View tab = openExercisesTab();
        TPExercise exercise = TrainerPlus.shared().cacheExercises().get(0);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Dialog preview = longPressImage(tab, 0);
        TextView info = preview.findViewById(R.id.noInternetInfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noInternetInfo), info.getText().toString());
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.exerciseImageView).getVisibility());
        finishBackgroundWork();
        assertFalse(hasGif(exercise));
    }

    @Test
    public void imagesMissingOnServerShowThePlaceholder() {
        JsonArray library = BackendServer.data().getAsJsonArray("library_exercises");
        JsonPrimitive first = new JsonPrimitive(1);
        synchronized (BackendServer.class) {
            library.remove(first);
        }
        try {
            signInPremiumClient();
            View tab = openExercisesTab();
            TPExercise exercise = TrainerPlus.shared().cacheExercises().get(0);
            assertEquals("1", exercise.getImageName());
            // The row's still is recorded as missing, so that the row shows the no-image placeholder.
            waitFor(() -> ExerGuideController.shared().getImageFailedExerciseList().contains(exercise));
            assertFalse(hasJpeg(exercise));

            Dialog preview = longPressImage(tab, 0);
            waitFor(() -> preview.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
            assertTrue(ExerGuideController.shared().getNoGifImageExerciseList().contains(exercise));
            assertFalse(hasGif(exercise));
            preview.dismiss();
            // The next preview shows the placeholder at once.
            Dialog again = longPressImage(tab, 0);
            assertEquals(View.INVISIBLE, again.findViewById(R.id.progressBar).getVisibility());
            assertEquals(View.INVISIBLE, again.findViewById(R.id.loadingImageView).getVisibility());
        } finally {
            synchronized (BackendServer.class) {
                library.add(first);
            }
        }
    }

    // ---- Helpers ----

    /**
     * Starts the launcher past its welcome pages, on the Exercises tab, and lets the fetch of new
     * exercises finish (the rows' stills download on their own threads).
     */
    private View openExercisesTab() {
        ExerGuideController.shared().completeWelcomeScreen();
        main = launch(MainActivity.class, null);
        finishBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchExerciseListScreen) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no Exercises tab");
    }

    /**
     * Signs in the client, whom the server lists as premium for this sign-in only: the paid path,
     * reached by the tests alone.
     */
    private static void signInPremiumClient() {
        setPremium("casey.client@exerguide.example", true);
        try {
            signIn("casey.client@exerguide.example", "casey-pass-1");
        } finally {
            setPremium("casey.client@exerguide.example", false);
        }
        assertTrue(ExerGuideController.shared().isPremiumUser());
    }

    private void clickMenu(int id) {
        shadowOf(main.get()).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog longPressImage(View tab, int row) {
        RecyclerView list = tab.findViewById(R.id.rec_list_exercises);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.exerciseImageView).performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    private static boolean hasJpeg(TPExercise exercise) {
        return TrainerPlus.shared().getFileJpegForExercise(exercise).exists();
    }

    private static boolean hasGif(TPExercise exercise) {
        return TrainerPlus.shared().getFileGifForExercise(exercise).exists();
    }

    private static String counter(View tab) {
        return ((TextView) tab.findViewById(R.id.exerciseCount)).getText().toString();
    }

    /**
     * The names on the list's rows.
     */
    private static ArrayList<String> shownNames(RecyclerView list) {
        layOut(list);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.exerciseInfo)).getText().toString());
        }
        return names;
    }

    private static ArrayList<String> names(ArrayList<TPExerciseMap> maps) {
        ArrayList<String> names = new ArrayList<>();
        for (TPExerciseMap map : maps) {
            names.add(map.getName());
        }
        return names;
    }

    private static FilterSection section(TPEnums.FilterOptions category) {
        for (FilterSection section : ExerGuideController.shared().getMapFilterOptions()) {
            if (section.getCategory() == category) {
                return section;
            }
        }
        throw new AssertionError("no section " + category);
    }

    private static Button button(ViewGroup rows, String text) {
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int b = 0; b < row.getChildCount(); b++) {
                if (((Button) row.getChildAt(b)).getText().toString().equals(text)) {
                    return (Button) row.getChildAt(b);
                }
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static ArrayList<String> pills(ExpandableListView sections) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < sections.getChildCount(); i++) {
            ViewGroup tags = sections.getChildAt(i).findViewById(R.id.tags);
            for (int k = 0; tags != null && k < tags.getChildCount(); k++) {
                names.add(((FilterPill) tags.getChildAt(k)).filterPillName.getText().toString());
            }
        }
        return names;
    }

    private static View pill(ExpandableListView sections, String name) {
        for (int i = 0; i < sections.getChildCount(); i++) {
            ViewGroup tags = sections.getChildAt(i).findViewById(R.id.tags);
            for (int k = 0; tags != null && k < tags.getChildCount(); k++) {
                FilterPill pill = (FilterPill) tags.getChildAt(k);
                if (pill.filterPillName.getText().toString().equals(name)) {
                    return pill.filterPillLayout;
                }
            }
        }
        throw new AssertionError("no pill " + name);
    }

    /**
     * Lays the list out at a fixed size, so that all its rows are there to read (a closed panel,
     * or a short screen, leaves them unmeasured).
     */
    private static void layOut(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 3000);
    }
}
