package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Base of the screens that check and request runtime permissions.
 */
public class PermissionActivity extends Activity {
    // show the rationale screen when a permission is refused
    public boolean showRationale;

    public static boolean isPermissionGranted(Context context, String permission) {
        return Build.VERSION.SDK_INT < 23
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Asks for the permission when the context is a screen; the application context cannot ask.
    public void requestPermission(String permission, Context context) {
        if (context instanceof Activity && Build.VERSION.SDK_INT >= 23)
            ((Activity) context).requestPermissions(new String[]{permission}, 1);
    }
}
