package app.util;

import android.content.Context;
import android.content.Intent;

import com.ralrofen.mobile.nc.app.MainActivity1;
import com.ralrofen.mobile.nc.app.MainActivity2;

/**
 * The brand settings and the home screen each brand key opens.
 */
public class ActivityNavigator {
    // "1" opens the default home screen, any other key the Muttareb one
    public static String secondActivityKey = "2";
    public static boolean showFooter = true;
    public static boolean showWebUrl = true;
    public static boolean useClearTop = false;
    public static boolean featuresEnabled = true;

    public static void openActivityForKey(Context context, String key) {
        Intent intent = new Intent(context, "1".equals(key) ? MainActivity1.class : MainActivity2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
