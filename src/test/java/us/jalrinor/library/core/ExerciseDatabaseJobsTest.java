/*
 * Checks what TrainerPlus returns from its database when no server is reached: exercise lists,
 * filter options and narrowing, favourites, the request list and workout filter tags. setUp runs
 * in a fixed order before each test: it marks the network down, builds Prefs, stores today's date
 * as the last new-exercise check, then calls setup and fetchExercises(false) on the shared
 * instance. Each test then compares the library's answers with fixed names, ids and counts.
 * Several tests reload with fetchExercises(false) to check that a change was persisted and not
 * only held in memory. Three helpers reduce lists to their names so that whole ordered lists can
 * be compared.
 */
package us.jalrinor.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.model.TPWorkoutTag;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;

/**
 * The library jobs that run on the bundled database (src/main/sql/Exercises.sql) alone, through
 * TrainerPlus after the setup the app's start makes. The device is offline and the new-exercise
 * check counts as just done, so no job reaches for the network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExerciseDatabaseJobsTest {

    /**
     * The instance from TrainerPlus.shared(), fetched again in each setUp; every test call goes
     * through it.
     */
    private TrainerPlus trainerPlus;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports an active Wi-Fi network in the DISCONNECTED state, so a check of the
        // active network finds no connection; the fourth argument only marks the network
        // available.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Prefs has to be built before the putString below can store anything;
        // setUseDefaultSharedPreference(true) makes easyprefs use the app's default preferences
        // file.
        new Prefs.Builder().setContext(app).setMode(ContextWrapper.MODE_PRIVATE).setPrefsName(app.getPackageName())
                .setUseDefaultSharedPreference(true).build();
        // TPExerciseController.LAST_NEW_EXERCISE_FETCH_DATE: checked for new exercises just now.
        Prefs.putString("lastNewExerciseDate", TPUtility.convertDateToString(new Date()));
        // setup comes before fetchExercises(false), and after that call the tests read the list
        // and filters without fetching again.
        trainerPlus = TrainerPlus.shared();
        trainerPlus.setup(app, TPEnums.PartnerCompany.trainerPlus, "test-token");
        trainerPlus.fetchExercises(false);
    }

    @Test
    public void bundledExercisesAreListedInOrderWithTheirMaps() {
        ArrayList<TPExercise> exercises = trainerPlus.cacheExercises();

        // Eleven rows ship; Bird Dog carries keyword 292 and is kept out of the list.
        assertEquals(Arrays.asList("Bodyweight Squat", "Push-Up", "Dumbbell Bent-Over Row", "Barbell Back Squat",
                "Forward Lunge", "Front Plank", "Jumping Jack", "Kettlebell Swing", "Standing Hamstring Stretch",
                "Cable Wood Chop"), names(exercises));
        // The first row, Bodyweight Squat, has server id 1, and its image name is that id as text.
        TPExercise squat = exercises.get(0);
        assertEquals(1, squat.getServerId());
        assertEquals("1", squat.getImageName());
        assertTrue(squat.isFreeAccess());
        // contains() compares with equals, so this newly built map matches only through
        // TPExerciseMap's own equals; index 6 is Jumping Jack, which must carry keyword 185 under
        // the focus category.
        assertTrue(exercises.get(6).getExerciseMaps().contains(new TPExerciseMap(185, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.focus)));
    }

    @Test
    public void filterOptionsComeFromTheDatabaseAndNarrowTheList() {
        // Focus and root-name options are compared by name and in order; equipment and environment
        // options are checked only by count.
        assertEquals(Arrays.asList("Strength", "Cardio", "Flexibility"), mapNames(trainerPlus.getFocusFilterOptions()));
        assertEquals(Arrays.asList("Squat", "Lunge", "Press", "Row", "Plank", "Hinge"), mapNames(trainerPlus.getRootNameFilterOptions()));
        assertEquals(5, trainerPlus.getEquipmentFilterOptions().size());
        assertEquals(3, trainerPlus.getEnvironmentFilterOptions().size());
        ArrayList<TPExerciseMap> free = trainerPlus.getFreeTagFilterOption();
        assertEquals(Arrays.asList("Free"), mapNames(free));

        // With the Free tag set as a miscellaneous filter, the ten rows narrow to the three free
        // ones, which keep their list order.
        trainerPlus.addFilter(free.get(0), TPEnums.FilterOptions.miscellaneous, TPEnums.FilterType.NORMAL);
        assertEquals(Arrays.asList("Bodyweight Squat", "Push-Up", "Jumping Jack"), names(trainerPlus.cacheExercises()));

        // Index 0 of the muscle options is used as quadriceps. The Free filter is still set, so
        // the result shows that the two filters combine: only Bodyweight Squat is both free and
        // tagged with that muscle.
        TPExerciseMap quadriceps = trainerPlus.getMusclesFilterOptions().get(0);
        trainerPlus.addFilter(quadriceps, TPEnums.FilterOptions.muscle, TPEnums.FilterType.NORMAL);
        assertEquals(Arrays.asList("Bodyweight Squat"), names(trainerPlus.cacheExercises()));
        // A filter counts as selected only under the FilterType it was added with.
        assertTrue(trainerPlus.isFilterSelected(quadriceps, TPEnums.FilterType.NORMAL));
        assertFalse(trainerPlus.isFilterSelected(quadriceps, TPEnums.FilterType.FAVOURITE));
        // The two filters counted are Free and quadriceps.
        assertEquals(2, trainerPlus.getTotalFiltersSelected());

        // The removal passes the same option, category and type as the add. Afterwards only Free
        // remains, and the three free rows come back.
        trainerPlus.removeFilter(quadriceps, TPEnums.FilterOptions.muscle, TPEnums.FilterType.NORMAL);
        assertEquals(1, trainerPlus.getTotalFiltersSelected());
        assertEquals(Arrays.asList("Bodyweight Squat", "Push-Up", "Jumping Jack"), names(trainerPlus.cacheExercises()));

        // Clearing the filters restores all ten rows.
        trainerPlus.clearFilters();
        assertEquals(10, trainerPlus.cacheExercises().size());
    }

    @Test
    public void favouritesAreAddedListedAndRemoved() {
        // Indexes 5 and 7 of the unfiltered list are Front Plank and Kettlebell Swing.
        TPExercise plank = trainerPlus.cacheExercises().get(5);
        TPExercise swing = trainerPlus.cacheExercises().get(7);

        trainerPlus.addFavourite(plank);
        trainerPlus.addFavourite(swing);
        // The expected order is both the adding order and the list order.
        assertEquals(Arrays.asList("Front Plank", "Kettlebell Swing"), names(trainerPlus.favouriteExercises()));

        // Reloading reads the favourites back from the database.
        trainerPlus.fetchExercises(false);
        assertEquals(Arrays.asList("Front Plank", "Kettlebell Swing"), names(trainerPlus.favouriteExercises()));

        // The removal is checked only after a reload, so it must have reached the database.
        trainerPlus.removeFavourite(plank);
        trainerPlus.fetchExercises(false);
        assertEquals(Arrays.asList("Kettlebell Swing"), names(trainerPlus.favouriteExercises()));
    }

    @Test
    public void requestListIsBuiltAndCleared() {
        // Indexes 1 and 4 of the unfiltered list are Push-Up and Forward Lunge.
        TPExercise pushUp = trainerPlus.cacheExercises().get(1);
        TPExercise lunge = trainerPlus.cacheExercises().get(4);

        trainerPlus.addRequestWorkout(pushUp);
        trainerPlus.addRequestWorkout(lunge);
        // The reload before the check shows that the request list is kept across fetchExercises.
        trainerPlus.fetchExercises(false);
        assertEquals(Arrays.asList("Push-Up", "Forward Lunge"), names(trainerPlus.requestWorkoutExercises()));

        trainerPlus.removeRequestWorkout(pushUp);
        trainerPlus.removeRequestWorkout(lunge);
        // Emptiness is checked both right away and after a reload, so the removals must be
        // persisted and not only made in memory.
        assertTrue(trainerPlus.requestWorkoutExercises().isEmpty());
        trainerPlus.fetchExercises(false);
        assertTrue(trainerPlus.requestWorkoutExercises().isEmpty());
    }

    @Test
    public void workoutFilterSectionsComeFromTheLibraryTags() {
        // Each workout filter getter returns a Pair of tags in first and a string in second; only
        // the fitness section's string is checked, for being non-empty.
        Pair<ArrayList<TPWorkoutTag>, String> fitness = trainerPlus.getFitnessLevelFilters();
        assertEquals(Arrays.asList("Beginner", "Intermediate", "Advanced"), tagNames(fitness.first));
        assertFalse(fitness.second.isEmpty());
        // The equipment section leaves out the facility tags 17 and 18.
        assertEquals(Arrays.asList("Bodyweight", "Gym"), tagNames(trainerPlus.getWorkoutEquipmentFilters().first));
        assertEquals(Arrays.asList("15", "30", "45"), tagNames(trainerPlus.getWorkoutTimeFilters().first));
        assertEquals(Arrays.asList("Strength", "Cardio", "Mobility"), tagNames(trainerPlus.getWorkoutTypeFilters().first));
        // Exactly one tag marks free workouts, and its id is 48.
        ArrayList<TPWorkoutTag> free = trainerPlus.getFreeWorkoutFilters().first;
        assertEquals(1, free.size());
        assertEquals(48, free.get(0).getTagId());
    }

    /**
     * The names come out in list order, so the assertions compare order as well as content;
     * mapNames and tagNames below do the same for maps and tags.
     */
    private static List<String> names(ArrayList<TPExercise> exercises) {
        List<String> names = new ArrayList<>();
        for (TPExercise exercise : exercises) {
            names.add(exercise.getName());
        }
        return names;
    }

    private static List<String> mapNames(ArrayList<TPExerciseMap> maps) {
        List<String> names = new ArrayList<>();
        for (TPExerciseMap map : maps) {
            names.add(map.getName());
        }
        return names;
    }

    private static List<String> tagNames(ArrayList<TPWorkoutTag> tags) {
        List<String> names = new ArrayList<>();
        for (TPWorkoutTag tag : tags) {
            names.add(tag.getName());
        }
        return names;
    }
}
