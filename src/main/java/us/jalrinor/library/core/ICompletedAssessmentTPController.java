package us.jalrinor.library.core;

import java.util.ArrayList;
import us.jalrinor.library.model.TPCompletedAssessment;
import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of TPController.getCompletedAssessment.
 */
interface ICompletedAssessmentTPController {
    /**
     * Called with the completed assessments.
     */
    void onSuccess(ArrayList<TPCompletedAssessment> completedAssessments);

    /**
     * Called when the fetch failed.
     */
    void onFail(TPEnums.TPErrors error);
}
