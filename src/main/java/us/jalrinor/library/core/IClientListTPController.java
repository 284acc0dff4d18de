package us.jalrinor.library.core;

import java.util.ArrayList;
import us.jalrinor.library.model.TPClient;

/**
 * Callback of TPController.getClientList.
 */
interface IClientListTPController {
    /**
     * Called with the clients.
     */
    void onSuccess(ArrayList<TPClient> clients);

    /**
     * Called with the reason the list failed.
     */
    void onFail(String message);
}
