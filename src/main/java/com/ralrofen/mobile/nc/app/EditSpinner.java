package com.ralrofen.mobile.nc.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import app.util.ResultCallback2;

/**
 * A text field with a drop-down list: picking an item writes its label and hands the item to the callback.
 */
public class EditSpinner extends EditText {
    private final ListPopupWindow popup;
    private ListAdapter adapter;
    private ResultCallback2 callback;

    public EditSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        popup = new ListPopupWindow(context);
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, position, id) -> {
            Object item = adapter.getItem(position);
            setText(item.toString());
            popup.dismiss();
            if (callback != null)
                callback.accept(item);
        });
        setOnClickListener(this::showDropDown);
    }

    private void showDropDown(View view) {
        if (adapter != null && adapter.getCount() > 0)
            popup.show();
    }

    // false: the text can only be picked from the list
    public void setEditable(boolean editable) {
        setFocusable(editable);
        setFocusableInTouchMode(editable);
        setCursorVisible(editable);
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        popup.setAdapter(adapter);
    }

    public void setSelectionCallback(ResultCallback2 callback) {
        this.callback = callback;
    }
}
