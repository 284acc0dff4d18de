package us.jalrinor.exerguide.View;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubs.backend.BackendServer;
import stubs.keystore.AndroidKeyStoreProvider;
import us.jalrinor.library.core.TrainerPlus;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host the app's tests run in: the backend and keystore stand-ins, a fresh start of the app
 * (its Application from the manifest) for each test, and waiting on the app's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The Application starts before any @Before, and it reads the server setting and opens the
     * keystore, so both are ready before the first test.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        BackendServer.start();
        AndroidKeyStoreProvider.install();
    }

    /**
     * The screens the test started with launch, taken off the screen after it.
     */
    private final ArrayList<ActivityController<? extends AppCompatActivity>> launched = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        // The device id requests and favourites are sent under; Robolectric leaves it unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device");
        BackendServer.pointAnalyticsHere(RuntimeEnvironment.getApplication());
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pauses and stops each screen the test left on the screen, as leaving the app does, so that
     * its tabs unregister their receivers from the process-wide LocalBroadcastManager and no
     * broadcast of a later test reaches their stale lists. They are not destroyed: an animation
     * preview may still be waiting for its GIF.
     */
    @After
    public void closeScreens() {
        for (ActivityController<? extends AppCompatActivity> screen : launched) {
            Lifecycle.State state = screen.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                screen.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                screen.stop();
            }
        }
    }

    /**
     * Starts a screen as the system does (created, started, resumed); closeScreens takes it off
     * the screen after the test.
     *
     * @param intent the intent it is started with, or null for the plain one
     */
    protected <T extends AppCompatActivity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        launched.add(screen);
        return screen;
    }

    /**
     * Signs in the way the sign-in screen does, which stores the session.
     */
    protected static void signIn(String email, String password) {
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
     * What a new process does: fresh controllers (the app's and the library's), then the
     * Application's start.
     */
    protected static void restartApp() throws Exception {
        for (Class<?> type : new Class<?>[]{ExerGuideController.class, TrainerPlus.class,
                Class.forName("us.jalrinor.library.core.TPFetchController")}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * The user as the backend stand-in holds it now.
     */
    protected static JsonObject serverUser(String email) {
        synchronized (BackendServer.class) {
            for (JsonElement user : BackendServer.data().getAsJsonArray("users")) {
                if (user.getAsJsonObject().get("email").getAsString().equals(email)) {
                    return user.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no user " + email);
    }

    /**
     * Gives or takes the premium library on the server's record of the account: premium is never
     * paid for here, so only a test grants it.
     */
    protected static void setPremium(String email, boolean premium) {
        synchronized (BackendServer.class) {
            JsonObject data = serverUser(email).getAsJsonObject("profile").getAsJsonObject("data");
            if (premium) {
                JsonArray companies = new JsonArray();
                companies.add(TrainerPlus.shared().company().getValue());
                data.add("premium", companies);
            } else {
                data.remove("premium");
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most 60 seconds (a loaded machine is slow).
     */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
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
