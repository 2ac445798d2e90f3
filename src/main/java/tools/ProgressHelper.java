package tools;

import android.app.Activity;

/**
 * Progress indicator of a screen (the screens show the shared one through WebServiceClient.showProgress).
 */
public class ProgressHelper {
    private final Activity activity;

    public ProgressHelper(Activity activity) {
        this.activity = activity;
    }
}
