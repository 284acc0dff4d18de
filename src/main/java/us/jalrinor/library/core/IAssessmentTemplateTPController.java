package us.jalrinor.library.core;

import java.util.ArrayList;
import us.jalrinor.library.model.TPAssessmentTemplate;
import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of TPController.getAssessmentTemplate.
 */
interface IAssessmentTemplateTPController {
    /**
     * Called with the assessment templates.
     */
    void onSuccess(ArrayList<TPAssessmentTemplate> templates);

    /**
     * Called when the fetch failed.
     */
    void onFail(TPEnums.TPErrors error);
}
