package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Picture and receipt helpers: a picture as the Base64 JPEG text the server takes, and the receipt and report
 * HTML the server sends.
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

    // the receipt text as the server sent it after "OK#", without line breaks and surrounding blanks
    public static String normalize(String text) {
        return text == null ? "" : text.replace("\r", "").replace("\n", "").trim();
    }

    public static boolean isAllowed(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // the page the viewer loads: the receipt inside a right-to-left UTF-8 page named after the template
    public static String resolveValue(Context context, String html, String name) {
        if (html.toLowerCase().contains("<html"))
            return html;
        return "<html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>" + html + "</body></html>";
    }
}
