package app.util;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import com.ralrofen.mobile.nc.app.EditSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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

    // A date text with Arabic-Indic digits written with ASCII digits (the server reads ASCII dates).
    public static String normalize(String text) {
        StringBuilder b = new StringBuilder(text);
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            if (c >= '\u0660' && c <= '\u0669')
                b.setCharAt(i, (char) ('0' + c - '\u0660'));
            else if (c >= '\u06F0' && c <= '\u06F9')
                b.setCharAt(i, (char) ('0' + c - '\u06F0'));
        }
        return b.toString();
    }

    // Millis of a date written in the pattern; 0 when it does not parse.
    public long parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(normalize(text)).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public String currentDate() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
    }

    // Puts the items in the spinner's drop-down list (none when the list is null).
    public void fillSpinner(EditSpinner spinner, List<SpinnerItem> items, Context context) {
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                items == null ? new ArrayList<SpinnerItem>() : items));
    }

    // The readable text of a reply field that may come as XML (the tags are dropped).
    public String resolve(String text) {
        return text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }
}
