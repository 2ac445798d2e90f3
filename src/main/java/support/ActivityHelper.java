package support;

import android.app.Activity;

/**
 * Helper object a screen keeps for itself (created in onCreate, holds the screen).
 */
public class ActivityHelper {
    private final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }
}
