package us.jalrinor.library.core;

import org.json.JSONObject;

/**
 * Callback of a TPConnection request answered with a JSON object.
 */
interface ITPConnection {
    /**
     * Called with the reply.
     */
    void getResult(JSONObject response);

    /**
     * Called with a TPErrors, a VolleyError or a message.
     */
    void errorOccurred(Object error);
}
