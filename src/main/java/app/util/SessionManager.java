package app.util;

import android.content.Context;

import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

/**
 * Ends a screen's session when the login state is gone: back to the login screen.
 */
public class SessionManager {
    public static void logout(Context context) {
        WebAPIAsync.redirectToLogin(context);
    }
}
