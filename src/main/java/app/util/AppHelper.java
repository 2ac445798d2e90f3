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
