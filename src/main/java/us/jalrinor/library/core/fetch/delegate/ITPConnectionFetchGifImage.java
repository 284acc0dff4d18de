package us.jalrinor.library.core.fetch.delegate;

import java.io.InputStream;

/**
 * Callback of the download of an animated image.
 */
public interface ITPConnectionFetchGifImage {
    /**
     * Called with the stream of the image.
     */
    void getResult(InputStream inputStream);

    /**
     * Called with a TPErrors or an Exception.
     */
    void errorOccurred(Object error);
}
