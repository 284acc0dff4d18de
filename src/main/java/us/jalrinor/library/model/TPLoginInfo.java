/*
 * Holds what the server returns for a signed-in user: name, session token, organisation logo,
 * photo file name, status, current program, assessment and workout dates, and nested profile and
 * settings objects. An instance is built either from explicit values or from a JSON object. In the
 * JSON path, absent or null keys fall back to empty strings, -1, ACTIVE, a null date input, or
 * default profile and settings objects. There are no setters, so fields keep their constructor
 * values. Equality, hashing and ordering all rest on the token alone.
 */
package us.jalrinor.library.model;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;

public class TPLoginInfo implements Comparable<TPLoginInfo>
{
    /**
     * Key for the current program name. Unlike the other keys, it is tested with
     * JSONObject.isNull, which is true both when the key is missing and when its value is JSON
     * null.
     */
    private static final String kCURRENT_PROGRAM = "current_program";

    private ETPUserStatus clientStatus;
    private Boolean isTempPass;
    private String firstName, lastName, currentProgramName, token, lastAssessmentName, userPhoto, orgLogo;
    private Integer id;
    private Date currentProgramExpiryDate, lastAssessmentDate, nextAssessmentDate, lastCompletedWorkoutDate;
    private TPUserSettings settings;
    private TPUserProfile profile;

    /**
     * Private, so other classes cannot call it directly. Reflection-based instantiation can still
     * use it, and it leaves every field null.
     */
    @SuppressWarnings("unused")
    private TPLoginInfo()
    {
    }

    //region Constructors

    public TPLoginInfo(String firstName,
                       String lastName,
                       String token,
                       String orgLogo,
                       boolean isTempPass,
                       ETPUserStatus clientStatus,
                       String userPhoto,
                       Integer id,
                       String currentProgramName,
                       String lastAssessmentName,
                       Date lastAssessmentDate,
                       Date nextAssessmentDate,
                       Date lastCompletedWorkoutDate,
                       Date currentProgramExpiryDate,
                       TPUserSettings settings,
                       TPUserProfile profile)
    {
        // Names, token, logo and assessment name are trimmed, so these arguments must be non-null.
        // currentProgramName is stored exactly as given.
        this.firstName = firstName.trim();
        this.lastName = lastName.trim();
        this.token = token.trim();
        this.orgLogo = orgLogo.trim();
        this.isTempPass = isTempPass;
        this.clientStatus = clientStatus;
        this.id = id;
        this.currentProgramName = currentProgramName;
        this.lastAssessmentName = lastAssessmentName.trim();
        this.lastAssessmentDate = lastAssessmentDate;
        this.nextAssessmentDate = nextAssessmentDate;
        this.lastCompletedWorkoutDate = lastCompletedWorkoutDate;
        this.currentProgramExpiryDate = currentProgramExpiryDate;
        this.profile = profile;
        this.settings = settings;

        // A non-empty photo path is reduced to the second element of splitFilename's result. If
        // that part equals "default" in any case, the photo becomes the empty string, so callers
        // treat it the same as no photo. userPhoto itself must be non-null here.
        if (userPhoto.isEmpty() == false)
        {
            String fileName = TPUtility.splitFilename(userPhoto)[1];
            if (!fileName.toLowerCase().equals("default"))
                this.userPhoto = fileName;
            else
                this.userPhoto = "";
        }
        else
            this.userPhoto = userPhoto;
    }

    public TPLoginInfo(JSONObject json) throws JSONException, ParseException
    {
        // first_name, token and is_temp_pass are read with plain getters, which throw
        // JSONException when the key is missing. Every other key below has a fallback.
        firstName = json.getString("first_name").trim();
        // A null last name and a last name of exactly "*" both become "". For example,
        // {"last_name":"*"} yields lastName "".
        lastName = (TPUtility.checkJSONObjectForNull(json, "last_name")
                || json.getString("last_name").equalsIgnoreCase("*")) ? "" : json
                .getString("last_name").trim();
        token = json.getString("token").trim();
        orgLogo = TPUtility.checkJSONObjectForNull(json, "org_logo") ? "" : json.getString(
                "org_logo").trim();
        isTempPass = json.getBoolean("is_temp_pass");
        // A missing or null status counts as ACTIVE. Otherwise the trimmed text is mapped through
        // ETPUserStatus.getUserStatus.
        clientStatus = TPUtility.checkJSONObjectForNull(json, "client_status") ? ETPUserStatus.ACTIVE : ETPUserStatus
                .getUserStatus(json.getString("client_status").trim());
        id = TPUtility.checkJSONObjectForNull(json, "id") ? -1 : json.getInt("id");
        currentProgramName = json.isNull(kCURRENT_PROGRAM) ? "" : json.getString(kCURRENT_PROGRAM).trim();
        lastAssessmentName = TPUtility.checkJSONObjectForNull(json, "last_assessment_name") ? "" : json
                .getString("last_assessment_name").trim();
        // When a date key is absent or null, readDate receives null rather than a string.
        // Otherwise it receives the trimmed date text.
        lastAssessmentDate = TPUtility.readDate(TPUtility.checkJSONObjectForNull(json, "last_assessment_date") ? null
                : json.getString("last_assessment_date").trim());
        nextAssessmentDate = TPUtility.readDate(TPUtility.checkJSONObjectForNull(json, "next_assessment_date") ? null
                : json.getString("next_assessment_date").trim());
        lastCompletedWorkoutDate = TPUtility
                .readDate(TPUtility.checkJSONObjectForNull(json, "last_completed_workout") ? null : json.getString(
                        "last_completed_workout").trim());
        currentProgramExpiryDate = TPUtility.readDate(TPUtility
                .checkJSONObjectForNull(json, "current_program_expiry_date") ? null : json.getString(
                "current_program_expiry_date").trim());
        currentProgramExpiryDate = TPUtility.readDate(TPUtility
                .checkJSONObjectForNull(json, "current_program_expiry_date") ? null : json.getString(
                "current_program_expiry_date").trim());

        // The photo goes through the same reduction as in the explicit constructor. The only
        // difference is that an absent photo starts as "" here.
        userPhoto = TPUtility.checkJSONObjectForNull(json, "photo") ? "" : json.getString("photo");

        if (userPhoto.isEmpty() == false)
        {
            String fileName = TPUtility.splitFilename(userPhoto)[1];
            if (!fileName.toLowerCase().equals("default"))
                userPhoto = fileName;
            else
                userPhoto = "";
        }

        // The fallback profile has user type none, organisation none and null data. Its hasPremium
        // and hasActivePlan therefore log an error and return false.
        TPUserProfile emptyProfile = new TPUserProfile(TPUserProfile.UserType.none,
                TPEnums.PartnerCompany.none,
                null);
        profile = TPUtility.checkJSONObjectForNull(json, "profile") ? emptyProfile : new TPUserProfile(json.getJSONObject("profile"));

        // The fallback settings use imperial units with all three flags false.
        TPUserSettings emptySettings = new TPUserSettings(TPUserSettings.UnitType.imperial,
                                                          false,
                                                          false,
                                                          false);
        settings = TPUtility.checkJSONObjectForNull(json, "settings") ? emptySettings : new TPUserSettings(json.getJSONObject("settings"));
    }

    //endregion


    //region Getters

    public int getNumericID()
    {
        return id;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    /**
     * Returns the same field as getTempPass.
     */
    public Boolean isTempPassword()
    {
        return isTempPass;
    }

    public String getToken()
    {
        return token;
    }

    public String getCurrentProgramName()
    {
        return currentProgramName;
    }

    public String getLastAssessmentName()
    {
        return lastAssessmentName;
    }

    public Date getLastAssessmentDate()
    {
        return lastAssessmentDate;
    }

    public Date getNextAssessmentDate()
    {
        return nextAssessmentDate;
    }

    public Date getLastCompletedWorkoutDate()
    {
        return lastCompletedWorkoutDate;
    }

    public Date getCurrentProgramExpiryDate()
    {
        return currentProgramExpiryDate;
    }

    public Boolean getTempPass()
    {
        return isTempPass;
    }

    public String getUserPhoto()
    {
        return userPhoto;
    }

    public ETPUserStatus getClientStatus()
    {
        return clientStatus;
    }

    public TPUserProfile getProfile()
    {
        return profile;
    }

    public TPUserSettings getSettings()
    {
        return settings;
    }

    //endregion

    @Override
    public boolean equals(Object object)
    {
        boolean result = false;

        if (object instanceof TPLoginInfo)
        {
            TPLoginInfo obj = (TPLoginInfo) object;
            // Only the token decides equality. Two logins with the same token are equal even if
            // names or dates differ, which matches hashCode and compareTo.
            result = token.equals(obj.token);
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        return token.hashCode();
    }

    @Override
    public int compareTo(TPLoginInfo another)
    {
        // Lexicographic String ordering of tokens. For example, "abc" sorts before "abd".
        return token.compareTo(another.token);
    }
}
