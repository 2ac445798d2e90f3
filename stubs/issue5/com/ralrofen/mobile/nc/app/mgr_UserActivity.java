// Placeholder (issue 5) so that the payment screens compile while the real screen is outside the build:
// It sits under stubs/issue5/ so that the pom's exclude of the real file does not hide it. Delete it when issue 4 brings src/main/java/com/ralrofen/mobile/nc/app/mgr_UserActivity.java into the build.
package com.ralrofen.mobile.nc.app;

import android.app.Activity;

/** Placeholder of the screen, with only the members the payment screens use. */
public class mgr_UserActivity extends Activity {
    public static String pageTitle = "";
}
