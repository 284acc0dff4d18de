/*
 * Represents one target set in a workout template (repetitions, weight, time in seconds and
 * notes), with all storage in TPAbstractSet. Equality and ordering use only the object id.
 */
package us.jalrinor.library.model;

import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

public class TPTemplateSet extends TPAbstractSet implements Comparable<TPTemplateSet>
{
    public TPTemplateSet(int objectId,
                         int assignedRepetitions,
                         double assignedWeight,
                         double assignedTimeSeconds,
                         String trainerNotes)
    {
        super(objectId,
              assignedRepetitions,
              assignedWeight,
              assignedTimeSeconds,
              trainerNotes);
    }

    public TPTemplateSet(JSONObject json) throws JSONException
    {
        // JSON keys are rep, weight, time and details. Null or missing values become 0, 0.0, 0.0
        // and "", and a missing id becomes -1. As a result, sets without ids all have id -1 and
        // compare equal.
        super(TPUtility.checkJSONObjectForNull(json, "id") ? -1 : json.getInt("id"),
                TPUtility.checkJSONObjectForNull(json, "rep") ? 0 : json.getInt("rep"),
                TPUtility.checkJSONObjectForNull(json, "weight") ? 0.0 : json.getDouble("weight"),
                TPUtility.checkJSONObjectForNull(json, "time") ? 0.0 : json.getDouble("time"),
                TPUtility.checkJSONObjectForNull(json, "details") ? "" : json.getString("details").trim());
    }


    @Override
    public boolean equals(Object object)
    {
        boolean result = false;

        if (object instanceof TPTemplateSet)
        {
            TPTemplateSet obj = (TPTemplateSet) object;
            // Reps, weight, time and notes do not affect equality.
            result = getObjectId() == obj.getObjectId();
        }

        return result;
    }

    @Override
    public int compareTo(TPTemplateSet another)
    {
        return Integer.compare(getObjectId(), another.getObjectId());
    }
}
