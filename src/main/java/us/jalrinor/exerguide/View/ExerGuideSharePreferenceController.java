package us.jalrinor.exerguide.View;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.pixplicity.easyprefs.library.Prefs;

import us.jalrinor.library.model.TPClient;
import us.jalrinor.library.model.TPTrainer;
import us.jalrinor.library.model.TPUserProfile;
import us.jalrinor.library.model.TPUserSettings;

/**
 * Keeps the app's preferences in the EasyPrefs default store, so a key written here is the key
 * Prefs reads. The client, trainer, settings and purchase are kept as JSON. "firstName",
 * "lastName", "tempPassword" and the settings are edits of the logged-in user made after the user
 * was saved; the user read back carries them.
 */
public class ExerGuideSharePreferenceController {

    private static final String KEY_JPEG_IMAGE_INDEX = "jpegImageIndex";
    private static final String KEY_OFFLINE_CONTENT = "offlineContent";
    private static final String KEY_ONBOARDING_PROMPTED = "onboardingPrompted";
    private static final String KEY_ONBOARDING_SKIPPED = "onboardingSkipped";
    private static final String KEY_ONBOARDING_DONE = "onboardingDone_";
    private static final String KEY_WELCOME_SCREEN_SHOWN = "welcomeScreenShown";
    private static final String KEY_CURRENT_VERSION_CODE = "currentVersionCode";
    private static final String KEY_PURCHASE = "purchase";
    private static final String KEY_CLIENT = "client";
    private static final String KEY_TRAINER = "trainer";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_LAST_NAME = "lastName";
    private static final String KEY_TEMP_PASSWORD = "tempPassword";

    /**
     * The login keys that clearLoginPrefs removes.
     */
    private static final String[] LOGIN_KEYS = {"username", "token", "userType", KEY_FIRST_NAME,
            KEY_LAST_NAME, KEY_TEMP_PASSWORD, KEY_CLIENT, KEY_TRAINER, KEY_SETTINGS};

    private final Gson gson = new Gson();

    /**
     * The EasyPrefs store must be built before this is used.
     * @param context the application context
     */
    public ExerGuideSharePreferenceController(Context context) {

    }

    public int getJpegImageIndex() {
        return Prefs.getInt(KEY_JPEG_IMAGE_INDEX, 0);
    }

    public void setJpegImageIndex(int index) {
        Prefs.putInt(KEY_JPEG_IMAGE_INDEX, index);
    }

    public Boolean isOfflineContent() {
        return Prefs.getBoolean(KEY_OFFLINE_CONTENT, false);
    }

    public void setOfflineContent(Boolean state) {
        Prefs.putBoolean(KEY_OFFLINE_CONTENT, state);
    }

    public boolean isOnboardingPrompted() {
        return Prefs.getBoolean(KEY_ONBOARDING_PROMPTED, false);
    }

    public void promptOnboardingPopup(boolean isAlreadyOnboardingInvoked) {
        Prefs.putBoolean(KEY_ONBOARDING_PROMPTED, isAlreadyOnboardingInvoked);
    }

    /**
     * Marks the onboarding of every screen done.
     */
    public void skipOnboarding() {
        Prefs.putBoolean(KEY_ONBOARDING_SKIPPED, true);
    }

    /**
     * @param screen the screen name of the onboarding
     * @return true once that screen's onboarding was completed or all onboarding was skipped
     */
    public boolean isOnboardingDoneFor(String screen) {
        return Prefs.getBoolean(KEY_ONBOARDING_SKIPPED, false) || Prefs.getBoolean(KEY_ONBOARDING_DONE + screen, false);
    }

    public void completeOnboardingFor(String screen) {
        Prefs.putBoolean(KEY_ONBOARDING_DONE + screen, true);
    }

    /**
     * Saves the logged-in user's settings; the user read back carries them.
     * @param settings the {@link TPUserSettings} to keep
     */
    public void saveSettings(TPUserSettings settings) {
        Prefs.putString(KEY_SETTINGS, gson.toJson(settings));
    }

    public void putString(String key, String value) {
        Prefs.putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        Prefs.putBoolean(key, value);
    }

    public String getString(String key, String defaultValue) {
        return Prefs.getString(key, defaultValue);
    }

    /**
     * Removes the stored session: username, token, user type, saved users and their edits.
     */
    public void clearLoginPrefs() {
        for (String key : LOGIN_KEYS) {
            Prefs.remove(key);
        }
    }

    public void saveClientToPrefs(TPClient client) {
        Prefs.putString(KEY_CLIENT, gson.toJson(client));
    }

    public void saveTrainerToPrefs(TPTrainer trainer) {
        Prefs.putString(KEY_TRAINER, gson.toJson(trainer));
    }

    /**
     * @return the saved client with the edits made since, when the client is the logged-in user;
     * null when no client is saved
     */
    public TPClient getClientFromPrefs() {
        TPClient client = gson.fromJson(Prefs.getString(KEY_CLIENT, null), TPClient.class);
        if (client != null && isClientLogged()) {
            client.setFirstName(Prefs.getString(KEY_FIRST_NAME, client.getFirstName()));
            client.setLastName(Prefs.getString(KEY_LAST_NAME, client.getLastName()));
            if (Prefs.contains(KEY_TEMP_PASSWORD)) {
                client.setTempPassword(Prefs.getBoolean(KEY_TEMP_PASSWORD, false));
            }
            if (Prefs.contains(KEY_SETTINGS)) {
                client.setSettings(gson.fromJson(Prefs.getString(KEY_SETTINGS, null), TPUserSettings.class));
            }
        }
        return client;
    }

    /**
     * @return the saved trainer with the edits made since, when the trainer is the logged-in user;
     * null when no trainer is saved
     */
    public TPTrainer getTrainerFromPrefs() {
        TPTrainer trainer = gson.fromJson(Prefs.getString(KEY_TRAINER, null), TPTrainer.class);
        if (trainer != null && !isClientLogged()) {
            trainer.setFirstName(Prefs.getString(KEY_FIRST_NAME, trainer.getFirstName()));
            trainer.setLastName(Prefs.getString(KEY_LAST_NAME, trainer.getLastName()));
            if (Prefs.contains(KEY_SETTINGS)) {
                trainer.setSettings(gson.fromJson(Prefs.getString(KEY_SETTINGS, null), TPUserSettings.class));
            }
        }
        return trainer;
    }

    /**
     * An independent trainer keeps a client too; the edits belong to the user who logged in.
     */
    private boolean isClientLogged() {
        TPUserProfile.UserType type = TPUserProfile.UserType.fromString(Prefs.getString("userType", ""));
        return type == TPUserProfile.UserType.client || type == TPUserProfile.UserType.lead;
    }

    public void savePurchase(Purchase purchase) {
        Prefs.putString(KEY_PURCHASE, gson.toJson(purchase));
    }

    /**
     * @return the saved {@link Purchase}, or null when none is saved
     */
    public Purchase getPurchase() {
        return gson.fromJson(Prefs.getString(KEY_PURCHASE, null), Purchase.class);
    }

    public void clearPurchase() {
        Prefs.remove(KEY_PURCHASE);
    }

    public boolean isWelcomeScreenShown() {
        return Prefs.getBoolean(KEY_WELCOME_SCREEN_SHOWN, false);
    }

    public void completeWelcomeScreen() {
        Prefs.putBoolean(KEY_WELCOME_SCREEN_SHOWN, true);
    }

    public int getCurrentVersionCode() {
        return Prefs.getInt(KEY_CURRENT_VERSION_CODE, 0);
    }

    public void setCurrentVersionCode(int versionCode) {
        Prefs.putInt(KEY_CURRENT_VERSION_CODE, versionCode);
    }
}
