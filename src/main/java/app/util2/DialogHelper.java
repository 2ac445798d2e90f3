package app.util2;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

/**
 * Static helper showing a two-button message dialog with custom fonts.
 */

public class DialogHelper {
    /**
     * The listener and the dialog are static, so one listener serves every dialog, and each new
     * showDialog replaces the tracked dialog.
     */
    public static ConfirmListener callback;
    static Dialog dialog;
    public static boolean showing = false;

    /**
     * Rebind the callback.
     * @param newCallback Target method to call back
     */
    public static void setConfirmListener(ConfirmListener newCallback) {
        callback = newCallback;
    }

    /**
     * Dismiss current dialog window.
     */
    public static void dismissDialog() {
        // Any exception is swallowed, so calling this before any dialog was shown does nothing.
        try {
            dialog.dismiss();
        }
        catch (Exception e) {
            //catch dismiss exceptions
        }
    }

    /**
     * Apply custom font of given size to a text view.
     * @param ctx Context whose assets hold the font
     * @param tv Target text view
     * @param font Name of custom font asset
     * @param size Font size
     */
    public static void applyTextFont(Context ctx, TextView tv, String font, float size) {
        try {
            // The size is set before the typeface, so a missing font asset still leaves the size
            // applied.
            tv.setTextSize(size);

            tv.setTypeface(Typeface.createFromAsset(ctx.getApplicationContext().getAssets(),
                    String.format(Locale.US, "fonts/%s", font)));
        } catch (Exception e) {
            //catch font exceptions
        }
    }

    /**
     * Apply custom font of given size to button.
     * @param ctx Context whose assets hold the font
     * @param tv Button to format
     * @param font Font name as string, stored in assets
     * @param size Font size
     */
    public static void applyButtonFont(Context ctx, Button tv, String font, float size) {
        try {
            tv.setTextSize(size);

            tv.setTypeface(Typeface.createFromAsset(ctx.getApplicationContext().getAssets(),
                    String.format(Locale.US, "fonts/%s", font)));
        } catch (Exception e) {
            //catch font exceptions
        }
    }

    /**
     * Show an uncancellable fullscreen dialog; a button with blank caption is hidden.
     * @param context Activity context
     * @param header Title text
     * @param content Message text
     * @param affirm Caption of the button reporting true
     * @param dismiss Caption of the button reporting false
     */
    @TargetApi(21)
    public static void showDialog(Context context, String header, String content, String affirm, String dismiss) {
        // The click listeners close this local instance, so each dialog dismisses itself even
        // after a later call replaces the static field.
        final Dialog current = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog = current;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close it; only the two buttons do.
        dialog.setCancelable(false);
        dialog.setContentView(DialogResIds.dialogLayout);

        //title text
        TextView mTitle = (TextView) dialog.findViewById(DialogViewIds.titleId);
        mTitle.setText(header);

        //text content
        TextView mContent = (TextView) dialog.findViewById(DialogViewIds.messageId);
        mContent.setText(content);

        //set fonts and sizes
        applyTextFont(context, mTitle, "generator_black.ttf", 20);
        applyTextFont(context, mContent, "amine_mod.ttf", 22);

        //set window animation
        dialog.getWindow().getAttributes().windowAnimations = WindowAnimIds.windowAnimStyle;

        //text positive button
        Button mPositive = (Button) dialog.findViewById(DialogViewIds.positiveId);
        mPositive.setText(affirm);
        //set fonts and sizes
        applyButtonFont(context, mPositive, "a1.ttf", 14);


        //text negative button
        Button mNegative = (Button) dialog.findViewById(DialogViewIds.negativeId);
        mNegative.setText(dismiss);
        // INVISIBLE keeps the button's space so the layout does not shift. Both captions must be
        // non-null for trim().
        if(dismiss.trim().equals("")) { mNegative.setVisibility(View.INVISIBLE); } else { mNegative.setVisibility(View.VISIBLE); }
        if(affirm.trim().equals("")) { mPositive.setVisibility(View.INVISIBLE); } else { mPositive.setVisibility(View.VISIBLE); }
        //set fonts and sizes
        applyButtonFont(context, mNegative, "a1.ttf", 14);


        mPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //handle the ok button
                if(callback != null) callback.onConfirm(true);
                current.dismiss();
            }
        });


        mNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //handle the cancel button
                if(callback != null) callback.onConfirm(false);
                current.dismiss();
            }
        });


        showing = true;
        //show dialog
        dialog.show();
    }
}
