package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Helpers for the receipt pages the server returns.
 */
public class ImageUtils {
    // The receipt text after "OK#", without the line breaks the reply may carry.
    public static String normalize(String text) {
        return text == null ? "" : text.replace("\r", "").replace("\n", "").trim();
    }

    // True when the package (e.g. the system WebView) is installed.
    public static boolean isAllowed(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // The receipt as a complete right-to-left page titled with the given name.
    public static String resolveValue(Context context, String html, String name) {
        return "<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body dir=\"rtl\">" + html
                + "</body></html>";
    }
}
