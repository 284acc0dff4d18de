/*
 * Holds one prescribed set of a client exercise, which is an id, assigned reps, weight, time and a
 * details text, stored through TPAbstractSet. A set is built either from plain values or from a
 * JSON object. Ordering and equality both look only at the object id.
 */
package us.jalrinor.library.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

public class TPClientSet extends TPAbstractSet implements Comparable<TPClientSet>, Serializable {
    private TPClientSet() {
    }

    public TPClientSet(int objectId, int assigned_rep, double assignedWeight, double assignedTime, String details) {
        // details must be non-null, because it is trimmed before being passed up.
        super(objectId, assigned_rep, assignedWeight, assignedTime, details.trim());
    }

    public TPClientSet(JSONObject object) throws JSONException {
        // Any key that is missing or null falls back to a default: id -1, reps 0, weight and time
        // 0.0, details empty. The time value is read from the key "time".
        super(TPUtility.checkJSONObjectForNull(object, "id") ? -1 : object.getInt("id"),
                TPUtility.checkJSONObjectForNull(object, "assigned_rep") ? 0 : object.getInt("assigned_rep"),
                TPUtility.checkJSONObjectForNull(object, "assigned_weight") ? 0.0 : object.getDouble("assigned_weight"),
                TPUtility.checkJSONObjectForNull(object, "time") ? 0.0 : object.getDouble("time"),
                TPUtility.checkJSONObjectForNull(object, "details") ? "" : object.getString("details").trim());
    }

    @Override
    public int compareTo(TPClientSet entry) {
        // Sorts ascending by object id; for example, ids 3 and 7 give a negative result.
        return Integer.compare(getObjectId(), entry.getObjectId());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TPClientSet) {
            TPClientSet set = (TPClientSet) obj;
            return getObjectId() == set.getObjectId();
        } else return false;
    }

    @Override
    public String toString() {
        // Builds a multi-line debug text with one labelled field per line.
        String id = "Id: " + getObjectId();
        String assignedReps = "\nAssignedReps: " + getAssignedReps();
        String assignedTime = "\nAssignedTime: " + getAssignedTime();
        String assignedWeight = "\nAssignedWeight: " + getAssignedWeight();
        String details = "\nDetails: " + getDetails();

        return id + assignedReps + assignedTime + assignedWeight + details ;
    }
}
