// The host's start, not app code: runs the app in Robolectric as a device would (see README.md),
// prints what the screen shows and saves a screenshot to target/start.png.
package stubs.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import me.toptas.fancyshowcase.FancyShowCaseView;

import stubs.backend.BackendServer;
import stubs.keystore.AndroidKeyStoreProvider;
import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its launcher with the backend stand-in on 127.0.0.1, skips the welcome tour,
 * runs the main looper for start.seconds (10 by default), taps past the tab's tips, then prints
 * the foreground activity and its visible texts and saves the screen to start.png in the build
 * folder (target/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * The Application reads the server setting and opens the keystore, so both come first.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        System.out.println("backend stand-in at " + BackendServer.start());
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void start() throws Exception {
        BackendServer.pointAnalyticsHere(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(1000);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.getView() != null
                    && fragment.getView().findViewById(R.id.skipButton) != null) {
                fragment.getView().findViewById(R.id.skipButton).performClick();
            }
        }
        runFor(Long.getLong("start.seconds", 10) * 1000);
        // The tab's tips lie over it one after another; a tap passes each.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (View tip; (tip = decor.getChildAt(decor.getChildCount() - 1)) instanceof FancyShowCaseView; runFor(100)) {
            System.out.println("tip: " + ((TextView) ((ViewGroup) tip).getChildAt(0)).getText());
            tip.performClick();
        }

        System.out.println("activity: " + activity.getClass().getName());
        if (shadowOf(activity).peekNextStartedActivity() != null) {
            System.out.println("activity started over it: " + shadowOf(activity).peekNextStartedActivity().getComponent());
        }
        printTexts(decor);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                System.out.println("dialog: " + fragment.getClass().getName());
                printTexts(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Surefire hands Maven's -D settings on, so -DbuildDir moves the screenshot with the build.
        File file = new File(System.getProperty("buildDir", "target"), "start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The app's clock moves with real time, so delayed work runs; background threads get the rest.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
