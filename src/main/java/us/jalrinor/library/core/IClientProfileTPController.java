package us.jalrinor.library.core;

import us.jalrinor.library.model.TPClient;
import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of TPController.fetchClientProfile.
 */
interface IClientProfileTPController {
    /**
     * Called with the client.
     */
    void onSuccess(TPClient client);

    /**
     * Called when the fetch failed.
     */
    void onFail(TPEnums.TPErrors error);
}
