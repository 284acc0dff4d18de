// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), written from the project's calls.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts CropImageActivity on a picked image and reads back what it returns.
 */
public final class CropImage {

    /** Request code the crop activity is started with. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    /** Result code of a crop that failed; the result then holds the error. */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_FIX_ASPECT_RATIO = "CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    /**
     * @param uri the image to crop
     * @return a builder for the crop activity
     */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * @param data the intent the crop activity returned
     * @return its result, or null when it returned none
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult(data.getData(), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    /**
     * Options of one crop, and its start.
     */
    public static final class ActivityBuilder {

        private final Intent intent = new Intent();

        private ActivityBuilder(Uri uri) {
            this.intent.putExtra(EXTRA_SOURCE, uri);
        }

        /**
         * Sets the width to height ratio of the crop.
         */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            this.intent.putExtra(EXTRA_ASPECT_X, aspectRatioX);
            this.intent.putExtra(EXTRA_ASPECT_Y, aspectRatioY);
            return this;
        }

        /**
         * Sets whether the crop keeps the aspect ratio.
         */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.intent.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            return this;
        }

        /**
         * Sets when the crop window shows guidelines; this crop draws none, so the setting is ignored.
         */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /**
         * Starts CropImageActivity; its result arrives under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
         */
        public void start(Activity activity) {
            this.intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(this.intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * What a crop returned: the cropped image's Uri, or the error that stopped it.
     */
    public static final class ActivityResult {

        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /**
         * @return the cropped image, a JPEG file in the cache dir; null after an error
         */
        public Uri getUri() {
            return this.uri;
        }

        /**
         * @return the error that stopped the crop, or null
         */
        public Exception getError() {
            return this.error;
        }
    }
}
