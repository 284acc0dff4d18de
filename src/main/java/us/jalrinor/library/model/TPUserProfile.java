/*
 * Holds a user's role, partner organisation and a free-form key/value map from the server profile.
 * It is built from JSON or from explicit values. hasPremium, hasActivePlan, getCurrentPlan and
 * getCardLast4 interpret particular keys of that map. Each of them logs an error through TPUtility
 * and returns false or "" when a key is absent or its value has an unexpected shape.
 * getCurrentPlan and getCardLast4 first require hasActivePlan to be true.
 */
package us.jalrinor.library.model;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;

public class TPUserProfile implements Serializable
{
    private UserType userType;
    private TPEnums.PartnerCompany org;
    /**
     * Values may be org.json types when parsed here, or Gson map and list types when the map comes
     * from elsewhere. hasPremium handles both. The map can also be null when built by the explicit
     * constructor.
     */
    private HashMap<String, Object> data = new HashMap<>();

    public TPUserProfile(JSONObject json) throws JSONException
    {
        // The "data" and "org" keys must be JSON objects, or JSONException propagates. A missing
        // user_type becomes none, and an unknown code gives null through fromString.
        this.data = getData(json);
        this.org = getOrg(json);
        this.userType = TPUtility.checkJSONObjectForNull(json, "user_type") ? UserType.none : UserType.fromString(json.getString("user_type").trim());
    }

    public TPUserProfile(UserType type, TPEnums.PartnerCompany org, HashMap<String, Object> data)
    {
        this.userType = type;
        this.org = org;
        this.data = data;
    }

    /**
     * Copies every top-level entry of the "data" object into a new map, keeping nested values as
     * org.json objects. An empty "data" object is logged and yields an empty map.
     */
    private HashMap<String, Object> getData(JSONObject json) throws JSONException
    {
        HashMap<String, Object> dataMap = new HashMap<>();

        if(json.getJSONObject("data").length()!=0) {
            JSONObject dataJsonObject = json.getJSONObject("data");
            if (dataJsonObject != null) {
                Iterator<String> keysIterator = dataJsonObject.keys();
                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    Object value = dataJsonObject.get(key);
                    dataMap.put(key, value);
                }
            } else {
                TPUtility.logErrorInCrashlytics("Error", "dataJsonObject is null.");
            }
        }else{
            TPUtility.logErrorInCrashlytics("Error", "Length for 'data' JSON object key is 0");
        }
        return dataMap;
    }

    public TPEnums.PartnerCompany getOrg()
    {
        return org;
    }

    public UserType getUserType()
    {
        return userType;
    }

    public HashMap<String, Object> getData()
    {
        return data;
    }

    /**
     * The organisation is taken from the "id" inside the required "org" object. A null or missing
     * id maps to PartnerCompany.none.
     */
    private TPEnums.PartnerCompany getOrg(JSONObject json) throws JSONException
    {
        JSONObject orgJSONObject = json.getJSONObject("org");
        return TPUtility.checkJSONObjectForNull(orgJSONObject, "id")
                ? TPEnums.PartnerCompany.none : TPEnums.PartnerCompany.fromValue(orgJSONObject.getInt("id"));
    }

    /**
     * Compares only the first premium value with the company's numeric value. For example, premium
     * [3] and a company value of 3 gives true. Every path other than a successful comparison logs
     * and falls through to false.
     */
    public boolean hasPremium(TPEnums.PartnerCompany company)
    {
        JSONArray jsonArray;
        LinkedTreeMap linkedHashMap;

        try
        {
            if (data == null || !data.containsKey("premium"))
                TPUtility.logErrorInCrashlytics("Error", "'data' object from 'profile' is null or does not contain 'premium' key.");
            else
            {
                Object premiumObject = data.get("premium");

                // This is the shape produced when the map was filled from org.json, where a JSON
                // array stays a JSONArray.
                if (premiumObject instanceof JSONArray)
                {
                    jsonArray = (JSONArray)data.get("premium");
                    if (jsonArray == null || jsonArray.length() <= 0)
                        TPUtility.logErrorInCrashlytics("Error", "jsonArray object has 'premium' key but is empty");
                    else
                        return jsonArray.getInt(0) == company.getValue();
                }
                else if (premiumObject instanceof LinkedTreeMap)
                {
                    // This is the shape produced when the map came from Gson, where the premium
                    // object is a map whose "values" entry is a list.
                    linkedHashMap = (LinkedTreeMap)data.get("premium");
                    if (linkedHashMap == null || linkedHashMap.size() <= 0)
                        TPUtility.logErrorInCrashlytics("Error", "linkedTreeMap object has 'premium' key but is empty");
                    else
                    {
                        if (linkedHashMap.containsKey("values"))
                        {
                            Object valuesObject = linkedHashMap.get("values");

                            if (valuesObject instanceof ArrayList)
                            {
                                //I could receive another Map object here, too
                                ArrayList arrayList = (ArrayList)linkedHashMap.get("values");
                                if (arrayList == null || arrayList.size() <= 0)
                                    TPUtility.logErrorInCrashlytics("Error", "arrayList object is null or doesn't have any value");
                                else
                                {
                                    // Gson parses JSON numbers into Double when the target is
                                    // Object, so the first element is read as a double and
                                    // truncated. For example, 3.0 gives 3.
                                    double premiumNumDouble = (double)arrayList.get(0);
                                    return (int)premiumNumDouble == company.getValue();
                                }
                            }
                            else
                                TPUtility.logErrorInCrashlytics("Error", "Unable to convert linkedTreeMapObject of type "+valuesObject.getClass().getName());
                        }
                        else
                            TPUtility.logErrorInCrashlytics("Error", "linkedTreeMap object doesn't contain 'values' key");

                    }
                }
                else
                    TPUtility.logErrorInCrashlytics("Error", "Unable to convert premiumObject of type "+premiumObject.getClass().getName());
            }
        }
        catch (JSONException e)
        {
            TPUtility.logErrorInCrashlytics(e);
        }

        return false;
    }

    /**
     * Any value is turned into text, and only "active" in any letter case counts. For example,
     * "Active" gives true and "trialing" gives false.
     */
    public boolean hasActivePlan()
    {
        String status;

        if (data == null || !data.containsKey("status"))
            TPUtility.logErrorInCrashlytics("Error", "'data' object from 'profile' is null or does not contain 'status' key.");
        else
        {
            status = String.valueOf(data.get("status"));
            if (status.isEmpty())
                TPUtility.logErrorInCrashlytics("Error", "'data' object from 'profile' has 'status' key but is empty.");
            else
                return status.equalsIgnoreCase("active");
        }

        return false;
    }

    /**
     * Returns "" unless the plan is active and a "plan" key exists. Otherwise it returns that
     * value as text.
     */
    public String getCurrentPlan()
    {
        if (hasActivePlan())
        {
            if (data.containsKey("plan"))
                return String.valueOf(data.get("plan"));
            else
                TPUtility.logErrorInCrashlytics("Error", "'data' object from 'profile' is null or does not contain 'plan' key.");
        }
        return "";
    }

    public String getCardLast4()
    {
        if (hasActivePlan())
        {
            String rawString;

            if (data.containsKey("default_source"))
            {
                rawString = String.valueOf(data.get("default_source"));
                // Takes the last four characters and returns them only if they parse as an int.
                // For example, "card_1234" gives "1234", while "card_12ab" or a value shorter than
                // four characters gives "".
                if (rawString.length() >= 4)
                {
                    rawString = rawString.substring(rawString.length() - 4);
                    try
                    {
                        // Only accept the last four characters if they are numeric
                        Integer.parseInt(rawString);
                        return rawString;
                    }
                    catch (NumberFormatException exception)
                    {
                        TPUtility.logErrorInCrashlytics("Error", "Unable to parse cardLast4Int to integer.");
                    }
                }
                else
                    TPUtility.logErrorInCrashlytics("Error", "'default_source' object value is no more than 4.");
            }
            else
                TPUtility.logErrorInCrashlytics("Error", "'data' object from 'profile' is null or does not contain 'default_source' key.");
        }

        return "";
    }

    /**
     * Each role carries a short code used for matching server text. toString returns that code,
     * and none has the empty code.
     */
    public enum UserType
    {
        none(""),
        manager("MA"),
        trainer("TR"),
        independent("IN"),
        owner("OW"),
        client("CL"),
        admin("OR"),
        superAdmin("SA"),
        lead("LE");

        private String value = "";

        UserType(String value)
        {
            this.value = value;
        }

        /**
         * The match ignores case but not surrounding spaces. For example, "tr" gives trainer, ""
         * gives none, and an unknown code or null gives null.
         */
        public static UserType fromString(String value)
        {
            for (UserType type : UserType.values())
                if (type.value.equalsIgnoreCase(value))
                    return type;

            return null;
        }

        /**
         * The argument is trimmed and upper-cased before the exact comparison, so " tr " matches
         * trainer. It must be non-null.
         */
        public Boolean isEqual(String value)
        {
            return this.value.equals(value.trim().toUpperCase());
        }

        @Override
        public String toString()
        {
            return value;
        }
    }
}
