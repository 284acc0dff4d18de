package us.jalrinor.library.core;

import org.json.JSONArray;

/**
 * Callback of a TPConnection request answered with a JSON array.
 */
interface ITPConnectionList {
    /**
     * Called with the reply.
     */
    void getResult(JSONArray response);

    /**
     * Called with a TPErrors or a VolleyError.
     */
    void errorOccurred(Object error);
}
