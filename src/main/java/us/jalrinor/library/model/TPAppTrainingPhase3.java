package us.jalrinor.library.model;

import org.json.JSONObject;

/**
 * Phase 3 of a user's onboarding training: the "phase_3" object of "onboarding", with its steps.
 */
public class TPAppTrainingPhase3 {
    private JSONObject steps;

    /**
     * @param json the "phase_3" JSON object
     */
    public TPAppTrainingPhase3(JSONObject json) {
        this.steps = json;
    }
}
