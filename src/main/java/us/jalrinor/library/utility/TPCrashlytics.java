/*
 * Sends errors to Crashlytics in three forms: a Throwable logged through logException, a tagged
 * message logged at Log.ERROR priority, or such a message preceded by custom key/value pairs.
 * CrashLyticsParameters lists the keys a caller may attach and maps each to the key string sent.
 * The three-argument logErrorInCrashlytics sets every key in the map first and logs the message
 * last.
 */
package us.jalrinor.library.utility;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Iterator;

public class TPCrashlytics
{

    public enum CrashLyticsParameters
    {
        /**
         * The numbers run from 0 to 10 in declaration order and are returned by getValue.
         */
        userFirstName(0), userLastName(1), userEmail(2), userTrainerEmail(3), requestIds(4), favouriteIds(5), exerciseId(6), exerciseMapId(7), exerciseMapName(8), exerciseName(9), dateToConvertFromStringValue(10);
        private final int value;

        CrashLyticsParameters(int v)
        {
            this.value = v;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Every constant has a case, so the empty-string default is reached only by a constant
         * added without one, whose key would then be sent with an empty name.
         */
        public String getKeyTitle()
        {
            String title;
            switch (this)
            {
                case userFirstName:
                    title = "User-First-Name";
                    break;
                case userLastName:
                    title = "User-Last-Name";
                    break;
                case userEmail:
                    title = "User-Email";
                    break;
                case userTrainerEmail:
                    title = "User-Trainer-Email";
                    break;
                case exerciseId:
                    title = "Exercise-Id";
                    break;
                case exerciseMapName:
                    title = "ExerciseMap-Name";
                    break;
                case exerciseMapId:
                    title = "ExerciseMap-Id";
                    break;
                case exerciseName:
                    title = "Exercise-Name";
                    break;
                case requestIds:
                    title = "User-Request-Ids";
                    break;
                case favouriteIds:
                    title = "User-favourite-Ids";
                    break;
                case dateToConvertFromStringValue:
                    title = "Date to Convert from String Value";
                    break;
                default:
                    title = "";
                    break;
            }
            return title;
        }
    }


    /**
     * Records the throwable as a non-fatal exception rather than a text line.
     */
    public void logErrorInCrashlytics(Throwable throwable)
    {
        Crashlytics.getInstance();
        Crashlytics.logException(throwable);
    }

    public void logErrorInCrashlytics(String TAG, String errorMessage)
    {
        Crashlytics.getInstance();
        Crashlytics.log(Log.ERROR, TAG, errorMessage);
    }

    /**
     * The map must not be null, and each value's runtime type must match the branch its key takes
     * below; keys are visited in HashMap order, which is unspecified.
     */
    public void logErrorInCrashlytics(String TAG, String errorMessage, HashMap<CrashLyticsParameters, Object> parameters)
    {
        Iterator<CrashLyticsParameters> iterator = parameters.keySet().iterator();
        while (iterator.hasNext())
        {
            CrashLyticsParameters parameter = iterator.next();
            switch (parameter)
            {
                case exerciseId:
                    // The value must be an Integer: another type throws ClassCastException and
                    // null throws NullPointerException.
                    int idValue = (int) parameters.get(parameter);
                    Crashlytics.getInstance();
                    Crashlytics.setInt(parameter.getKeyTitle(), idValue);
                    break;

                case exerciseName:
                case dateToConvertFromStringValue:
                case userLastName:
                case exerciseMapName:
                case userFirstName:
                case userEmail:
                case userTrainerEmail:
                    // Any object is accepted because toString() is used, but a null value throws
                    // NullPointerException.
                    String stringValue = parameters.get(parameter).toString();
                    Crashlytics.getInstance();
                    Crashlytics.setString(parameter.getKeyTitle(), stringValue);
                    break;
                case exerciseMapId:
                    // Same Integer-only rule as exerciseId.
                    int intValue = (int) parameters.get(parameter);
                    Crashlytics.getInstance();
                    Crashlytics.setInt(parameter.getKeyTitle(), intValue);
                    break;
                case requestIds:
                case favouriteIds:
                    String arrayStringValue = parameters.get(parameter).toString();
                    // Caps list values at 1024 characters, e.g. a 1500-character id list keeps
                    // characters 0 to 1023 and drops the other 476.
                    int maxKeyValueStringSize = 1024;
                    if (arrayStringValue.length() > maxKeyValueStringSize)
                    {
                        arrayStringValue = arrayStringValue.substring(0, maxKeyValueStringSize);
                    }
                    Crashlytics.getInstance();
                    Crashlytics.setString(parameter.getKeyTitle(), arrayStringValue);
                    break;
            }
        }
        // Runs after the loop, so the message is logged only once every key has been set.
        Crashlytics.getInstance();
        Crashlytics.log(Log.ERROR, TAG, errorMessage);
    }
}
