package us.jalrinor.library.core;

import java.util.ArrayList;
import us.jalrinor.library.model.TPProtocolGroup;
import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of TPController.getProtocolGroups.
 */
interface IProtocolGroupTPController {
    /**
     * Called with the protocol groups.
     */
    void onSuccess(ArrayList<TPProtocolGroup> protocolGroups);

    /**
     * Called when the fetch failed.
     */
    void onFail(TPEnums.TPErrors error);
}
