/*
 * Checks what the launcher shows right after the app starts and how it resumes a stored session.
 * The session tests sign in through the controller first. They then call restartApp, which clears
 * the controller singletons and runs the Application again, so only stored state carries over.
 * Each test then launches MainActivity and waits either on the controller's state or on the intent
 * the launcher starts.
 */
package us.jalrinor.exerguide.View;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.SearchExerciseScreen.SearchExerciseListScreen;
import us.jalrinor.exerguide.View.SettingsScreen.ProfileActivity;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts through its Application (from the manifest) on the launcher, which shows
 * the bundled exercises on the Exercises tab and resumes a stored session.
 */
public class AppStartTest extends AppTestCase {

    @Test
    public void launcherShowsBundledExercisesOnExercisesTab() {
        MainActivity activity = launch(MainActivity.class, null).get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager viewPager = activity.findViewById(R.id.viewPager);
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        // Page 1 of the pager is the Exercises tab, selected at start without any tap.
        assertEquals(1, viewPager.getCurrentItem());
        TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        assertEquals("Exercises", ((TextView) tab.getCustomView().findViewById(R.id.tabLabel)).getText().toString());

        ArrayList<TPExercise> exercises = TrainerPlus.shared().cacheExercises();
        assertFalse(exercises.isEmpty());
        RecyclerView list = null;
        // list stays null if no SearchExerciseListScreen is attached, and the count check below
        // then fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchExerciseListScreen) {
                list = fragment.getView().findViewById(R.id.rec_list_exercises);
            }
        }
        assertEquals(exercises.size(), list.getAdapter().getItemCount());
        TextView firstRow = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.exerciseInfo);
        // Row 0 shows the first cached exercise, so the list keeps the cache's order.
        assertEquals(exercises.get(0).getName(), firstRow.getText().toString());
        assertFalse(ExerGuideController.shared().isLogged());
    }

    @Test
    public void storedSessionIsRestored() throws Exception {
        signIn("casey.client@exerguide.example", "casey-pass-1");
        restartApp();
        // restartApp alone does not sign the user back in; the restore happens when the launcher
        // starts.
        assertFalse(ExerGuideController.shared().isLogged());

        MainActivity activity = launch(MainActivity.class, null).get();
        // The restore finishes asynchronously, so the user is read only after isLogged turns true.
        waitFor(() -> ExerGuideController.shared().isLogged());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("casey.client@exerguide.example", ExerGuideController.shared().getCurrentUser().getEmail());
        // The stored password still checks after the restart (offline sign-in, change password).
        assertTrue(ExerGuideController.shared().verifyPassword("casey-pass-1"));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menuLogOut).isVisible());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menuSignIn).isVisible());

        // The restored session's requests are the user's own, not the guest account's that the
        // tabs fetch with when no session is stored.
        ProfileActivity profile = launch(ProfileActivity.class, null).get();
        ((EditText) profile.findViewById(R.id.firstNameEditText)).setText("Cassie");
        profile.findViewById(R.id.saveButton).performClick();
        waitFor(profile::isFinishing);
        // The saved first name has to land on the signed-in user's record, while the guest
        // account's record keeps its Demo name.
        assertEquals("Cassie", serverUser("casey.client@exerguide.example").get("first_name").getAsString());
        assertEquals("Demo", serverUser("dummy@demo-account.example").get("first_name").getAsString());
    }

    @Test
    public void storedTokenTheServerNoLongerKnowsIsNotRestored() throws Exception {
        String[][] accounts = {{"terry.trainer@exerguide.example", "terry-pass-1"},
                {"casey.client@exerguide.example", "casey-pass-1"}};
        // The trainer and the client are each checked in turn, with their own sign-in, restart and
        // replaced token.
        for (String[] account : accounts) {
            signIn(account[0], account[1]);
            restartApp();
            // The token is replaced after the restart, so only the token differs from a valid
            // stored session.
            Prefs.putString("token", "token-the-server-no-longer-knows");

            ActivityController<MainActivity> main = launch(MainActivity.class, null);
            // The profile check goes out before the tabs' fetch of new exercises, so it is answered
            // by the time that fetch ends.
            finishBackgroundWork();
            assertFalse(account[0], ExerGuideController.shared().isLogged());
            // Stopping this launcher before the next round unregisters its tabs' receivers, as
            // closeScreens does at the end of a test.
            main.pause().stop();
        }
    }

    @Test
    public void storedClientWithTemporaryPasswordGoesToFirstSignIn() throws Exception {
        signIn("tess.temp@exerguide.example", "tess-temp-1");
        restartApp();

        MainActivity activity = launch(MainActivity.class, null).get();
        // For a restored client whose password is still temporary, the launcher itself starts
        // ClientFirstSignInActivity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(ClientFirstSignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
