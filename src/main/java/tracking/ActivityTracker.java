package tracking;

import android.content.Context;

/**
 * Remembers the screen the user is on.
 */
public class ActivityTracker {
    public static Context current;

    public static void track(Context context) {
        current = context;
    }
}
