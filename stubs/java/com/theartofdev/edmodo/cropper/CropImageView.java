// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), written from the project's calls.
package com.theartofdev.edmodo.cropper;

/**
 * Holds the crop view's options that the project names; the crop itself is done by CropImageActivity.
 */
public final class CropImageView {

    private CropImageView() {
    }

    /**
     * When the crop window's guidelines show.
     */
    public enum Guidelines {
        ON
    }
}
