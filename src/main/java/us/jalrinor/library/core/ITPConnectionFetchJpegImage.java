package us.jalrinor.library.core;

import android.graphics.Bitmap;

/**
 * Callback of a TPConnection image request.
 */
interface ITPConnectionFetchJpegImage {
    /**
     * Called with the image.
     */
    void getResult(Bitmap bitmap);

    /**
     * Called with a TPErrors or a VolleyError.
     */
    void errorOccurred(Object error);
}
