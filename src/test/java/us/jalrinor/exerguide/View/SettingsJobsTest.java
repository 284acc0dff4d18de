/*
 * Tests the settings screen and the subscription dialog against the server behind the inherited
 * sign-in and serverUser helpers. Each test signs in one of three accounts, opens the launcher
 * with the tour marked done, and then moves from screen to screen by reading each activity's last
 * started intent and building the activity it names. Saves run asynchronously, so results are read
 * back from the server's user JSON after waitFor has seen a toast, a finished screen or a
 * re-enabled button. Subscriptions are never paid. Card tokens and Play purchases are handed to
 * the code by the test itself through reflection or JSON, and only activatePlan can make a plan
 * active.
 */
package us.jalrinor.exerguide.View;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.karumi.dexter.DexterActivity;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;

import javax.imageio.ImageIO;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.SettingsScreen.ChangePasswordActivity;
import us.jalrinor.exerguide.View.SettingsScreen.ProfileActivity;
import us.jalrinor.exerguide.View.SettingsScreen.SettingsActivity;
import us.jalrinor.exerguide.View.SignUpScreen.StripeDialog;
import us.jalrinor.library.model.TPClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen (e-mail switches, photo, name, password) and the
 * subscription by card and through the Play Store, both answered unpaid; then the errors the
 * name and password screens rest on.
 */
public class SettingsJobsTest extends AppTestCase {

    /**
     * Sign-in e-mails. Each test pairs one with its password, and serverUser reads back that
     * account's stored record.
     */
    private static final String CASEY = "casey.client@exerguide.example";
    private static final String LEE = "lee.lead@exerguide.example";
    private static final String INDY = "indy.trainer@exerguide.example";

    @Test
    public void notificationSwitchSavesOnServer() {
        SettingsActivity settings = openSettings(CASEY, "casey-pass-1").get();
        Switch features = settings.findViewById(R.id.settings_feature_button);
        // The feature-updates switch starts off for this account. The save runs asynchronously, so
        // waitFor polls the server's settings.feature_updates until it reads true.
        assertFalse(features.isChecked());

        tap(features);

        assertTrue(features.isChecked());
        waitFor(() -> serverUser(CASEY).getAsJsonObject("settings").get("feature_updates").getAsBoolean());
    }

    @Test
    public void profilePhotoGoesThroughCropperToServer() throws Exception {
        SettingsActivity settings = openSettings(CASEY, "casey-pass-1").get();
        // The old photo value is kept so that the test checks for a change, not for a particular
        // value.
        String before = serverUser(CASEY).get("photo").getAsString();

        pickFromGallery(settings);
        crop(settings);

        waitFor(() -> "Avatar updated!".equals(ShadowToast.getTextOfLatestToast()));
        String stored = serverUser(CASEY).get("photo").getAsString();
        assertFalse(stored.equals(before));
        // The controller's local avatar copy must now be non-empty, and the initials are hidden
        // because a photo shows in their place.
        assertTrue(ExerGuideController.shared().getClientsAvatarFor(101).length() > 0);
        assertEquals(View.GONE, settings.findViewById(R.id.settings_profile_initials).getVisibility());
    }

    @Test
    public void profilePhotoFromCameraAfterAllowingIt() throws Exception {
        SettingsActivity settings = openSettings(CASEY, "casey-pass-1").get();
        String before = serverUser(CASEY).get("photo").getAsString();

        // The avatar tap opens a menu whose negative button leads to the camera; pickFromGallery
        // uses the positive button for the gallery.
        tap(settings.findViewById(R.id.settings_profile_image));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        // The permission prompt: the user allows the camera.
        Activity prompt = Robolectric.buildActivity(DexterActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The prompt's last request gives its code and permissions. They are granted in the
        // application's shadow and also answered through the callback, so a permission check and
        // the listener both see them allowed.
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        shadowOf(settings.getApplication()).grantPermissions(request.requestedPermissions);
        ((DexterActivity) prompt).onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Idle lets the permission result reach settings, which then starts the camera for a
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        // The camera app: the user takes a picture; asked for no file, it returns a thumbnail.
        Intent camera = nextStartedForResult(settings);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 40×60 bitmap under "data" is the thumbnail a camera returns when no output file was
        // asked for.
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888)));
        crop(settings);

        waitFor(() -> "Avatar updated!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(serverUser(CASEY).get("photo").getAsString().equals(before));
    }

    @Test
    public void leavingTheCropperLeavesSettingsUsable() throws Exception {
        SettingsActivity settings = openSettings(CASEY, "casey-pass-1").get();
        String before = serverUser(CASEY).get("photo").getAsString();
        pickFromGallery(settings);

        // Whatever result the cropper holds after back is passed to settings unchanged, just as a
        // real return would pass it.
        Intent cropping = nextStartedForResult(settings);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        crop.onBackPressed();
        shadowOf(settings).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // After the cancelled crop, no dialog may still be open and the stored photo must be the
        // one read at the start.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, serverUser(CASEY).get("photo").getAsString());
    }

    @Test
    public void changeNameSavesOnServerAndShowsInSettings() {
        // The controller is kept so that settings can be paused and resumed once the profile
        // screen has finished, and the new name is read after that resume.
        ActivityController<SettingsActivity> settings = openSettings(CASEY, "casey-pass-1");
        tap(settings.get().findViewById(R.id.settings_profile_change_name));
        ProfileActivity profile = (ProfileActivity) follow(settings.get()).get();
        EditText firstName = profile.findViewById(R.id.firstNameEditText);
        // The profile screen opens filled with the stored first name.
        assertEquals("Casey", firstName.getText().toString());

        firstName.setText("Cassie");
        ((EditText) profile.findViewById(R.id.lastNameEditText)).setText("Clientson");
        tap(profile.findViewById(R.id.saveButton));
        waitFor(profile::isFinishing);
        settings.pause().resume();

        assertEquals("Cassie", serverUser(CASEY).get("first_name").getAsString());
        assertEquals("Clientson", serverUser(CASEY).get("last_name").getAsString());
        // The settings header joins first and last name with a space: "Cassie" and "Clientson"
        // give "Cassie Clientson".
        assertEquals("Cassie Clientson",
                ((TextView) settings.get().findViewById(R.id.settings_profile_name)).getText().toString());
    }

    @Test
    public void changeNameRefusesEmptyField() {
        ActivityController<SettingsActivity> settings = openSettings(CASEY, "casey-pass-1");
        tap(settings.get().findViewById(R.id.settings_profile_change_name));
        ProfileActivity profile = (ProfileActivity) follow(settings.get()).get();

        String before = serverUser(CASEY).get("last_name").getAsString();
        ((EditText) profile.findViewById(R.id.lastNameEditText)).setText(" ");
        tap(profile.findViewById(R.id.saveButton));

        assertEquals(profile.getString(R.string.ClientFirstSignInFillAllTextFields), ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());
        assertEquals(before, serverUser(CASEY).get("last_name").getAsString());
    }

    @Test
    public void changePasswordSavesOnServerAndChecksOffline() {
        ChangePasswordActivity screen = openChangePassword(INDY, "indy-pass-1");

        fillPasswords(screen, "indy-pass-1", "indy-pass-2", "indy-pass-2");
        waitFor(screen::isFinishing);

        // The server record holds the new value under password. The controller's offline check
        // then accepts only the new password and rejects the old one.
        assertEquals("indy-pass-2", serverUser(INDY).get("password").getAsString());
        assertTrue(ExerGuideController.shared().verifyPassword("indy-pass-2"));
        assertFalse(ExerGuideController.shared().verifyPassword("indy-pass-1"));
    }

    @Test
    public void changePasswordRefusesWrongCurrentDifferentOrEmpty() {
        ChangePasswordActivity screen = openChangePassword(CASEY, "casey-pass-1");
        TextInputLayout current = screen.findViewById(R.id.currentPasswordWrapper);
        TextInputLayout confirm = screen.findViewById(R.id.confirmPasswordWrapper);

        // Three bad submissions follow on the same screen. A wrong current password sets an error
        // on its field; the next submission clears it and marks the mismatched confirmation; empty
        // new fields give a toast. The stored password is unchanged after all three.
        fillPasswords(screen, "not-my-pass", "casey-pass-2", "casey-pass-2");
        assertEquals(screen.getString(R.string.changePasswordWrongCurrent), current.getError().toString());

        fillPasswords(screen, "casey-pass-1", "casey-pass-2", "casey-pass-3");
        assertFalse(current.isErrorEnabled());
        assertEquals(screen.getString(R.string.signUpErrorPasswordNotMatch), confirm.getError().toString());

        fillPasswords(screen, "casey-pass-1", "", "");
        assertEquals(screen.getString(R.string.ClientFirstSignInFillAllTextFields), ShadowToast.getTextOfLatestToast());

        assertFalse(screen.isFinishing());
        assertEquals("casey-pass-1", serverUser(CASEY).get("password").getAsString());
        assertTrue(ExerGuideController.shared().verifyPassword("casey-pass-1"));
    }

    @Test
    public void cardSubscriptionIsAnsweredUnpaid() throws Exception {
        MainActivity main = startSignedIn(LEE, "lee-pass-1");
        View dialog = openSubscription(main);
        Button subscribe = dialog.findViewById(R.id.subscribeStripeButton);
        // With no active plan the button reads Subscribe and the cancel button is hidden;
        // activatePlan changes both.
        assertEquals("Subscribe", subscribe.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.subscribeCancelButton).getVisibility());

        tap(dialog.findViewById(R.id.monthlySubscriptionButton));
        // The chosen plan's label gains a check mark. Subscribe stays disabled until a card token
        // has arrived.
        assertEquals("$2.99 / Month \u2714", ((Button) dialog.findViewById(R.id.monthlySubscriptionButton)).getText().toString());
        assertFalse(subscribe.isEnabled());

        // The card: Stripe refuses to make a token, as no publishable key ships.
        tap(dialog.findViewById(R.id.subscriptionCardText));
        StripeDialog stripe = (StripeDialog) ShadowDialog.getLatestDialog();
        CardInputWidget cardInput = stripe.findViewById(R.id.stripeCardInputWidget);
        cardInput.setCardNumber("4242424242424242");
        cardInput.setExpiryDate(12, 2040);
        cardInput.setCvcCode("123");
        // OK asks Stripe for a token. Its refusal shows in the dialog's error text, the dialog
        // stays open, and Subscribe stays disabled.
        tap(stripe.findViewById(R.id.stripeOkButton));
        TextView refusal = stripe.findViewById(R.id.stripeErrorText);
        assertEquals(View.VISIBLE, refusal.getVisibility());
        assertTrue(refusal.getText().toString().startsWith("Invalid Publishable Key"));
        assertTrue(stripe.isShowing());
        assertFalse(subscribe.isEnabled());

        // The test itself hands over a token, as Stripe would: the server declines the payment.
        handOverToken(stripe);
        // The card text is masked except for the last four digits of the token's card, so
        // 4242424242424242 shows as **** **** **** 4242.
        assertEquals("**** **** **** 4242",
                ((TextView) dialog.findViewById(R.id.subscriptionCardText)).getText().toString());
        assertTrue(subscribe.isEnabled());
        tap(subscribe);
        // The button is disabled while the request runs, so waiting for it to be enabled again
        // waits for the server's answer.
        waitFor(subscribe::isEnabled);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment declined"));
        // A declined payment leaves the plan empty and the user not premium.
        assertEquals("", ExerGuideController.shared().getCurrentPlan());
        assertFalse(ExerGuideController.shared().isPremiumUser());
    }

    @Test
    public void cardPlanChangeNeedsTheCardAgainAndIsAnsweredUnpaid() throws Exception {
        MainActivity main = startSignedIn(CASEY, "casey-pass-1");
        activatePlan("PremiumMonthly");
        View dialog = openSubscription(main);
        Button update = dialog.findViewById(R.id.subscribeStripeButton);
        // An active plan turns the button into Update. Choosing another plan asks for
        // confirmation, and its positive button reopens the card dialog for a new card.
        assertEquals("Update", update.getText().toString());

        tap(dialog.findViewById(R.id.annualSubscriptionButton));
        // The prompts here are platform AlertDialogs, while the avatar menu above is an androidx
        // one; each cast must match the class the screen builds.
        android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        tap(prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        handOverToken((StripeDialog) ShadowDialog.getLatestDialog());
        assertTrue(update.isEnabled());
        tap(update);
        waitFor(update::isEnabled);

        // The old plan is cancelled before the new one is asked for, and the new one is declined.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment declined"));
        assertEquals("", ExerGuideController.shared().getCurrentPlan());
    }

    @Test
    public void cardSubscriptionIsCancelled() {
        MainActivity main = startSignedIn(LEE, "lee-pass-1");
        activatePlan("PremiumMonthly");
        View dialog = openSubscription(main);
        assertEquals("Update", ((Button) dialog.findViewById(R.id.subscribeStripeButton)).getText().toString());

        tap(dialog.findViewById(R.id.subscribeCancelButton));
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        tap(confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> "Subscription Cancelled".equals(ShadowToast.getTextOfLatestToast()));

        // The server marks the profile's subscription canceled, the local plan is cleared, and the
        // subscription fragment is gone from the platform fragment manager.
        assertEquals("canceled", serverUser(LEE).getAsJsonObject("profile").getAsJsonObject("data").get("status").getAsString());
        assertEquals("", ExerGuideController.shared().getCurrentPlan());
        assertNull(main.getFragmentManager().findFragmentByTag(SubscribeDialog.TAG));
    }

    @Test
    public void playSubscriptionIsAnsweredUnpaid() throws Exception {
        MainActivity main = startSignedIn(LEE, "lee-pass-1");
        // The billing controller sits in a private field of the shared controller; reflection
        // reads it so the test can drive it directly.
        Field field = ExerGuideController.class.getDeclaredField("billingManagerController");
        field.setAccessible(true);
        BillingManagerController billing = (BillingManagerController) field.get(ExerGuideController.shared());
        // Billing connects at launch, but with no store behind it there is no subscription and no
        // monthly SKU.
        assertTrue(billing.isBillingClientConnectionStarted());
        assertEquals(BillingManagerController.SubscriptionEnum.NONE, billing.getSubscriptionEnum());
        assertNull(billing.getMonthlySubscriptionDetails());

        // The store offers no SKU: the test makes the monthly one, and later a purchase, from JSON.
        Gson gson = new Gson();
        // A one-element array lets the lambda record that the callback ran.
        final boolean[] updated = new boolean[1];
        // Starting the flow neither runs the callback nor changes the subscription state.
        billing.initiatePurchaseFlow(main, gson.fromJson("{\"sku\":\"monthly1\"}", SkuDetails.class), () -> updated[0] = true);
        assertFalse(updated[0]);
        assertEquals(BillingManagerController.SubscriptionEnum.NONE, billing.getSubscriptionEnum());

        // The test itself reports a purchase made: the caller hears it, the store still owns none.
        billing.onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Collections.singletonList(gson.fromJson("{\"sku\":\"monthly1\"}", Purchase.class)));
        assertTrue(updated[0]);
        assertEquals(BillingManagerController.SubscriptionEnum.NONE, billing.getSubscriptionEnum());
    }

    /**
     * Only the test can make a plan active, in the signed-in user's profile: nothing here is paid.
     */
    private static void activatePlan(String plan) {
        // Status "active" and the plan name in the user's profile data are what the subscription
        // dialog reads to show Update and offer cancelling.
        TPClient user = (TPClient) ExerGuideController.shared().getCurrentUser();
        user.getProfile().getData().put("status", "active");
        user.getProfile().getData().put("plan", plan);
    }

    /**
     * Hands the card dialog's listener a token for a test card, as Stripe would with a key.
     */
    private static void handOverToken(StripeDialog stripe) throws Exception {
        // The dialog keeps its token listener in a private field, so reflection reads it. The
        // dialog is dismissed first, as a successful card entry would close it, and then the
        // listener receives a token whose card ends in 4242.
        Field listener = StripeDialog.class.getDeclaredField("listener");
        listener.setAccessible(true);
        stripe.dismiss();
        ((StripeDialog.StripeDialogListener) listener.get(stripe)).onCardEntered(
                new Token("tok_test", false, new Date(), false, new Card("4242424242424242", 12, 2040, "123")));
    }

    /**
     * Gallery from the avatar's menu; in the gallery the user picks a picture.
     */
    private static void pickFromGallery(SettingsActivity settings) throws Exception {
        tap(settings.findViewById(R.id.settings_profile_image));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // The gallery is started as a chooser, and its wrapped intent must ask for content.
        Intent gallery = nextStartedForResult(settings);
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A real 60×40 PNG is written to the cache directory so the cropper can decode it from the
        // file Uri returned as the gallery's result.
        File picture = new File(settings.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /**
     * The cropper that the settings screen started: the user crops the picture.
     */
    private static void crop(SettingsActivity settings) {
        Intent cropping = nextStartedForResult(settings);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        // The crop button is taken to be the second child of the content view's first child.
        // Tapping it sets the cropper's result, which is then handed back to settings.
        ViewGroup content = crop.findViewById(android.R.id.content);
        tap(((ViewGroup) content.getChildAt(0)).getChildAt(1));
        shadowOf(settings).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /**
     * A tap, and the frame after it.
     */
    private static void tap(View view) {
        view.performClick();
        // Only messages already due run, so saves that finish later still need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs in, starts the launcher and opens Settings from its menu.
     */
    private ActivityController<SettingsActivity> openSettings(String email, String password) {
        MainActivity main = startSignedIn(email, password);
        // Opening Settings only starts an intent; follow builds the activity it names.
        chooseMenu(main, R.id.menuSettings);
        return follow(main);
    }

    private ChangePasswordActivity openChangePassword(String email, String password) {
        SettingsActivity settings = openSettings(email, password).get();
        tap(settings.findViewById(R.id.settings_change_password));
        return (ChangePasswordActivity) follow(settings).get();
    }

    /**
     * Opens the subscription from the launcher's menu.
     *
     * @return the dialog's view
     */
    private static View openSubscription(MainActivity main) {
        chooseMenu(main, R.id.menuSubscription);
        // Committing the pending transaction at once lets findFragmentByTag find the dialog, and
        // idle then lets its view be created.
        main.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag(SubscribeDialog.TAG)).getView();
    }

    private static void fillPasswords(ChangePasswordActivity screen, String current, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.currentPasswordEditText)).setText(current);
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
        ((EditText) screen.findViewById(R.id.confirmPasswordEditText)).setText(confirm);
        tap(screen.findViewById(R.id.saveButton));
    }

    private MainActivity startSignedIn(String email, String password) {
        signIn(email, password);
        // The welcome flag is set before launch so the tour fragment does not cover the launcher.
        ExerGuideController.shared().completeWelcomeScreen();
        MainActivity main = launch(MainActivity.class, null).get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void chooseMenu(MainActivity main, int id) {
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(id);
        // The item must be visible for the signed-in account; otherwise the test fails here,
        // before the item is selected.
        assertTrue(item.isVisible());
        main.onOptionsItemSelected(item);
    }

    /**
     * Starts the activity that the given one started last.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> follow(Activity from) {
        // Reading the next started intent also removes it from the queue, so each intent is
        // followed only once. A class name that cannot be loaded fails the test with an
        // AssertionError.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            return next;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The intent that the activity started last for a result; plain starts are passed over.
     */
    private static Intent nextStartedForResult(Activity activity) {
        // A plain startActivity is recorded with request code -1, which the loop passes over. If
        // nothing is left, started becomes null and the loop fails with a NullPointerException.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started.requestCode < 0);
        return started.intent;
    }
}
