package us.jalrinor.library.core;

import us.jalrinor.library.model.TPAppTraining;
import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of TPController.fetchAppTraining.
 */
interface IAppTrainingTPController {
    /**
     * Called with the onboarding training.
     */
    void onSuccess(TPAppTraining appTraining);

    /**
     * Called when the fetch failed.
     */
    void onFail(TPEnums.TPErrors error);
}
