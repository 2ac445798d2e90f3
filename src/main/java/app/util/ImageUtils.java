package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Picture helpers for the uploads: a picture as the Base64 JPEG text the server takes.
 */
public final class ImageUtils {
    private ImageUtils() {
    }

    // JPEG of the picture in Base64 ("" when there is no picture).
    public static String bitmapToBase64(Bitmap bitmap, Context context) {
        if (bitmap == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
