// Stand-in for Android-Image-Cropper 2.8 (not served): CropImageView, of which the app uses only CropResult.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/** Holder of the crop result type (the real class is the crop view itself; the app never creates one). */
public class CropImageView {
    /** The outcome of a crop: the cropped picture's Uri, or the error. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
