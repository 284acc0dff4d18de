// Stand-in for the Crashlytics crash-reporting service: the calls write to android.util.Log instead of a remote report.
package com.crashlytics.android;

import android.util.Log;

/**
 * Crash-reporting stand-in with the members TPCrashlytics calls. Handled errors, log lines and
 * custom keys go to the device log under the tag "Crashlytics".
 */
public class Crashlytics
{
    private static final String TAG = "Crashlytics";
    private static final Crashlytics instance = new Crashlytics();

    /**
     * @return the one instance of the reporter.
     */
    public static Crashlytics getInstance()
    {
        return instance;
    }

    /**
     * Records a handled error.
     */
    public static void logException(Throwable throwable)
    {
        Log.e(TAG, "Handled exception", throwable);
    }

    /**
     * Records a log line with the given priority and tag.
     */
    public static void log(int priority, String tag, String message)
    {
        Log.println(priority, tag, String.valueOf(message));
    }

    /**
     * Records an integer custom key.
     */
    public static void setInt(String key, int value)
    {
        Log.i(TAG, key + " = " + value);
    }

    /**
     * Records a string custom key.
     */
    public static void setString(String key, String value)
    {
        Log.i(TAG, key + " = " + value);
    }
}
