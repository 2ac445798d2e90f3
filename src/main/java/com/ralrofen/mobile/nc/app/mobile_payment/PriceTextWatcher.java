/*
 * Watches an editable price field, and after every edit it starts a new PriceUpdateThread, passing
 * itself and the edited text. The dialog and the five transaction strings are fixed at
 * construction, so the thread can reach them through this watcher. The before-change and
 * during-change hooks do nothing.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

import android.text.Editable;
import android.text.TextWatcher;

class PriceTextWatcher implements TextWatcher {
    final YMDialog dialog;
    final String transId;
    final String isDefault;
    final String userToken;
    final String operToken;
    final String catId;

    PriceTextWatcher(YMDialog dialog, String transId, String isDefault, String userToken, String operToken, String catId) {
        this.dialog = dialog;
        this.transId = transId;
        this.isDefault = isDefault;
        this.userToken = userToken;
        this.operToken = operToken;
        this.catId = catId;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A new thread is started for each edit, so fast typing can leave several running at once.
        new PriceUpdateThread(this, s).start();
    }
}
