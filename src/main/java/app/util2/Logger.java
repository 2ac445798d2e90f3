/*
 * Reads and writes string and boolean values in one private shared-preferences file, opened
 * through the application context. Getters fall back to an empty string, false, or true when the
 * key is missing.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper around the app's shared preferences file.
 */

public class Logger {
    private SharedPreferences prefs;

    public Logger(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
    }

    public String get(String name) {
        return prefs != null ? prefs.getString(name, "") : "";
    }

    public boolean getBooleanDefaultTrue(String name) {
        return prefs != null ? prefs.getBoolean(name, true) : true;
    }

    public boolean getBoolean(String name) {
        return prefs != null ? prefs.getBoolean(name, false) : false;
    }

    /**
     * commit writes synchronously and blocks the caller. putBoolean below uses apply, which
     * returns at once and writes in the background.
     */
    public void put(String name, String content) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, content);
        editor.commit();
    }

    public void putBoolean(String where, Boolean what) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(where, what);
        editor.apply();
    }
}
