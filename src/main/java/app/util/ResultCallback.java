package app.util;

import android.net.Uri;

/**
 * Receives the picture GalleryActivity got: success, the result, the caller's request mode and the picture's Uri.
 */
public interface ResultCallback {
    void onResult(boolean success, Object data, int requestMode, Uri uri);
}
