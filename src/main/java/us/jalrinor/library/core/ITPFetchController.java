package us.jalrinor.library.core;

import us.jalrinor.library.utility.TPEnums;

/**
 * Callback of every TPFetchController task.
 */
interface ITPFetchController {
    /**
     * Called with the result, and a null error on success.
     */
    void onComplete(Object result, TPEnums.TPErrors error);
}
