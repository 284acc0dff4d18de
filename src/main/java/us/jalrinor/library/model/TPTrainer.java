package us.jalrinor.library.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.ModelJsonConstants;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;

/**
 * A trainer user (trainer, independent trainer and the other non-client types), with the
 * settings and profile that TPClient also carries.
 */
public class TPTrainer extends TPAbstractUser implements Serializable {
    private TPUserSettings settings;
    private TPUserProfile profile;

    /**
     * @param id        trainer ID
     * @param email     trainer email
     * @param firstName first name
     * @param lastName  last name
     * @param status    user status
     * @param photo     photo file name, "" for none
     * @param settings  notification settings
     * @param profile   user type, org and plan data
     */
    public TPTrainer(int id, String email, String firstName, String lastName, ETPUserStatus status, String photo, TPUserSettings settings, TPUserProfile profile) {
        super(id, email, firstName, lastName, status, photo);
        this.settings = settings;
        this.profile = profile;
    }

    /**
     * Reads the trainer_profile reply. Absent keys give -1, "" or the same defaults as TPClient.
     *
     * @param source the trainer JSON object
     * @throws JSONException when a present value has the wrong type
     */
    public TPTrainer(JSONObject source) throws JSONException {
        this(TPUtility.checkJSONObjectForNull(source, ModelJsonConstants.kID) ? -1 : source.getInt(ModelJsonConstants.kID),
                TPUtility.checkJSONObjectForNull(source, ModelJsonConstants.kEMAIL) ? "" : source.getString(ModelJsonConstants.kEMAIL).trim(),
                TPUtility.checkJSONObjectForNull(source, ModelJsonConstants.kFIRST_NAME) ? "" : source.getString(ModelJsonConstants.kFIRST_NAME).trim(),
                TPUtility.checkJSONObjectForNull(source, ModelJsonConstants.kLAST_NAME) || source.getString(ModelJsonConstants.kLAST_NAME).equalsIgnoreCase("*") ? "" : source.getString(ModelJsonConstants.kLAST_NAME).trim(),
                ETPUserStatus.getUserStatus(TPUtility.checkJSONObjectForNull(source, ModelJsonConstants.kSTATUS) ? "" : source.getString(ModelJsonConstants.kSTATUS)),
                TPUtility.checkJSONObjectForNull(source, ModelJsonConstants.kPHOTO_URL) ? "" : source.getString(ModelJsonConstants.kPHOTO_URL).trim(),
                TPUtility.checkJSONObjectForNull(source, ModelJsonConstants.kSETTINGS) ? new TPUserSettings(TPUserSettings.UnitType.imperial, false, false, false) : new TPUserSettings(source.getJSONObject(ModelJsonConstants.kSETTINGS)),
                TPUtility.checkJSONObjectForNull(source, ModelJsonConstants.kPROFILE) ? new TPUserProfile(TPUserProfile.UserType.none, TPEnums.PartnerCompany.none, null) : new TPUserProfile(source.getJSONObject(ModelJsonConstants.kPROFILE)));
    }

    public TPUserProfile getProfile() {
        return profile;
    }

    public void setProfile(TPUserProfile profile) {
        this.profile = profile;
    }

    public TPUserSettings getSettings() {
        return settings;
    }

    public void setSettings(TPUserSettings settings) {
        this.settings = settings;
    }
}
