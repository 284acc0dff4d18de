package us.jalrinor.library.core;

import java.util.ArrayList;
import us.jalrinor.library.model.TPAssessmentTemplate;
import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of TPController.getClientAssessment.
 */
interface IClientAssessmentTPController {
    /**
     * Called with the client's assessments.
     */
    void onSuccess(ArrayList<TPAssessmentTemplate> assessments);

    /**
     * Called when the fetch failed.
     */
    void onFail(TPEnums.TPErrors error);
}
