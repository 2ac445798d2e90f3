/*
 * Builds a bottom-anchored dialog with one button per title followed by a cancel button, and tells
 * a listener which action was tapped and that the sheet closed. The Builder writes straight into a
 * fresh sheet, and show() adds it to the fragment manager. The chosen flag links the click to the
 * dismissal: onDismiss reports isCancel as true unless an action button was tapped first. The
 * button background and text color are static, so every sheet shares them.
 */
package com.ralrofen.mobile.nc.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A sheet of actions shown at the bottom of the screen, with a cancel button.
 */
public class ActionSheet extends DialogFragment {
    /**
     * 0 keeps the Button's default background.
     */
    public static int backgroundResource;
    /**
     * A color int of 0 is fully transparent, so this must be set before a sheet is shown.
     */
    public static int textColor;

    private String cancelTitle;
    /**
     * With no titles, the sheet shows only the cancel button.
     */
    private String[] titles = new String[0];
    private boolean cancelableOnTouchOutside;
    private ActionSheetListener listener;
    /**
     * Set by an action tap and read in onDismiss.
     */
    private boolean chosen;

    public interface ActionSheetListener {
        void onActionSelected(ActionSheet actionSheet, int index);

        void onDismissed(ActionSheet actionSheet, boolean isCancel);
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(requireContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        // The <= gives one extra pass, and that last index is the cancel button. With titles {"A",
        // "B"}, indexes 0 and 1 are actions and 2 is cancel.
        for (int i = 0; i <= titles.length; i++) {
            final int index = i;
            Button button = new Button(requireContext());
            button.setText(i < titles.length ? titles[i] : cancelTitle);
            button.setTextColor(textColor);
            if (backgroundResource != 0)
                button.setBackgroundResource(backgroundResource);
            button.setOnClickListener(v -> {
                // The cancel button only dismisses, and chosen stays false.
                if (index < titles.length) {
                    // Set before the callback and before dismiss(), so the onDismiss that follows
                    // reports isCancel false.
                    chosen = true;
                    if (listener != null)
                        listener.onActionSelected(this, index);
                }
                dismiss();
            });
            panel.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        dialog.setContentView(panel);
        // Defaults to false, so outside taps close the sheet only when the builder enables it.
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every close, including back presses and outside taps, which report isCancel
        // true.
        super.onDismiss(dialog);
        if (listener != null)
            listener.onDismissed(this, !chosen);
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private final ActionSheet sheet = new ActionSheet();

        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            sheet.cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            sheet.titles = titles;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            // Uses DialogFragment's own cancelable flag, which controls whether back and outside
            // taps can close the sheet.
            sheet.setCancelable(cancelable);
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            sheet.listener = listener;
            return this;
        }

        public ActionSheet show() {
            // The sheet is added under the fixed tag "actionSheet".
            sheet.show(fragmentManager, "actionSheet");
            return sheet;
        }
    }
}
