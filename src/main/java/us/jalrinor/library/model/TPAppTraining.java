package us.jalrinor.library.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

/**
 * TPAppTraining holds the onboarding training of a user, split into up to three phases.
 * It is parsed from the "onboarding" attribute of a JSON object.
 *
 */
public class TPAppTraining implements Comparable<TPAppTraining> {

    /**
     * objectId is -1 when the onboarding id is null. It is 0 when there is no onboarding attribute
     * at all.
     */
    private int objectId;
    private TPAppTrainingPhase1 phase1;
    private TPAppTrainingPhase2 phase2;
    private TPAppTrainingPhase3 phase3;

    /**
     * Default constructor
     */
    private TPAppTraining() {
    }

    /**
     * Constructor for a TPAppTraining
     *
     * @param objectId Object ID for this TPAppTraining
     * @param phase1   TPAppTrainingPhase1
     * @param phase2   TPAppTrainingPhase2
     * @param phase3   TPAppTrainingPhase3
     */
    public TPAppTraining(int objectId, TPAppTrainingPhase1 phase1, TPAppTrainingPhase2 phase2, TPAppTrainingPhase3 phase3) {
        this.objectId = objectId;
        this.phase1 = phase1;
        this.phase2 = phase2;
        this.phase3 = phase3;
    }

    /**
     * Constructor with a JSONOBject, it parses the JSON file and tries to create a full object. Depending on the JSON
     * completeness it throws a {@link org.json.JSONException JSONException}
     *
     * @param jsonObject JSONObject used for parsing
     * @throws JSONException when the JSONObject doesn't have all the required information
     */
    public TPAppTraining(JSONObject jsonObject) throws JSONException {
        this();
        JSONObject tempObject;
        // A missing or null "onboarding" only logs. The object keeps ID 0 and null phases, and no
        // exception is thrown.
        if (jsonObject.has("onboarding")&&!jsonObject.isNull("onboarding")) {
            tempObject = jsonObject.getJSONObject("onboarding");
            // When TPUtility.checkJSONObjectForNull reports the id as null, the ID becomes -1
            // instead of throwing.
            this.objectId = (TPUtility.checkJSONObjectForNull(tempObject, "id")) ? -1 : tempObject.getInt("id");

            // Each phase is optional, so a missing or null phase leaves its getter returning null.
            // A phase value that is not an object makes getJSONObject throw JSONException.
            if (tempObject.has("phase_1")&&!tempObject.isNull("phase_1")) {
                JSONObject phaseObject = tempObject.getJSONObject("phase_1");
                this.phase1 = new TPAppTrainingPhase1(phaseObject);
            }
            if (tempObject.has("phase_2")&&!tempObject.isNull("phase_2")) {
                JSONObject phaseObject = tempObject.getJSONObject("phase_2");
                this.phase2 = new TPAppTrainingPhase2(phaseObject);
            }
            if (tempObject.has("phase_3")&&!tempObject.isNull("phase_3")) {
                JSONObject phaseObject = tempObject.getJSONObject("phase_3");
                this.phase3 = new TPAppTrainingPhase3(phaseObject);
            }
        } else{
            Log.i("TPAppTraining", "TPAppTraining: JSON has no attribute onboarding");
        }
    }

    /**
     * checks if it's the same onboarding process
     *
     * @param o TPAppTraining to compare with
     * @return true if both TPAppTrainings have the same ID
     */
    @Override
    public boolean equals(Object o) {
        // Only objectId is compared and the phases are ignored, so two trainings parsed without an
        // id (both -1) are equal.
        return (o instanceof TPAppTraining && ((TPAppTraining) o).objectId == objectId);
    }

    @Override
    public int hashCode() {
        return objectId;
    }

    /**
     * checks if it's the same onboarding process, based on {@link #equals(Object o) #equal}
     *
     * @param tpAppTraining TPAppTraining to check for
     * @return 0 if both share the same object ID, a negative or positive value ordered by object ID otherwise
     */
    @Override
    public int compareTo(TPAppTraining tpAppTraining) {
        return objectId < tpAppTraining.objectId ? -1 : (objectId == tpAppTraining.objectId ? 0 : 1);
    }

    /**
     * Returns the TPAppTrainingPhase1 {@link TPAppTrainingPhase1}
     *
     * @return TPAppTrainingPhase1
     */
    public TPAppTrainingPhase1 getPhase1() {
        return phase1;
    }

    /**
     * Returns the TPAppTrainingPhase2 {@link TPAppTrainingPhase2}
     *
     * @return TPAppTrainingPhase2
     */
    public TPAppTrainingPhase2 getPhase2() {
        return phase2;
    }

    /**
     * Returns the TPAppTrainingPhase3 {@link TPAppTrainingPhase3}
     *
     * @return TPAppTrainingPhase3
     */
    public TPAppTrainingPhase3 getPhase3() {
        return phase3;
    }
}
