package app.util;

import android.content.Context;

import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

/**
 * Ends an expired session: the app restarts and asks for the password again.
 */
public final class SessionManager {
    private SessionManager() {
    }

    public static void logout(Context context) {
        WebAPIAsync.restartApp(context, true, false, "", "");
    }
}
