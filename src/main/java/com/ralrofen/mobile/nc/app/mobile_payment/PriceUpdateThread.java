package com.ralrofen.mobile.nc.app.mobile_payment;

import android.text.Editable;
import android.util.Log;

import com.ralrofen.mobile.nc.app.BaseActivity;

import app.model.Recharge;

/**
 * Recalculates the offer for the cost field and hands the result to PriceUiUpdater.
 */
class PriceUpdateThread extends Thread {
    final PriceTextWatcher watcher;
    private final Editable editable;

    PriceUpdateThread(PriceTextWatcher watcher, Editable editable) {
        this.watcher = watcher;
        this.editable = editable;
    }

    @Override
    public void run() {
        // Wait briefly so the price is recalculated after typing settles
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // This runs in finally, so it also runs when the sleep is interrupted; input of one
            // character or none skips the lookup.
            if (editable.length() > 1) {
                try {
                    // Lookups only happen when the plan's pricing mode is "1".
                    if (YMDialog.pricingMode.equals("1")) {
                        if (watcher.transId.equals("81") || watcher.transId.equals("72")) {
                            String unitPrice="";
                            if(watcher.transId.equals("81")){
                                unitPrice = YMDialog.settings.getSysParamOr("MTNSellPriceOpenUnits", "1.195");
                            }else if(watcher.transId.equals("72")){
                                unitPrice = YMDialog.settings.getSysParamOr("SabaFoneSellPrice", "12");
                            }

                            // editable is the cost field's own text, so basePrice and newPrice
                            // read the same input.
                            Recharge.basePrice = Double.parseDouble(watcher.dialog.costInput.getText().toString());
                            // The quantity is multiplied by the unit price, e.g. "10" with the
                            // default "12" gives "120.0".
                            String newPrice = String.valueOf(Double.parseDouble(editable.toString()) * Double.parseDouble(unitPrice));
                            watcher.dialog.pricingResult = Recharge.lookupPricing(BaseActivity.activityContext, watcher.transId, String.valueOf(watcher.isDefault), newPrice, watcher.userToken, watcher.operToken, watcher.catId);
                            // Only index 1 of the lookup result is kept as the offer.
                            watcher.dialog.offerValue = watcher.dialog.pricingResult[1];
                        }else{
                            watcher.dialog.pricingResult = Recharge.lookupPricing(BaseActivity.activityContext, watcher.transId, String.valueOf(watcher.isDefault), watcher.dialog.costInput.getText().toString(), watcher.userToken, watcher.operToken, watcher.catId);
                            watcher.dialog.offerValue = watcher.dialog.pricingResult[1];
                        }
                        // Views must not be touched from this thread, so the update is posted.
                        watcher.dialog.amountValue.post(new PriceUiUpdater(this));
                    }
                } catch (Exception e) {
                    Log.v("EXX", e.getMessage());
                }
            }
        }
    }
}
