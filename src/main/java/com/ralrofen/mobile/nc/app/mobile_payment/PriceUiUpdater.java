/*
 * Runnable that copies the dialog's offerValue into its amount text view, reaching the dialog
 * through the thread's watcher.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

class PriceUiUpdater implements Runnable {
    private final PriceUpdateThread thread;

    PriceUiUpdater(PriceUpdateThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        // Any exception thrown while setting the text is caught and dropped.
        try {
            thread.watcher.dialog.amountValue.setText(thread.watcher.dialog.offerValue);
        }catch (Exception e){

        }
    }
}
