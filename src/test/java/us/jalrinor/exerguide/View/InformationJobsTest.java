/*
 * Runs the launcher under Robolectric through its informational flows: the welcome tour on first
 * start, the exercises tab's tips after the tour is skipped, the what's-new dialog after a version
 * change, and the about and legal screens with the intents they send. Each test starts
 * MainActivity with the inherited launch helper. It then drains the main looper so that posted
 * fragment and dialog work has run before any assertion. Where a test calls restartApp between two
 * launches, it checks that flags kept by ExerGuideController decide what the second launch shows.
 * The helpers find the tour fragment by its tag and a tip among the window's top-level views.
 */
package us.jalrinor.exerguide.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import me.toptas.fancyshowcase.FancyShowCaseView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import us.jalrinor.exerguide.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The welcome tour, the onboarding tips, what's new after an update, about and
 * contact support, and the legal and privacy links, each reached from the launcher.
 */
public class InformationJobsTest extends AppTestCase {

    /**
     * The launcher adds its tour dialog fragment under this tag; findFragmentByTag returns null
     * once the tour is dismissed, or when it was never added.
     */
    private static final String TOUR_TAG = "OnboardingDialog";

    /**
     * The tips' controller is a process-wide singleton as well, so a new start begins it afresh.
     */
    @Before
    public void resetOnboardingController() throws Exception {
        // Setting the static field to null drops any instance an earlier test or launch left
        // behind, so tip progress held in it cannot carry over.
        Field instance = OnboardingController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void welcomeTourPagesToFinishOnFirstStartOnly() throws Exception {
        // The tour is added by a posted fragment transaction, so idle must run before the lookup
        // can find it.
        MainActivity activity = launch(MainActivity.class, null).get();
        idle();

        DialogFragment tour = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TOUR_TAG);
        assertNotNull(tour);
        ViewPager pager = tour.getView().findViewById(R.id.onboardingViewPager);
        Button next = tour.getView().findViewById(R.id.nextButton);
        // The loop clicks Next one time fewer than there are pages: with 4 pages it clicks three
        // times and lands on index 3, the last page, where the same button reads Finish.
        for (int page = 0; page < pager.getAdapter().getCount() - 1; page++) {
            assertEquals("Next", next.getText().toString());
            next.performClick();
            idle();
        }
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
        assertEquals("Finish", next.getText().toString());

        // Finish removes the fragment and sets the welcome flag in the shared controller; the
        // second launch below depends on that flag.
        next.performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(TOUR_TAG));
        assertTrue(ExerGuideController.shared().isWelcomeScreenShown());

        restartApp();
        MainActivity again = launch(MainActivity.class, null).get();
        idle();
        assertNull(again.getSupportFragmentManager().findFragmentByTag(TOUR_TAG));
    }

    @Test
    public void tipsOfExercisesTabFollowTheSkippedTourOneTapEach() throws Exception {
        MainActivity activity = startSkippingTour();
        // The first tip only appears after delayed messages have run; idleFor moves the paused
        // looper's clock two seconds ahead, which a plain idle would not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Each tap dismisses the current tip and the next one of the search queue replaces it, in
        // the order filter, exercise card, navigation; after the third tap no tip is left.
        assertEquals(OnboardingController.ShowCaseEnum.searchBarFilter.showMessage(), shownTip(activity));
        tapTip(activity);
        assertEquals(OnboardingController.ShowCaseEnum.searchExerciseCard.showMessage(), shownTip(activity));
        tapTip(activity);
        assertEquals(OnboardingController.ShowCaseEnum.searchNavigation.showMessage(), shownTip(activity));
        tapTip(activity);
        assertNull(shownTip(activity));
        // The finished queue is recorded under its enum's string, and on the launch after the
        // restart that record keeps the tips from showing.
        assertTrue(ExerGuideController.shared().isOnboardingDoneFor(OnboardingController.ShowCaseQueueEnum.search.toString()));

        restartApp();
        // The controller is cleared again here because the @Before ran only once for this test.
        resetOnboardingController();
        MainActivity again = startSkippingTour();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shownTip(again));
    }

    @Test
    public void whatIsNewShowsOnceAfterAnUpdate() throws Exception {
        // An install of an earlier version: its tour was seen under another version code.
        ExerGuideController.shared().completeWelcomeScreen();
        // With the tour marked done, no tour fragment competes, so the latest dialog after launch
        // can be checked as the update dialog.
        ExerGuideController.shared().setCurrentVersionCode(0);

        MainActivity activity = launch(MainActivity.class, null).get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ContentUpdateDialog);
        assertTrue(dialog.isShowing());
        String description = ((TextView) dialog.findViewById(R.id.contentUpdateDescription)).getText().toString();
        assertTrue(description, description.contains("130 new exercises"));
        dialog.findViewById(R.id.contentUpdateCloseButton).performClick();
        idle();
        assertFalse(dialog.isShowing());

        restartApp();
        launch(MainActivity.class, null);
        idle();
        // No newer dialog was made after the restart, so the latest dialog is still the one closed
        // above; this shows it appeared only once.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aboutShowsVersionAndContactOpensMail() throws Exception {
        MainActivity main = startSkippingTour();
        AboutViewActivity about = (AboutViewActivity) openFromMenu(main, R.id.menuAbout, AboutViewActivity.class);

        assertEquals("1.0", ((TextView) about.findViewById(R.id.appVersion)).getText().toString());
        assertEquals(about.getString(R.string.AboutTextInfo),
                ((TextView) about.findViewById(R.id.textViewAboutUs)).getText().toString());

        about.findViewById(R.id.textViewContactUs).performClick();
        // The contact text starts a chooser, and the mail intent it offers is read back from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + about.getString(R.string.trainerSupportEmail), mail.getDataString());
        assertEquals(about.getString(R.string.emailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void legalListOpensEachLink() throws Exception {
        MainActivity main = startSkippingTour();
        LegalAndPrivacyViewActivity legal = (LegalAndPrivacyViewActivity) openFromMenu(main, R.id.menuLegal, LegalAndPrivacyViewActivity.class);

        ListView list = legal.findViewById(R.id.listView);
        // The rows are expected in this order; row i's VIEW intent must carry string links[i] as
        // its data, so with row 1 the data is the privacy string.
        int[] links = {R.string.termsofService, R.string.privacy, R.string.openSourceContributor};
        assertEquals(links.length, list.getAdapter().getCount());
        for (int row = 0; row < links.length; row++) {
            // performItemClick needs a row view, so the adapter is asked to build one for the row.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            Intent view = shadowOf(legal).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(legal.getString(links[row]), view.getDataString());
        }
    }

    /**
     * Starts the launcher and leaves the welcome tour by its Skip button.
     */
    private MainActivity startSkippingTour() {
        MainActivity activity = launch(MainActivity.class, null).get();
        idle();
        DialogFragment tour = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TOUR_TAG);
        // The tour exists only while the welcome flag is unset; when it is already set there is
        // nothing to skip.
        if (tour != null) {
            tour.getView().findViewById(R.id.skipButton).performClick();
            idle();
        }
        return activity;
    }

    /**
     * Picks an item of the launcher's menu and starts the screen it opens.
     */
    private static Activity openFromMenu(MainActivity main, int itemId, Class<? extends Activity> screen) {
        // The launcher must report the item as handled, and its next started intent must name the
        // expected class before setup runs that screen through create, start and resume.
        assertTrue(main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(itemId)));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * @return the title of the tip laid over the activity, or null when none shows
     */
    private static String shownTip(MainActivity activity) {
        FancyShowCaseView tip = findTip((ViewGroup) activity.getWindow().getDecorView());
        if (tip == null) {
            return null;
        }
        // The tip's first child is taken to be the TextView holding the title.
        return ((TextView) tip.getChildAt(0)).getText().toString();
    }

    private static void tapTip(MainActivity activity) {
        findTip((ViewGroup) activity.getWindow().getDecorView()).performClick();
        idle();
    }

    /**
     * Only the direct children of the decor view are searched; the first FancyShowCaseView among
     * them is returned, or null when there is none.
     */
    private static FancyShowCaseView findTip(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof FancyShowCaseView) {
                return (FancyShowCaseView) child;
            }
        }
        return null;
    }

    /**
     * idle runs only the messages already due on the paused main looper, not the delayed ones.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
