/*
 * Maps one-letter server feedback codes to enum constants in both directions: serverValue gives
 * the code, and getFeedback parses one.
 */
package us.jalrinor.library.model;

public enum ETPFeedback {
    NOFEEDBACK(""),
    MORE("M"),
    EQUAL("E"),
    LESS("L");

    final String feedback;

    ETPFeedback(String f) {
        feedback = f;
    }

    public String serverValue() {
        return feedback;
    }

    static public ETPFeedback getFeedback(String f) {
        ETPFeedback feedback = NOFEEDBACK;
        // Trimming and lowercasing let " M" match MORE, while empty or unknown text leaves
        // NOFEEDBACK.
        String tempFeedback = f.trim().toLowerCase();
        switch (tempFeedback) {
            case "e":
                feedback = EQUAL;
                break;
            case "l":
                feedback = LESS;
                break;
            case "m":
                feedback = MORE;
                break;
        }
        return feedback;
    }
}
