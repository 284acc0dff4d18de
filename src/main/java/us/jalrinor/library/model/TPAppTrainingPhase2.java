package us.jalrinor.library.model;

import org.json.JSONObject;

/**
 * Phase 2 of a user's onboarding training: the "phase_2" object of "onboarding", with its steps.
 */
public class TPAppTrainingPhase2 {
    private JSONObject steps;

    /**
     * @param json the "phase_2" JSON object
     */
    public TPAppTrainingPhase2(JSONObject json) {
        this.steps = json;
    }
}
