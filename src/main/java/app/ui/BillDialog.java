/*
 * Shows a dialog that cannot be cancelled, with bill texts and two buttons, and reports which
 * button was tapped to the single static listener. The listener and the dialog are static fields
 * read when a button is clicked, so a later showBill or setConfirmListener call changes what an
 * open dialog's buttons dismiss and notify.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util2.ConfirmListener;

import com.ralrofen.mobile.nc.app.R;

/** The bill of a water/electricity payment (account, amount, cost) with continue / cancel. */
public class BillDialog {
    /**
     * Read at click time; while it is null, the answer is dropped after the dialog closes.
     */
    static ConfirmListener listener;
    static Dialog dialog;

    public static void setConfirmListener(ConfirmListener confirmListener) {
        listener = confirmListener;
    }

    /** values = {account, amount, cost}; units = the units of amount and cost. */
    public static void showBill(Context ctx, String[] values, String[] units, String title, String positiveText, String negativeText) {
        // values needs at least three entries and units at least two. For example, values {"A1",
        // "50", "900"} with units {"u1", "u2"} shows amount "50 u1" and cost "900 u2".
        dialog = new Dialog(ctx);
        // The back key does not close the dialog; only the two buttons do.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_bill);
        ((TextView) dialog.findViewById(R.id.bill_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.bill_account)).setText(values[0]);
        ((TextView) dialog.findViewById(R.id.bill_amount)).setText(values[1] + " " + units[0]);
        ((TextView) dialog.findViewById(R.id.bill_cost)).setText(values[2] + " " + units[1]);
        Button positive = dialog.findViewById(R.id.bill_continue);
        Button negative = dialog.findViewById(R.id.bill_cancel);
        positive.setText(positiveText);
        negative.setText(negativeText);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses whatever dialog the static field holds when the button is tapped.
                dialog.dismiss();
                // Continue answers true and cancel answers false.
                if (listener != null) listener.onConfirm(true);
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) listener.onConfirm(false);
            }
        });
        dialog.show();
    }
}
