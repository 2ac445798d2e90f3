package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Helpers for the receipts and reports the server sends as HTML.
 */
public class ImageUtils {
    // the receipt text as the server sent it after "OK#", without surrounding blanks
    public static String normalize(String text) {
        return text == null ? "" : text.trim();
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
