package tracking;

import android.content.Context;

/**
 * Where the screens report themselves as they open; nothing here reads them.
 */
public class ActivityTracker {

    public static void track(Context context) {
    }
}
