package us.jalrinor.exerguide.View;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.backend.BackendServer;
import stubs.keystore.AndroidKeyStoreProvider;
import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.SearchExerciseScreen.SearchExerciseListScreen;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the app starts through its Application (from the manifest) on the launcher, which shows
 * the bundled exercises on the Exercises tab and resumes a stored session.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The Application starts before any @Before, and it reads the server setting and opens the
     * keystore, so both are ready before the first test.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        BackendServer.start();
        AndroidKeyStoreProvider.install();
    }

    @Before
    public void setUp() throws Exception {
        // The controller is a process-wide singleton, so each test starts it afresh.
        restartApp();
    }

    /**
     * The start may leave a fetch of new exercises running on AsyncTask's serial executor, waiting
     * for answers on the main looper; it is let finish so that it does not hold up later tests.
     */
    @After
    public void finishBackgroundWork() {
        final boolean[] ran = new boolean[1];
        AsyncTask.execute(() -> ran[0] = true);
        waitFor(() -> ran[0]);
    }

    @Test
    public void launcherShowsBundledExercisesOnExercisesTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager viewPager = activity.findViewById(R.id.viewPager);
        TabLayout tabLayout = activity.findViewById(R.id.tabLayout);
        assertEquals(1, viewPager.getCurrentItem());
        TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        assertEquals("Exercises", ((TextView) tab.getCustomView().findViewById(R.id.tabLabel)).getText().toString());

        ArrayList<TPExercise> exercises = TrainerPlus.shared().cacheExercises();
        assertFalse(exercises.isEmpty());
        RecyclerView list = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchExerciseListScreen) {
                list = fragment.getView().findViewById(R.id.rec_list_exercises);
            }
        }
        assertEquals(exercises.size(), list.getAdapter().getItemCount());
        TextView firstRow = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.exerciseInfo);
        assertEquals(exercises.get(0).getName(), firstRow.getText().toString());
        assertFalse(ExerGuideController.shared().isLogged());
    }

    @Test
    public void storedSessionIsRestored() throws Exception {
        signIn("casey.client@exerguide.example", "casey-pass-1");
        restartApp();
        assertFalse(ExerGuideController.shared().isLogged());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ExerGuideController.shared().isLogged());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("casey.client@exerguide.example", ExerGuideController.shared().getCurrentUser().getEmail());
        // The stored password still checks after the restart (offline sign-in, change password).
        assertTrue(ExerGuideController.shared().verifyPassword("casey-pass-1"));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menuLogOut).isVisible());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menuSignIn).isVisible());
    }

    @Test
    public void storedClientWithTemporaryPasswordGoesToFirstSignIn() throws Exception {
        signIn("tess.temp@exerguide.example", "tess-temp-1");
        restartApp();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(ClientFirstSignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Signs in the way the sign-in screen does, which stores the session.
     */
    private static void signIn(String email, String password) {
        final boolean[] done = new boolean[1];
        ExerGuideController.shared().login(email, password, new IDefaultLogin() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFail(ExerGuideController.ExerGuideErrors error) {
                fail("sign in failed: " + error.getMessage());
            }
        });
        waitFor(() -> done[0]);
    }

    /**
     * What a new process does: a fresh controller, then the Application's start.
     */
    private static void restartApp() throws Exception {
        Field instance = ExerGuideController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ((Application) RuntimeEnvironment.getApplication()).onCreate();
    }

    private static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
