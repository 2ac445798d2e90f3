// Placeholder (issue 5) so that the payment screens compile while the real screen is outside the build:
// It sits under stubs/issue5/ so that the pom's exclude of the real file does not hide it. Delete it when issue 4 brings src/main/java/com/ralrofen/mobile/nc/app/RepViewerActivity.java into the build.
package com.ralrofen.mobile.nc.app;

import android.app.Activity;

/** Placeholder of the screen, with only the members the payment screens use. */
public class RepViewerActivity extends Activity {
    public static String reportHtml;
    public static String reportTitle;
    public static boolean visible;
    // the report is the resolved receipt page (a WebView is installed), not the raw HTML
    public static boolean reportLoaded;
}
