package us.jalrinor.library.model;

import org.json.JSONObject;

/**
 * Phase 1 of a user's onboarding training: the "phase_1" object of "onboarding", with its steps.
 */
public class TPAppTrainingPhase1 {
    private JSONObject steps;

    /**
     * @param json the "phase_1" JSON object
     */
    public TPAppTrainingPhase1(JSONObject json) {
        this.steps = json;
    }
}
