/*
 * Wraps one private SharedPreferences store, opened once in the constructor and shared by every
 * accessor. Reads return "" or false for keys never written, and writes go through apply(), so
 * they reach memory at once and disk in the background.
 */
package us.jalrinor.library.core;

import android.content.Context;
import android.content.SharedPreferences;

import us.jalrinor.library.model.TPUserInfo;
import us.jalrinor.library.utility.TPConstants;

/**
 * The library's own preferences, kept in the private store TPConstants.PRIVATE_KEY: the actual
 * screen, the once-run, terms-of-service and notification-registration flags, and the user info.
 */
class TPSharedPreferencesController {
    private final SharedPreferences preferences;

    protected TPSharedPreferencesController(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.preferences = context.getSharedPreferences(TPConstants.PRIVATE_KEY, Context.MODE_PRIVATE);
    }

    protected String getActualScreen() {
        return preferences.getString(TPConstants.KEY_ACTUAL_SCREEN, "");
    }

    protected void setActualScreen(String screen) {
        // Since apply() updates the in-memory map before returning, a getActualScreen call right
        // after sees the new screen even before the disk write ends.
        preferences.edit().putString(TPConstants.KEY_ACTUAL_SCREEN, screen).apply();
    }

    protected void saveUserInfo(TPUserInfo userInfo) {
        // All four fields go in one editor, so they are stored together. A null field removes its
        // key, and getUserInfo then reads it back as "".
        preferences.edit()
                .putString(TPConstants.KEY_FIRST_NAME, userInfo.getFirstName())
                .putString(TPConstants.KEY_LAST_NAME, userInfo.getLastName())
                .putString(TPConstants.KEY_EMAIL, userInfo.getEmail())
                .putString(TPConstants.KEY_TRAINER_EMAIL, userInfo.getTrainerEmail())
                .apply();
    }

    /**
     * Fields never saved are "".
     */
    protected TPUserInfo getUserInfo() {
        return new TPUserInfo(preferences.getString(TPConstants.KEY_FIRST_NAME, ""),
                preferences.getString(TPConstants.KEY_LAST_NAME, ""),
                preferences.getString(TPConstants.KEY_EMAIL, ""),
                preferences.getString(TPConstants.KEY_TRAINER_EMAIL, ""));
    }

    protected Boolean isOnceRun() {
        // The primitive result is boxed, so this never returns null.
        return preferences.getBoolean(TPConstants.KEY_RUN_ONCE, false);
    }

    protected void setOnceRun(Boolean onceRun) {
        // The Boolean is unboxed here, so passing null throws a NullPointerException instead of
        // storing anything.
        preferences.edit().putBoolean(TPConstants.KEY_RUN_ONCE, onceRun).apply();
    }

    protected void setTermsOfServiceScreenAsShown(Boolean termsOfServiceScreen) {
        preferences.edit().putBoolean(TPConstants.KEY_TERMS_OF_SERVICE_SCREEN_SHOWN, termsOfServiceScreen).apply();
    }

    protected Boolean isTermsOfServiceScreenShown() {
        return preferences.getBoolean(TPConstants.KEY_TERMS_OF_SERVICE_SCREEN_SHOWN, false);
    }

    protected void setDeviceRegisteredForNotification(Boolean isDeviceRegistered) {
        preferences.edit().putBoolean(TPConstants.KEY_IS_DEVICE_REGISTERED_FOR_NOTIFICATION, isDeviceRegistered).apply();
    }

    protected Boolean isDeviceRegisteredForNotification() {
        return preferences.getBoolean(TPConstants.KEY_IS_DEVICE_REGISTERED_FOR_NOTIFICATION, false);
    }
}
