package us.jalrinor.library.core.fetch.delegate;

/**
 * Callback of the post of the favourite exercises.
 */
public interface ITPConnectionPostFavourite {
    /**
     * Called when the server took the favourites.
     */
    void success();

    /**
     * Called with the reason the post failed.
     */
    void failure(String errorMessage);
}
