package us.jalrinor.library.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.ModelJsonConstants;

/**
 * A user's settings: the unit type and the three e-mail notification choices. The server sends
 * the choices as email_reports/email_miscellaneous/email_promotions or as the
 * weekly_updates/feature_updates/promotion_updates keys that the update request writes.
 */
public class TPUserSettings implements Serializable {

    /**
     * Units the user measures in.
     */
    public enum UnitType {
        imperial, metric
    }

    private UnitType unitType;
    private boolean emailReports;
    private boolean emailMiscellaneous;
    private boolean emailPromotions;

    /**
     * @param unitType           units the user measures in
     * @param emailReports       weekly report e-mails
     * @param emailMiscellaneous feature update e-mails
     * @param emailPromotions    promotion e-mails
     */
    public TPUserSettings(UnitType unitType, boolean emailReports, boolean emailMiscellaneous, boolean emailPromotions) {
        this.unitType = unitType;
        this.emailReports = emailReports;
        this.emailMiscellaneous = emailMiscellaneous;
        this.emailPromotions = emailPromotions;
    }

    /**
     * Reads a "settings" object. Absent keys give imperial units and false choices.
     *
     * @param json the settings JSON object
     * @throws JSONException when the object can't be read
     */
    public TPUserSettings(JSONObject json) throws JSONException {
        this(UnitType.metric.name().equalsIgnoreCase(json.optString(ModelJsonConstants.kUNIT_TYPE, json.optString(ModelJsonConstants.kUNITS))) ? UnitType.metric : UnitType.imperial,
                json.optBoolean(ModelJsonConstants.kEMAIL_REPORTS, json.optBoolean(ModelJsonConstants.kWEEKLY_UPDATES)),
                json.optBoolean(ModelJsonConstants.kEMAIL_MISCELLANEOUS, json.optBoolean(ModelJsonConstants.kFEATURE_UPDATES)),
                json.optBoolean(ModelJsonConstants.kEMAIL_PROMOTIONS, json.optBoolean(ModelJsonConstants.kPROMOTION_UPDATES)));
    }

    public boolean isEmailReports() {
        return emailReports;
    }

    public void setEmailReports(boolean emailReports) {
        this.emailReports = emailReports;
    }

    public boolean isEmailMiscellaneous() {
        return emailMiscellaneous;
    }

    public void setEmailMiscellaneous(boolean emailMiscellaneous) {
        this.emailMiscellaneous = emailMiscellaneous;
    }

    public boolean isEmailPromotions() {
        return emailPromotions;
    }
}
