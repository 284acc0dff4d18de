package us.jalrinor.library.core;

import us.jalrinor.library.model.TPUserProfile;
import us.jalrinor.library.utility.TPEnums;

/**
 * Answers a subscription change with the user's new profile.
 */
public interface ITPSubscribeLeadToPlan {
    /**
     * Called with the profile the server returns.
     */
    void onSuccess(TPUserProfile profile);

    /**
     * Called when the change failed.
     */
    void onFail(TPEnums.TPErrors error);
}
