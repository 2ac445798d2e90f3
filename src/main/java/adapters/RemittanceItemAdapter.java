/*
 * Shows each RemittanceItem as a row with a check box labelled with the item's name and two text
 * fields for its amount and notes, and writes every edit back into the item object. Listeners are
 * attached only when a row view is first inflated. On each bind the row's three views are tagged
 * with the item now shown, so a recycled row writes into that item. The list is held in a static
 * field, so every instance reads the list handed to the adapter built last.
 */
package adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ralrofen.mobile.nc.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the deposit notice's breakdown: a check box with the item's name, its amount and notes, written back into the items.
 */
public class RemittanceItemAdapter extends BaseAdapter {
    // the items of the list on screen (read by the screen when it sends)
    public static List<RemittanceItem> items;
    private final Context context;

    public RemittanceItemAdapter(Context context, ArrayList<RemittanceItem> list) {
        this.context = context;
        items = list;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.item_remittance, parent, false);
            final CheckBox check = row.findViewById(R.id.chk_remm_item);
            final EditText amount = row.findViewById(R.id.txt_remm_item_amount);
            final EditText notes = row.findViewById(R.id.txt_remm_item_notes);
            // The item is read from the tag when the event fires, not captured here, because this
            // view is later reused for other positions.
            check.setOnCheckedChangeListener((button, on) -> ((RemittanceItem) check.getTag()).setChecked(on));
            amount.addTextChangedListener(new Writer(amount, true));
            notes.addTextChangedListener(new Writer(notes, false));
        }
        RemittanceItem item = items.get(position);
        CheckBox check = row.findViewById(R.id.chk_remm_item);
        EditText amount = row.findViewById(R.id.txt_remm_item_amount);
        EditText notes = row.findViewById(R.id.txt_remm_item_notes);
        // Tags are set before the setChecked and setText calls below. Those calls fire the
        // listeners, which then write the item's own values back into the same item and not into
        // the item this row showed before.
        check.setTag(item);
        amount.setTag(item);
        notes.setTag(item);
        check.setText(item.getName());
        check.setChecked(item.isChecked());
        // An empty field stands for a null amount, and the amount Writer turns empty text back
        // into null, so binding keeps the amount null.
        amount.setText(item.getAmount() == null ? "" : item.getAmount());
        // Binding a null note shows "", and the notes Writer then stores "" in the item, so after
        // a bind the notes are never null.
        notes.setText(item.getNotes() == null ? "" : item.getNotes());
        return row;
    }

    /** Writes a field's text into the item the row shows. */
    private static final class Writer implements TextWatcher {
        private final EditText field;
        /**
         * true writes to setAmount, where empty text becomes null; false writes to setNotes, where
         * empty text stays "".
         */
        private final boolean isAmount;

        Writer(EditText field, boolean isAmount) {
            this.field = field;
            this.isAmount = isAmount;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            RemittanceItem item = (RemittanceItem) field.getTag();
            // No item is tagged before the row's first bind; edits made before then are dropped.
            if (item == null)
                return;
            // Text is trimmed before it is stored, so a typed " 50 " is kept as "50".
            String text = s.toString().trim();
            if (isAmount)
                item.setAmount(text.isEmpty() ? null : text);
            else
                item.setNotes(text);
        }
    }
}
