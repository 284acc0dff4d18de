/*
 * Static helpers used across the library: device identity strings, Mixpanel event tracking,
 * Crashlytics logging through one shared TPCrashlytics instance, date parsing and formatting, and
 * parsing of time, height and range text into doubles. getExerciseMapNameFor reads the filter
 * option lists held by TrainerPlus.shared() to name an exercise's maps. Most parse failures do not
 * throw: readDate returns null, the double parsers fall back to defaults, and several methods log
 * a "Bad app" error instead. Each SimpleDateFormat is built fresh on every call, so no formatter
 * instance is shared between callers.
 */
package us.jalrinor.library.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Patterns;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPExerciseMap;

public class TPUtility {

    /**
     * Created once when the class loads; every logErrorInCrashlytics overload forwards to this one
     * instance.
     */
    private static TPCrashlytics tpCrashlytics = new TPCrashlytics();

    public static String getDeviceID(ContentResolver contentResolver) {

        // ANDROID_ID from the secure settings table, read through the caller's ContentResolver.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {

        // Brand and model joined by a single space.
        return Build.BRAND + " " + Build.MODEL;
    }

    public static String getDevicePlatform() {

        return "Android " + android.os.Build.VERSION.RELEASE;
    }




    //MIXPANEL TRACKING

    public static void mpTrack(Context context, String eventName) {
        JSONObject nullObj = null;
        // The typed null local passes no properties to the three-argument overload.
        mpTrack(context,eventName,nullObj);
    }

    public static void mpTrack(Context context, String eventName, JSONObject properties) {

        // Looks up the Mixpanel instance for the token held by TrainerPlus.shared(), so that token
        // has to be set before any tracking call.
        MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, TrainerPlus.shared().getMixpanelToken());
        mixpanelAPI.track(eventName,properties);
        // Flushing after each event sends it at once instead of waiting for the library's own
        // batching.
        mixpanelAPI.flush();
    }

    public static void mpTime(Context context, String eventName) {
        MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, TrainerPlus.shared().getMixpanelToken());
        // Starts a timer for eventName; a later track of the same name records the elapsed time
        // with it.
        mixpanelAPI.timeEvent(eventName);
        mixpanelAPI.flush();
    }


    //CRASHLYTICS

    public static void logErrorInCrashlytics(Throwable throwable) {

        tpCrashlytics.logErrorInCrashlytics(throwable);
    }

    public static void logErrorInCrashlytics(String errorTitle, String errorMessage, HashMap<TPCrashlytics.CrashLyticsParameters, Object> additionalParameters) {

        tpCrashlytics.logErrorInCrashlytics(errorTitle, errorMessage, additionalParameters);
    }

    public static void logErrorInCrashlytics(String errorTitle, String errorMessage) {
        tpCrashlytics.logErrorInCrashlytics(errorTitle, errorMessage);
    }

    /**
     * Joins the display names of the exercise's maps of sourceMapType with ", ". A map's own
     * non-empty name is used as is; otherwise the name is found by mapId in the filter option list
     * for that type. For example a map named "Biceps" followed by an unnamed map whose id matches
     * the option "Triceps" gives "Biceps, Triceps"; no matching map gives "".
     */
    public static String getExerciseMapNameFor(TPExercise exercise, TPExerciseMap.MapType sourceMapType) {

        String exerciseValues = "";


        ArrayList<TPExerciseMap> optionList = null;

        // Cleared for each unnamed map, so a map whose name is not found is left out
        String value = "";

        // Output order follows the order of getExerciseMaps().
        for (TPExerciseMap exerciseMap : exercise.getExerciseMaps()) {

            if (exerciseMap.getMapType() == sourceMapType) {

                if (exerciseMap.getName() == null ||
                        exerciseMap.getName().isEmpty()) {

                    value = "";

                    switch (sourceMapType) {

                        case primaryMuscle:
                        case supportingMuscle:

                            optionList = TrainerPlus.shared().getMusclesFilterOptions();

                            break;

                        case environment:

                            optionList = TrainerPlus.shared().getEnvironmentFilterOptions();
                            break;

                        case medium:

                            optionList = TrainerPlus.shared().getEquipmentFilterOptions();
                            break;

                        case keywords:

                            if (exerciseMap.getCategory() == TPExerciseMap.Category.miscellaneous) {

                                // This continue belongs to the outer for loop, so the map is
                                // skipped whole and adds no text or separator.
                                continue; //miscellaneous keywords are not displayed
                            }

                            optionList = TrainerPlus.shared().getKeywordFilterOptions();
                            break;
                    }

                    // Linear search by mapId; the break keeps the first matching option.
                    for (TPExerciseMap option : optionList) {

                        if (option != null) {

                            if (exerciseMap.getMapId() == option.getMapId()) {
                                value = option.getName();
                                break;
                            }

                        } else {
                            // A null option logs and clears value, but the scan goes on, so a
                            // later match still sets the name.
                            TPUtility.logErrorInCrashlytics("Bad app", "Map name not found");
                            value = "";
                        }
                    }

                    if (value.isEmpty()) continue; // not found: left out, no separator
                } else {

                    value = exerciseMap.getName();
                }

                // Every kept name gets a trailing ", ", trimmed once after the loop.
                exerciseValues = exerciseValues + value + ", ";


            }
        }

        if (!exerciseValues.isEmpty()) {

            // Drops the two characters of the final ", "; guarded because an empty string has
            // nothing to remove.
            exerciseValues = exerciseValues.substring(0, exerciseValues.length() - 2); //remove last comma
        }
        return exerciseValues;
    }


    /*
     * This method performs regex matching to validate an email address
     */
    public static Boolean isValidEmail(String email) {
        // matches() requires the whole string to fit Android's email pattern, not just a part of
        // it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static Date getFileCreationDate(File file) {

        // Uses the last-modified time; for a file that does not exist lastModified() is 0, which
        // gives the epoch.
        return new Date(file.lastModified());
    }


/*
 * ********************************************************************************************
 * Dates
 * ********************************************************************************************
 */

    public static Date readDate(String string) {
        // Null, empty and whitespace-only input return null without logging.
        if (string == null || string.trim().isEmpty()) {
            return null;
        }

        string = string.trim();

        // Formats are tried from most to least specific and the first success wins. parse(String)
        // may leave trailing text unread, so the date-only hyphen format comes last: tried earlier
        // it would read "yyyy-MM-dd HH:mm:ss" text and drop the time. A slash date fails the first
        // three formats at the '-' and is read at midnight UTC. Only a failure of all six is
        // logged.
        try {
            // Try parsing millisecond format
            return TPUtility.defaultDateFormatter().parse(string);
        } catch (ParseException e) {

            try {
                // Try parsing millisecond format without the Z suffix
                return TPUtility.defaultDateFormatterWithoutZ().parse(string);
            } catch (ParseException e1) {

                try {
                    return TPUtility.defaultDateFormatterWithoutMilliseconds().parse(string);
                } catch (ParseException e2) {

                    try {
                        return TPUtility.dateSlashFormatter().parse(string);
                    } catch (ParseException e3) {

                        try {
                            return TPUtility.defaultDatabaseDateFormatter().parse(string);
                        } catch (ParseException e4) {

                            try {
                                // Try parsing short format
                                return TPUtility.dateHyphenFormatter().parse(string);
                            } catch (ParseException e5) {

                                // Couldn't parse date
                                TPUtility.logErrorInCrashlytics(e5);
                            }

                        }
                    }
                }

            }

        }
        return null;
    }

    /**
     * The 'Z' is a quoted literal, so it must be present in the text but is not read as a zone;
     * the fields are taken as UTC by setTimeZone.
     */
    public static SimpleDateFormat defaultDateFormatter() {
        //eg 2017-03-01T14:26:12.000Z
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        // Fixing UTC keeps parsing and formatting independent of the device's time zone; the other
        // formatters below do the same.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    public static SimpleDateFormat defaultDateFormatterWithoutZ() {
        //eg 2017-03-01T14:26:12.000
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    public static SimpleDateFormat defaultDateFormatterWithoutMilliseconds() {
        //eg 2017-03-01T14:26:12Z
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    public static SimpleDateFormat dateSlashFormatter() {
        // eg 2017/03/01
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    public static SimpleDateFormat dateHyphenFormatter() {
        //eg 2017-03-01
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    public static SimpleDateFormat defaultDatabaseDateFormatter() {
        //eg 2017-03-01 14:26:12
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    //HTTP date format, eg Wed, 01 Mar 2017 14:26:12 UTC
    public static SimpleDateFormat defaultWebDateFormatter() {
        // zzz prints the zone name, e.g. UTC. Day and month names are always English.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    /**
     * Turns "m:s" text into seconds, e.g. "2:30" gives 150. indexOf > 0 rejects a leading colon,
     * so ":30" logs and gives 0. A non-numeric part logs and counts as 0, so "x:30" gives 30;
     * fields after the second colon are ignored, so "1:02:03" gives 62.
     */
    public static int convertTimeFormatToSeconds(String timeString) {
        int seconds = 0;

        if (timeString.indexOf(":") > 0) {
            int minutes = 0;

            try {
                minutes = Integer.valueOf(timeString.split(":")[0]);
            } catch (NumberFormatException e) {
                //log error
                logErrorInCrashlytics("Bad app", "convertTimeFormatToSeconds: cannot convert minute to integer");
            }
            try {
                // The -1 limit keeps a trailing empty field, so "5:" yields an index 1 of "" that
                // fails parsing (seconds 0, result 300) instead of there being no index 1 at all.
                seconds = Integer.valueOf(timeString.split(":", -1)[1]);
            } catch (NumberFormatException e) {
                //log error
                logErrorInCrashlytics("Bad app", "convertTimeFormatToSeconds: cannot convert minute to integer");
            }
            return minutes * 60 + seconds;

        } else {
            //Log error
            //Time string not in right format
            logErrorInCrashlytics("Bad app", "convertTimeFormatToSeconds: time string not in right format");
        }

        return 0;
    }

    /**
     * Formats seconds as zero-padded "mm:ss": 125 gives "02:05", 45 gives "00:45". Minutes are not
     * capped at 59, so 6000 gives "100:00". Zero or negative input logs and gives "00:00".
     */
    public static String convertSecondsToTimeFormat(int seconds) {

        if (seconds > 0) {
            int minutes = 0;

            if (seconds > 59) {
                minutes = seconds / 60;
                seconds = seconds % 60;

            }

            return String.format("%02d:%02d", minutes, seconds);

        } else {
            //Log error
            logErrorInCrashlytics("Bad app", "convertSecondsToTimeFormat: Incorrect seconds format");
        }

        return String.format("%02d:%02d", 0, 0);

    }

    /**
     * A null date gives null. The fields are written in UTC, matching the Z suffix.
     */
    public static String convertDateToString(Date date) {
        String dateString = null;

        if (date != null) {
            // No locale is passed, so the device default locale is used for the pattern's fields.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateString = dateFormat.format(date);
        }

        return dateString;
    }

    /**
     * With includeTime false the date-only text uses the device default time zone, not UTC, so
     * near midnight its day can differ from the day in the full UTC form.
     */
    public static String convertDateToString(Date date, boolean includeTime) {
        String dateString = null;

        if (includeTime) {
            dateString = convertDateToString(date);
        } else {

            if (date != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                dateString = dateFormat.format(date);
            }
        }

        return dateString;
    }

    public static String capitalizeName(String name) {
        // capitalizeFully also lowercases the rest of each word: "  upper bODY " gives "Upper
        // Body".
        return WordUtils.capitalizeFully(name.trim());
    }

    /**
     * Builds the pattern "0." plus decimalPlaces '#' signs (or "0" for zero or fewer places), so
     * trailing zeros are hidden: 2.50 with 2 places gives "2.5", 3.0 gives "3". Rounding follows
     * DecimalFormat's default half-even mode, so 0.125 with 2 places gives "0.12", and the
     * separator follows the default locale.
     */
    public static String roundUpDecimalPointAndHideZeros(double doubleValue, int decimalPlaces) {

        if (!Double.isNaN(doubleValue)) {

            String hashNumber = "0.";

            if (decimalPlaces <= 0) {

                hashNumber = "0";
            } else {

                for (int i = 0; i < decimalPlaces; i++) {

                    hashNumber = hashNumber + "#";
                }
            }

            DecimalFormat df1 = new DecimalFormat(hashNumber); //eg ("0.##")
            return df1.format(doubleValue);

        } else {
            // NaN cannot be formatted meaningfully, so it is logged and shown as "--".
            logErrorInCrashlytics("Bad app", "doubleValue (" + doubleValue + ") is NaN");
            return "--";
        }
    }

    /**
     * Parses an upper bound into {left, right}. For "m:s" both parts keep digits only, and a right
     * part of 0 becomes 59, so "5:00" gives {5, 59}. Text with no colon is one number with right
     * 0, falling back to {1, 0}. More than one colon, or a trailing colon such as "5:" (split
     * drops the empty field), gives {0, 0}.
     */
    public static double[] convertToDoubleStringTimeMaxValue(String string) {

        double doubleLeftValue = 1;
        double doubleRightValue = 0;

        if (string.contains(":")) {

            String dblValues[] = string.split(":");

            if (dblValues.length == 2) {

                // Set before the try so a failed parse still ends with 59: ":30" fails on its
                // empty left part and returns {1, 59}.
                doubleRightValue = 59;//seconds default value


                try {

                    // The digit filter also drops '.' and '-', so "1.5:30" gives a left value of
                    // 15.
                    double leftValue = convertStringNumbersInArrayToDouble(dblValues[0]);

                    double rightValue = convertStringNumbersInArrayToDouble(dblValues[1]);

                    //If right value is 0 set it to 59
                    if (rightValue == 0) {

                        rightValue = 59;
                    }

                    doubleRightValue = rightValue;
                    doubleLeftValue = leftValue;

                } catch (Exception ex) {

                }
            } else {

                doubleLeftValue = 0;
            }
        } else { //Assumm its just avalue

            try {
                doubleLeftValue = Double.valueOf(string);

            } catch (Exception ex) {

            }
        }

        return new double[]{doubleLeftValue, doubleRightValue};
    }

    /**
     * Lower-bound counterpart of the max parser: defaults are {0, 0}, there is no 59 substitution
     * ("5:00" gives {5, 0}), and any failure or more than one colon leaves the zeros.
     */
    public static double[] convertToDoubleStringTimeMinValue(String string) {

        double doubleLeftValue = 0;
        double doubleRightValue = 0;

        if (string.contains(":")) {

            String dblValues[] = string.split(":");

            if (dblValues.length == 2) {

                try {

                    double leftValue = convertStringNumbersInArrayToDouble(dblValues[0]);

                    double rightValue = convertStringNumbersInArrayToDouble(dblValues[1]);

                    doubleLeftValue = leftValue;
                    doubleRightValue = rightValue;

                } catch (Exception ex) {

                }
            }

        } else { //Assumm its just avalue

            try {
                doubleLeftValue = Double.valueOf(string);

            } catch (Exception ex) {

            }
        }

        return new double[]{doubleLeftValue, doubleRightValue};
    }

    /**
     * Parses feet-and-inches text into {feet, inches}: "5'10\"" splits on the apostrophe into "5"
     * and "10\"", giving {5, 10}. Text without an apostrophe is parsed as one number with inches
     * 0, keeping foot on failure. An empty feet part such as "'10" gives {foot, 0}.
     */
    public static double[] convertToDoubleStringHeightValue(String string, double foot, double inches) {

        double doubleLeftValue = foot;
        double doubleRightValue = 0;

        //x foot and y inches

        if (string.contains("'")) {

            String valueString = string;

            String dblValues[] = valueString.split("'");

            if (dblValues[0] != null && !dblValues[0].equals("")) {

                // Outside any try, so a feet part with no digits, such as "x'5", throws
                // NumberFormatException to the caller.
                doubleLeftValue = extractDigitsAndDecimalPointFromStringArray(dblValues[0]);

                // Feet-only text such as "6'" has no second part after split, so the result is {6,
                // inches}.
                doubleRightValue = inches;

                if (dblValues.length > 1) { //We have inches

                    valueString = dblValues[1]; //inches

                    dblValues = valueString.split("\"");

                    if (dblValues.length > 0) { //should only be one

                        try {
                            // Unlike the time parsers this keeps dots, so "10.5\"" gives 10.5
                            // inches.
                            doubleRightValue = extractDigitsAndDecimalPointFromStringArray(dblValues[0]);
                        } catch (NumberFormatException ex) {
                            // No digits: keep the default inches
                        }

                        // An explicit 0 is replaced when inches is positive: "5'0\"" with inches 3
                        // gives {5, 3}.
                        if (inches > 0 && doubleRightValue == 0) {

                            doubleRightValue = inches;
                        }
                    }
                }
            }
        } else { //Assumm its just avalue

            try {
                doubleLeftValue = Double.valueOf(string);

            } catch (Exception ex) {

            }
        }

        return new double[]{doubleLeftValue, doubleRightValue};
    }

    /**
     * Any failure, null included, returns defaultValue; forms Double accepts such as "1e3" also
     * parse.
     */
    public static double formatRangeStringValue(String string, double defaultValue) {

        double doubleValue = defaultValue;


        try {
            doubleValue = Double.valueOf(string);

        } catch (Exception ex) {


        }

        return doubleValue;
    }


    /**
     * Splits into {directory with trailing separator, base name, extension}: "/a/b/photo.jpg"
     * gives {"/a/b/", "photo", "jpg"}; a missing part comes back as "".
     */
    public static String[] splitFilename(String filename) {

        String filePath = FilenameUtils.getFullPath(filename);
        String fileBaseName = FilenameUtils.getBaseName(filename);
        String fileExtension = FilenameUtils.getExtension(filename);

        return new String[]{filePath, fileBaseName, fileExtension};

    }

    public static boolean checkJSONObjectForNull(JSONObject json, String key) throws JSONException {
        boolean result = false;
        if (json.isNull(key)) {
            result = true;
        } else {
            if (json.has(key)) {
                // Trimming makes a whitespace-only value count as empty.
                if (json.getString(key).trim().isEmpty()) {
                    result = true;
                }
            } else {
                result = true;
            }
        }

        return result;
    }


    public static double extractDigitsAndDecimalPointFromStringArray(String string) {

        // Keeps digits and dots only: "5 ft" gives 5.0. No digits leaves "" and more than one dot
        // (e.g. "1.2.3") is malformed; both throw NumberFormatException.
        return Double.parseDouble(string.replaceAll("[^.0123456789]", ""));
    }

    public static double convertStringNumbersInArrayToDouble(String string) {
        return Double.parseDouble(removeAnyNonNumericCharacter(string));
    }

    public static String removeAnyNonNumericCharacter(String string) {
        // Strips signs and decimal points too, so "-3.5" becomes "35".
        return string.replaceAll("\\D+", ""); //removes none numericals
    }

    /**
     * Reduces text to what lies between the first '(' and the first ')', then, if that holds two
     * quotes, to the text between the first and last quote: "Weight (\"heavy\")" gives "heavy".
     * Text without both brackets is returned unchanged.
     */
    public static String removeOptionalFromString(String value) {

        String updatedValue = value;//Default

        if (updatedValue.contains("(") && updatedValue.contains(")")) {

            updatedValue = updatedValue.substring(updatedValue.indexOf("(") + 1, updatedValue.indexOf(")"));

            if (updatedValue.contains("\"")) {

                int startIndex = updatedValue.indexOf("\"") + 1;
                int endindex = updatedValue.lastIndexOf("\"");

                // A single quote makes startIndex larger than endindex, so the bracketed text
                // keeps its quote.
                if ((startIndex < endindex)) {
                    updatedValue = updatedValue.substring(startIndex, endindex);
                }

            }
        }

        return updatedValue;
    }

    /**
     * Acts only on text containing a backslash: it trims to the bracketed, quoted part and then
     * deletes every backslash, so "(\\\"tall\\\")" gives "tall". Empty text is returned as is.
     */
    public static String removeOptionalFromHeightString(String value) {

        if (!value.isEmpty()) {
            if (value.contains("\\")) {

                value = removeOptionalFromString(value);
                value = value.replace("\\", "");
            }
        }


        return value;
    }


}
