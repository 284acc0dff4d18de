package us.jalrinor.library.core;

import android.app.Application;
import android.content.ContextWrapper;

import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;

import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The exercise filters, through TrainerPlus as the app calls them, on the bundled database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrainerPlusTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        new Prefs.Builder().setContext(app).setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(app.getPackageName()).setUseDefaultSharedPreference(true).build();
        // New exercises were checked just now, so fetchExercises stays off the network.
        Prefs.putString("lastNewExerciseDate", TPUtility.convertDateToString(new Date()));
        TrainerPlus.shared().setup(app, TPEnums.PartnerCompany.trainerPlus, "");
        TrainerPlus.shared().fetchExercises(false);
    }

    @Test
    public void equipmentFilterNarrowsTheListAndRemovingItRestoresIt() {
        ArrayList<TPExercise> all = new ArrayList<>(TrainerPlus.shared().cacheExercises());
        TPExerciseMap dumbbell = null;
        for (TPExerciseMap option : TrainerPlus.shared().getEquipmentFilterOptions()) {
            if ("Dumbbell".equals(option.getName())) {
                dumbbell = option;
            }
        }
        assertNotNull(dumbbell);

        TrainerPlus.shared().addFilter(dumbbell, TPEnums.FilterOptions.equipment, TPEnums.FilterType.NORMAL);

        assertTrue(TrainerPlus.shared().isFilterSelected(dumbbell, TPEnums.FilterType.NORMAL));
        assertFalse(TrainerPlus.shared().isFilterSelected(dumbbell, TPEnums.FilterType.FAVOURITE));
        assertEquals(1, TrainerPlus.shared().getTotalFiltersSelected());
        ArrayList<TPExercise> filtered = TrainerPlus.shared().cacheExercises();
        assertFalse(filtered.isEmpty());
        assertTrue(filtered.size() < all.size());
        for (TPExercise exercise : all) {
            assertEquals(exercise.getName(), exercise.getExerciseMaps().contains(dumbbell), filtered.contains(exercise));
        }

        TrainerPlus.shared().removeFilter(dumbbell, TPEnums.FilterOptions.equipment, TPEnums.FilterType.NORMAL);

        assertFalse(TrainerPlus.shared().isFilterSelected(dumbbell, TPEnums.FilterType.NORMAL));
        assertEquals(0, TrainerPlus.shared().getTotalFiltersSelected());
        assertEquals(all, TrainerPlus.shared().cacheExercises());
    }
}
