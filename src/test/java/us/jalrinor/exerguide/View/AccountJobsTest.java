package us.jalrinor.exerguide.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;
import us.jalrinor.exerguide.R;
import us.jalrinor.library.model.TPClient;
import us.jalrinor.library.model.TPUserProfile;
import us.jalrinor.library.utility.TPEnums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from the launcher: sign in, forgot password, first sign-in with a temporary
 * password, log out and lead sign-up, and the errors of their forms.
 */
public class AccountJobsTest extends AppTestCase {

    @Before
    public void skipWelcome() {
        // JUnit runs the superclass @Before first, so this runs after AppTestCase has restarted
        // the app and before any MainActivity launch in these tests.
        ExerGuideController.shared().completeWelcomeScreen();
    }

    // ---- Sign in ----

    @Test
    public void clientSignsInFromLauncherMenu() {
        SignInScreen screen = openSignIn();
        submit(screen, "casey.client@exerguide.example", "casey-pass-1");

        // follow waits for the sign-in screen to start the launcher and asserts its class; the
        // visible log-out item shows the launcher was rebuilt signed in.
        MainActivity main = follow(screen, MainActivity.class);
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menuLogOut).isVisible());
        assertFalse(ExerGuideController.shared().isTrainer());
        assertEquals(101, ExerGuideController.shared().getCurrentUser().getNumericID());
    }

    @Test
    public void independentTrainerSignsInWithHisFirstClient() {
        SignInScreen screen = openSignIn();
        submit(screen, "indy.trainer@exerguide.example", "indy-pass-1");

        follow(screen, MainActivity.class);
        assertTrue(ExerGuideController.shared().isTrainer());
        assertEquals(202, ExerGuideController.shared().getTrainer().getNumericID());
        // The client selected right after the trainer signs in is the same account (101) that
        // signs in directly in the test above.
        assertEquals(101, ExerGuideController.shared().getSelectedClient().getNumericID());
        // The company's own trainer on the basic plan is not premium.
        assertFalse(ExerGuideController.shared().isPremiumUser());
    }

    @Test
    public void signsInOfflineWithStoredPasswordOnly() throws Exception {
        signIn("casey.client@exerguide.example", "casey-pass-1");
        restartApp();
        // The network goes only after the restart, so the sign-in below has to take the offline
        // path, checked against the password stored by the earlier signIn.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // Opened as ScreenAction.signIn opens it (the premium dialog's Sign in), before any restore.
        SignInScreen screen = Robolectric.buildActivity(SignInScreen.class).setup().get();
        submit(screen, "casey.client@exerguide.example", "wrong-pass");
        // A wrong password offline gives the app's own not-possible-to-login message, unlike the
        // online case further down, which shows the server's error.
        assertEquals(ExerGuideController.ExerGuideErrors.notPossibleToLogin.getMessage(), ShadowToast.getTextOfLatestToast());
        assertFalse(ExerGuideController.shared().isLogged());

        // The stored password opens the stored account only, and not under another e-mail.
        submit(screen, "lee.lead@exerguide.example", "casey-pass-1");
        assertFalse(ExerGuideController.shared().isLogged());

        // Only the stored e-mail with its stored password starts MainActivity.
        submit(screen, "casey.client@exerguide.example", "casey-pass-1");
        follow(screen, MainActivity.class);
        assertTrue(ExerGuideController.shared().isLogged());
        assertEquals(101, ExerGuideController.shared().getCurrentUser().getNumericID());
    }

    @Test
    public void archivedClientIsRefusedOnlineAndOffline() {
        SignInScreen screen = openSignIn();
        submit(screen, "archie.archived@exerguide.example", "archie-pass-1");
        assertEquals(ExerGuideController.ExerGuideErrors.archivedOrDeletedUser.getMessage(), ShadowToast.getTextOfLatestToast());

        // Offline the same credentials must still not sign in; only isLogged is checked here,
        // because the toast on this path is not asserted.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        submit(screen, "archie.archived@exerguide.example", "archie-pass-1");
        assertFalse(ExerGuideController.shared().isLogged());
    }

    @Test
    public void wrongPasswordShowsServerErrorAndKeepsForm() {
        SignInScreen screen = openSignIn();
        submit(screen, "casey.client@exerguide.example", "not-her-pass");

        // Online, the toast text is the library's TPErrors value as a string, not an
        // ExerGuideErrors message.
        assertEquals(TPEnums.TPErrors.loginInvalidData.toString(), ShadowToast.getTextOfLatestToast());
        assertFalse(ExerGuideController.shared().isLogged());
        // Because the button stays enabled and no screen is queued, the user can correct the
        // password and try again.
        assertTrue(screen.findViewById(R.id.signInButton).isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void signInButtonWaitsForValidEmailAndPassword() {
        SignInScreen screen = openSignIn();
        EditText email = screen.findViewById(R.id.emailEditText);
        EditText password = screen.findViewById(R.id.passwordEditText);
        Button button = screen.findViewById(R.id.signInButton);
        TextInputLayout emailWrapper = screen.findViewById(R.id.textInputLayoutEmail);
        // The button stays disabled until both fields hold valid input; an e-mail alone is not
        // enough.
        assertFalse(button.isEnabled());

        email.setText("casey.client@exerguide.example");
        assertFalse(button.isEnabled());
        password.setText("casey-pass-1");
        assertTrue(button.isEnabled());

        // Focus moves to the e-mail field, the invalid text is typed, and focus then leaves the
        // field, as a user would do, before the button and the error are read.
        email.requestFocus();
        email.setText("casey.client");
        password.requestFocus();
        assertFalse(button.isEnabled());
        assertEquals(screen.getString(R.string.signInErrorInvalidEmail), emailWrapper.getError().toString());
    }

    // ---- Forgot password ----

    @Test
    public void forgotPasswordSendsResetMail() {
        SignInScreen screen = openSignIn();
        screen.findViewById(R.id.forgotPasswordButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button ok = dialog.findViewById(R.id.btn_ok);
        TextInputLayout wrapper = dialog.findViewById(R.id.textInputLayoutForgotPassword);

        ((EditText) dialog.findViewById(R.id.email)).setText("casey.client@");
        // An address that ends at the @ is rejected: OK stays disabled and the wrapper shows the
        // invalid-email error.
        assertFalse(ok.isEnabled());
        assertEquals(screen.getString(R.string.forgotPasswordErrorInvalidEmail), wrapper.getError().toString());

        ((EditText) dialog.findViewById(R.id.email)).setText("casey.client@exerguide.example");
        assertTrue(ok.isEnabled());
        // Idling runs any work posted by the text change before OK is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        ok.performClick();
        // The dialog closes once the reset request is answered; waitFor keeps the main looper
        // running until then.
        waitFor(() -> !dialog.isShowing());

        assertEquals(screen.getString(R.string.forgotPasswordSuccessfulSent), ShadowToast.getTextOfLatestToast());
        // The last entry in the outbox is the mail this reset has just sent.
        synchronized (BackendServer.class) {
            JsonArray outbox = BackendServer.data().getAsJsonArray("outbox");
            assertEquals("casey.client@exerguide.example", outbox.get(outbox.size() - 1).getAsJsonObject().get("to").getAsString());
        }
    }

    // ---- First sign-in with a temporary password ----

    @Test
    public void clientWithTemporaryPasswordSetsNameAndPassword() throws Exception {
        SignInScreen screen = openSignIn();
        submit(screen, "tess.temp@exerguide.example", "tess-temp-1");
        // A temporary password leads to the first sign-in screen instead of MainActivity.
        ClientFirstSignInActivity first = follow(screen, ClientFirstSignInActivity.class);
        assertEquals("tess.temp@exerguide.example", ((EditText) first.findViewById(R.id.emailEditText)).getText().toString());
        Button save = first.findViewById(R.id.saveButton);

        ((EditText) first.findViewById(R.id.lastNameEditText)).setText("Tempest");
        ((EditText) first.findViewById(R.id.passwordEditText)).setText("tess-new-1");
        ((EditText) first.findViewById(R.id.confirmPasswordEditText)).setText("tess-new-2");
        // A confirmation that does not match keeps Save disabled and puts the mismatch error on
        // the confirm wrapper.
        assertFalse(save.isEnabled());
        assertEquals(first.getString(R.string.signUpErrorPasswordNotMatch),
                ((TextInputLayout) first.findViewById(R.id.confirmPasswordWrapper)).getError().toString());

        ((EditText) first.findViewById(R.id.confirmPasswordEditText)).setText("tess-new-1");
        assertTrue(save.isEnabled());
        save.performClick();
        follow(first, MainActivity.class);

        assertFalse(ExerGuideController.shared().isClientHasTemporaryPassword());
        synchronized (BackendServer.class) {
            JsonObject tess = serverUser("tess.temp@exerguide.example");
            assertEquals("Tempest", tess.get("last_name").getAsString());
            assertEquals("tess-new-1", tess.get("password").getAsString());
        }
        // The new password is the one kept for offline sign-in.
        restartApp();
        // restartApp drops the controller, so this check reads the stored password, which must now
        // be the new one and not the temporary one.
        assertTrue(ExerGuideController.shared().verifyPassword("tess-new-1"));
    }

    // ---- Log out ----

    @Test
    public void logOutFromLauncherMenu() throws Exception {
        signIn("casey.client@exerguide.example", "casey-pass-1");
        MainActivity main = launch(MainActivity.class, null).get();
        // Idling lets the launcher finish its start before its options menu is used.
        shadowOf(Looper.getMainLooper()).idle();

        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menuLogOut));
        // Logging out starts MainActivity again, and follow launches that guest copy.
        MainActivity guest = follow(main, MainActivity.class);

        assertFalse(ExerGuideController.shared().isLogged());
        assertTrue(shadowOf(guest).getOptionsMenu().findItem(R.id.menuSignIn).isVisible());
        // Nothing is left to restore.
        restartApp();
        // A fresh launcher after the restart finds no stored session to resume.
        launch(MainActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ExerGuideController.shared().isLogged());
    }

    // ---- Lead sign-up ----

    /**
     * Nothing in the app calls signupAsLead yet, so it is called as a sign-up screen would.
     */
    @Test
    public void signsUpAsLeadThenSignsIn() {
        // The one-element array lets the anonymous callback set the flag that waitFor polls; a
        // failure throws from the callback instead.
        final boolean[] done = new boolean[1];
        ExerGuideController.shared().signupAsLead("Robin", "Lead", "robin.lead@exerguide.example", "robin-pass-1", new IExerGuideController() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFail(ExerGuideController.ExerGuideErrors error) {
                throw new AssertionError(error.getMessage());
            }
        });
        waitFor(() -> done[0]);

        // Signing in afterwards shows that the account exists with this password and carries the
        // lead profile type.
        signIn("robin.lead@exerguide.example", "robin-pass-1");
        TPClient lead = ExerGuideController.shared().getClient();
        assertEquals("Robin", lead.getFirstName());
        assertEquals(TPUserProfile.UserType.lead, lead.getProfile().getUserType());
    }

    // ---- helpers ----

    /**
     * Opens the sign-in screen from the launcher's menu.
     */
    private SignInScreen openSignIn() {
        MainActivity main = launch(MainActivity.class, null).get();
        // The options menu has to exist before the sign-in item is looked up in it.
        shadowOf(Looper.getMainLooper()).idle();
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menuSignIn));
        return follow(main, SignInScreen.class);
    }

    /**
     * Types the e-mail and password, taps Sign in and waits for the answer.
     */
    private void submit(SignInScreen screen, String email, String password) {
        // Resetting the toast first means the wait below ends only on this submit's own toast, not
        // on one left by an earlier try.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
        // Idling after typing lets the form's validation enable the button before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.signInButton).performClick();
        // Either outcome ends the wait: a started screen on success, a toast on refusal; a submit
        // that produces neither fails in waitFor after its 60-second limit.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
    }

    /**
     * Starts the screen the given one started, which must be of the given type.
     */
    private <T extends AppCompatActivity> T follow(Activity from, Class<T> type) {
        // peekNextStartedActivity waits without consuming, and getNextStartedActivity then removes
        // the intent, so a later follow sees only newer starts.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // launch records the screen, so closeScreens stops it after the test.
        T next = launch(type, intent).get();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }
}
