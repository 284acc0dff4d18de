/*
 * Holds one client's account details, body measurements, trainer link, assessment and program
 * dates, settings and profile. There are three constructors. The full constructor stores each
 * value and then works out the days since the last workout. The short constructor passes
 * placeholder measurements, gender, date of birth and trainer to the full one, then attaches
 * settings and profile. The JSON constructor maps each key onto the full constructor with
 * fallbacks, then fills the program start date, profile, settings, photo, height and weight.
 * Equality and ordering depend only on the numeric ID from the superclass.
 */
package us.jalrinor.library.model;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;

/**
 * Two clients with the same numeric ID are equal and sort together, whatever their other fields
 * hold.
 */
public class TPClient extends TPAbstractUser implements Comparable<TPClient>, Serializable {
    private TPAbstractUser.ETPUserGender userGender;
    private double userHeight;
    private double userWeight;
    private String userCurrentProgram;
    private Date userDob;
    private Boolean isTempPassword;
    private Date userLastCompletedWorkout;
    /**
     * Whole days between construction time and the last completed workout, or -1 when there is no
     * workout date. It is set only by calculateDaysSinceLastWorkout, which only the full
     * constructor calls, so the value does not change as time passes.
     */
    private int daysSinceLastWorkout;
    /**
     * Set to -1 by the short constructor and by the JSON constructor when "trainer_id" is missing
     * or null.
     */
    private int trainerId;
    private String trainerName;
    private Date userLastAssessmentDate;
    private Date userNextAssessmentDate;
    private String userLastAssessmentName;
    private Date userCurrentProgramExpiryDate;
    private Date userCurrentProgramStartDate;
    private Date lastAvatarFetchDate;
    private TPUserSettings settings;
    private TPUserProfile profile;

    /**
     * Constructor for a TPClient object
     *
     * @param id                          Client ID
     * @param email                       Client email
     * @param userHeight                  Client height
     * @param userWeight                  Client weight
     * @param userGender                  Client gender
     * @param firstName                   Client first name
     * @param lastName                    Client last name
     * @param status                      Client status
     * @param password                    Client password
     * @param userDob                     Client DOB
     * @param isTempPassword              Boolean indicating if the user is using a temp password or not
     * @param userLastCompletedWorkout    Date the client last completed his last workout
     * @param trainerId                   Id of the trainer associated to the client
     * @param trainerName                 Name of the trainer associated to the client
     * @param userLastAssessmentName      Name of the client's last assessment
     * @param userLastAssessmentDate      Date of the client's last assessment
     * @param userNextAssessmentDate      Date of the client's next assessment
     * @param userCurrentProgramExpiryDate Date the client's current program expires
     * @param lastAvatarFetchDate         Date the client's last avatar fetch occurred
     */
    public TPClient(int id, String email, double userHeight, double userWeight, TPAbstractUser.ETPUserGender userGender, String currentProgram, String firstName, String lastName, ETPUserStatus status, String password, Date userDob, Boolean isTempPassword, Date userLastCompletedWorkout, int trainerId, String trainerName, String userLastAssessmentName, Date userLastAssessmentDate, Date userNextAssessmentDate, Date userCurrentProgramExpiryDate, Date lastAvatarFetchDate) {
        // The email, names and password are trimmed here, so none of them may be null. A null
        // value throws a NullPointerException before any field is set.
        super(id, email.trim(), firstName.trim(), lastName.trim(), status, password.trim());
        this.userHeight = userHeight;
        this.userWeight = userWeight;
        this.userGender = userGender;
        this.userCurrentProgram = currentProgram;
        this.userDob = userDob;
        this.isTempPassword = isTempPassword;
        this.userLastCompletedWorkout = userLastCompletedWorkout;
        // The assessment name, and the trainer name below, are trimmed too, so they also must be
        // non-null. The JSON constructor passes "" for these when a key is absent.
        this.userLastAssessmentName = userLastAssessmentName.trim();
        this.userLastAssessmentDate = userLastAssessmentDate;
        this.userNextAssessmentDate = userNextAssessmentDate;
        this.userCurrentProgramExpiryDate = userCurrentProgramExpiryDate;
        this.lastAvatarFetchDate = lastAvatarFetchDate;

        this.trainerId = trainerId;
        this.trainerName = trainerName.trim();

        // This must run after userLastCompletedWorkout is assigned above, because it reads that
        // field. Called earlier, it would always see null and store -1.
        calculateDaysSinceLastWorkout();
    }

    /**
     * Constructor for a TPClient object
     *
     * @param id                       ID of the client
     * @param email                    Client email
     * @param firstName                Client first name
     * @param lastName                 Client last name
     * @param status                   ACTIVE
     * @param password                 Client password
     * @param currentProgram           Name of the client's current program
     * @param lastCompletedWorkout     Last date the user completed a workout
     * @param lastAssessmentName       Name of the last assessment perform with the client
     * @param lastAssessmentDate       Date of the last assessment performed by the client
     * @param nextAssessmentDate       Date of the next scheduled assessement for the client
     * @param p                        Temp password flag
     * @param expiryDate               Program expiry date
     */
    public TPClient(int id, String email, String firstName, String lastName, ETPUserStatus status, String password, String currentProgram, Date lastCompletedWorkout, String lastAssessmentName, Date lastAssessmentDate, Date nextAssessmentDate, Boolean p, Date expiryDate, Date lastAvatarFetchDate, TPUserSettings settings, TPUserProfile profile) {
        // The placeholders are 0 for height and weight, undeclared for gender, null for date of
        // birth, -1 for the trainer ID and "" for the trainer name. Settings and profile are
        // assigned only after this chained call returns.
        this(id, email, 0, 0, ETPUserGender.undeclared, currentProgram, firstName, lastName, status, password, null, p, lastCompletedWorkout, -1, "", lastAssessmentName, lastAssessmentDate, nextAssessmentDate, expiryDate, lastAvatarFetchDate);
        this.settings = settings;
        this.profile = profile;
    }

    /**
     * Constructor for a TPClient object
     *
     * @param source is a JSONObject in the following format:
     *               {
     *               "id":57,
     *               "gender":1,
     *               "current_routine":"Bulking",
     *               "last_name":"testcovi",
     *               "status":"ACTIVE",
     *               "is_temp_pass":true,
     *               "first_name":"testing",
     *               "dob":"12/29/1985",
     *               "last_completed_workout":"1/1/0001",
     *               "trainer_id":8,
     *               "trainer_name":"trainer pt 1",
     *               "last_assessment_name":"Calliper Test",
     *               "last_assessment_date":"4/12/2015",
     *               "next_assessment_date":"13-23-2009",
     *               "current_program_expiry_date":"13-23-2016"
     *               }
     * @throws JSONException
     */
    public TPClient(JSONObject source) throws JSONException, ParseException {
        // Each key that is absent or null falls back: -1 for the IDs, "" for strings and null for
        // dates handed to readDate. "status" and "is_temp_pass" are read with no check, so a
        // JSONException is thrown if either is missing. A last name of "*" becomes "". Height and
        // weight are passed as 0 and replaced further down, and the password is always "".
        this(!TPUtility.checkJSONObjectForNull(source, "id") ? source.getInt("id") : -1,
                TPUtility.checkJSONObjectForNull(source, "email") ? "" : source.getString("email").trim(),
                0,
                0,
                ETPUserGender.getUserGender(!TPUtility.checkJSONObjectForNull(source, "gender") ? source.getInt("gender") : -1),
                TPUtility.checkJSONObjectForNull(source, "current_routine") ? "" : source.getString("current_routine").trim(),
                TPUtility.checkJSONObjectForNull(source, "first_name") ? "" : source.getString("first_name").trim(),
                TPUtility.checkJSONObjectForNull(source, "last_name") || source.getString("last_name").equalsIgnoreCase("*") ? "" : source.getString("last_name").trim(),
                ETPUserStatus.getUserStatus(source.getString("status").trim()),
                "",
                TPUtility.readDate(TPUtility.checkJSONObjectForNull(source, "dob") ? null : source.getString("dob").trim()),
                source.getBoolean("is_temp_pass"),
                TPUtility.readDate(TPUtility.checkJSONObjectForNull(source, "last_completed_workout") ? null : source.getString("last_completed_workout").trim()),
                !TPUtility.checkJSONObjectForNull(source, "trainer_id") ? source.getInt("trainer_id") : -1,
                TPUtility.checkJSONObjectForNull(source, "trainer_name") ? "" : source.getString("trainer_name").trim(),
                TPUtility.checkJSONObjectForNull(source, "last_assessment_name") ? "" : source.getString("last_assessment_name").trim(),
                TPUtility.readDate(TPUtility.checkJSONObjectForNull(source, "last_assessment_date") ? null : source.getString("last_assessment_date").trim()),
                TPUtility.readDate(TPUtility.checkJSONObjectForNull(source, "next_assessment_date") ? null : source.getString("next_assessment_date").trim()),
                TPUtility.readDate(TPUtility.checkJSONObjectForNull(source, "current_program_expiry_date") ? null : source.getString("current_program_expiry_date").trim()),
                null
        );

        String photoName = "", photoFilename = "";
        Double p = -1.0;

        // Only this constructor sets the program start date; the other constructors leave it null.
        userCurrentProgramStartDate = TPUtility.readDate(TPUtility.checkJSONObjectForNull(source, "current_program_start_date") ? null : source.getString("current_program_start_date").trim());

        TPUserProfile defaultProfile = new TPUserProfile(TPUserProfile.UserType.none, TPEnums.PartnerCompany.none, null);
        // A missing "profile" object gives a profile with user type none, partner company none and
        // a null third argument.
        profile = !TPUtility.checkJSONObjectForNull(source, "profile") ? new TPUserProfile(source.getJSONObject("profile")) : defaultProfile;

        TPUserSettings defaultSettings = new TPUserSettings(TPUserSettings.UnitType.imperial, false, false, false);
        // A missing "settings" object gives imperial units with all three flags false.
        settings = !TPUtility.checkJSONObjectForNull(source, "settings") ? new TPUserSettings(source.getJSONObject("settings")) : defaultSettings;

        photoFilename = !TPUtility.checkJSONObjectForNull(source, "photo") ? source.getString("photo").trim() : "";
        // The photo is set only when "photo" is present, and only if the second element from
        // TPUtility.splitFilename is not "default" in any letter case. Otherwise the user photo is
        // left as the superclass had it.
        if (!photoFilename.isEmpty()) {
            photoName = TPUtility.splitFilename(photoFilename)[1];
            if (!photoName.toLowerCase().equals("default")) {
                setUserPhoto(photoName);
            }
        }

        // Any exception from reading or parsing the value gives 0.0, whether the key is missing or
        // the text is not a number. For example, "72.5" gives 72.5 and "abc" gives 0.0. The same
        // rule applies to weight below.
        try {
            p = Double.valueOf(source.getString("height").trim());
        } catch (Exception e) {
            p = 0.0;
        }

        userHeight = p;

        try {
            p = Double.valueOf(source.getString("weight").trim());
        } catch (Exception e) {
            p = 0.0;
        }

        userWeight = p;
    }

    public String getCurrentProgram() {
        // A null program name is returned as "", so callers never get null from this getter.
        return userCurrentProgram == null ? "" : userCurrentProgram;
    }

    public void setTempPassword(Boolean p) {
        isTempPassword = p;
    }

    /**
     * The result is the capitalized first name alone unless both names are non-empty. A last name
     * of "*" gives the first name plus a trailing space. An empty first name with a non-empty last
     * name gives capitalizeName("") and drops the last name.
     */
    public String getFullName() {
        String n = TPUtility.capitalizeName(getFirstName());
        if (!getFirstName().isEmpty() && !getLastName().isEmpty()) {
            n = TPUtility.capitalizeName(getFirstName()) + " " + (!"*".equals(getLastName()) ? TPUtility.capitalizeName(getLastName()) : "");
        }

        return n;
    }

    public Boolean isTempPassword() {
        return isTempPassword;
    }

    public Date getUserLastCompletedWorkout() {
        return userLastCompletedWorkout;
    }

    public int getDaysSinceLastWorkout() {
        return daysSinceLastWorkout;
    }

    public Date getUserLastAssessmentDate() {
        return userLastAssessmentDate;
    }

    public Date getUserNextAssessmentDate() {
        return userNextAssessmentDate;
    }

    public void setUserNextAssessmentDate(Date d) {
        this.userNextAssessmentDate = d;
    }

    public String getUserLastAssessmentName() {
        return userLastAssessmentName;
    }

    public int getTrainerId() {
        return trainerId;
    }

    public String getTrainerName() {
        return trainerName;
    }

    public Date getUserCurrentProgramExpiryDate() {
        return userCurrentProgramExpiryDate;
    }

    public Date getUserCurrentProgramStartDate() {
        return userCurrentProgramStartDate;
    }

    public Date getUserDob() {
        return userDob;
    }

    public double getUserHeight() {
        return userHeight;
    }

    public TPUserProfile getProfile() {
        return profile;
    }

    public double getUserWeight() {
        return userWeight;
    }

    public Date getLastAvatarFetchDate() {
        return lastAvatarFetchDate;
    }

    public TPAbstractUser.ETPUserGender getUserGender() {
        return userGender;
    }

    public TPUserSettings getSettings() {
        return settings;
    }

    public void setUserDob(Date p) {
        userDob = p;
    }

    public void setUserHeight(double p) {
        userHeight = p;
    }

    public void setUserWeight(double p) {
        userWeight = p;
    }

    public void setUserGender(TPAbstractUser.ETPUserGender p) {
        userGender = p;
    }

    public void setSettings(TPUserSettings p) {
        settings = p;
    }

    public void setProfile(TPUserProfile p) {
        profile = p;
    }

    /**
     * Compares numeric IDs only, and throws a NullPointerException if p is null.
     */
    public Boolean equalTo(TPClient p) {
        return getNumericID() == p.getNumericID();
    }

    @Override
    public boolean equals(Object p) {
        // Any TPClient with the same numeric ID is equal to this one, even if its names, dates or
        // measurements differ.
        return (p instanceof TPClient) ? (getNumericID() == ((TPClient) p).getNumericID() ? true : false) : false;
    }

    @Override
    public int compareTo(TPClient p) {
        // Orders by ascending numeric ID. For example, ID 5 against ID 9 gives -1, and 9 against 5
        // gives 1.
        return equalTo(p) ? 0 : (getNumericID() < p.getNumericID() ? -1 : 1);
    }

    private void calculateDaysSinceLastWorkout() {
        int t;

        if (userLastCompletedWorkout != null) {
            // The current time minus the workout time, in milliseconds. TimeUnit truncates this to
            // whole days, so a workout 36 hours ago gives 1.
            long diff = Calendar.getInstance().getTimeInMillis() - userLastCompletedWorkout.getTime();
            t = Math.round(TimeUnit.MILLISECONDS.toDays(diff));
        } else {
            t = -1;
        }

        daysSinceLastWorkout = t;
    }

    @Override
    public String toString() {
        String n;

        // Builds one line per field for logging. The password is not included.
        n = "Id: " + getNumericID();
        n += "\nFirstName: " + getFirstName();
        n += "\nLastName: " + getLastName();
        n += "\nEmail: " + getEmail();
        n += "\nUserName: " + getUsername();
        n += "\nUserStatus: " + getStatus();
        n += "\nUserPhoto: " + getUserPhoto();
        n += "\nUserDob: " + userDob;
        n += "\nTrainerid: " + trainerId;
        n += "\ntrainerName: " + trainerName;
        n += "\nisTempPassword: " + isTempPassword;
        n += "\nuserGender: " + userGender.toString();
        n += "\ndaysSinceLastWorkout: " + daysSinceLastWorkout;
        n += "\nuserHeight: " + userHeight;
        n += "\nuserWeight: " + userWeight;
        n += "\nuserCurrentProgram: " + userCurrentProgram;
        n += "\nuserLastCompletedWorkout: " + userLastCompletedWorkout;
        n += "\nuserLastAssessmentName: " + userLastAssessmentName;
        n += "\nuserLastAssessmentDate: " + userLastAssessmentDate;
        n += "\nuserNextAssessmentDate: " + userNextAssessmentDate;
        n += "\nuserCurrentProgramExpiryDate: " + userCurrentProgramExpiryDate;
        n += "\nuserCurrentProgramStartDate: " + userCurrentProgramStartDate;
        n += "\nuserProfile: " + profile;

        return n;
    }
}
