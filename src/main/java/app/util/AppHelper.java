package app.util;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's database with the helpers the screens call on it.
 */
public class AppHelper extends NcDatabaseHelper {
    // a data update is in progress
    public volatile boolean running;

    public AppHelper(Context context) {
        super(context);
    }

    public boolean isRunning() {
        return running;
    }

    // Id of the next stored notification.
    public String nextId() {
        Cursor cu = runQuery("SELECT IFNULL(MAX(CAST(NotifyId AS INTEGER)), 0) + 1 FROM iNotification");
        try {
            return cu.moveToFirst() ? cu.getString(0) : "1";
        } finally {
            cu.close();
        }
    }

    public String currentDate() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
    }
}
