/*
 * Callback that receives the transfer choice together with the amount and notes strings.
 */
package com.ralrofen.mobile.nc.app;

interface TransferCallback {
    void onTransfer(boolean doTransfer, String amount, String notes);
}
