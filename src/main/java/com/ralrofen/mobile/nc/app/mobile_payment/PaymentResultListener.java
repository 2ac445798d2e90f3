/*
 * Listener that receives a payment outcome flag together with its message text.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

interface PaymentResultListener {
    void onPaymentResult(boolean success, String message);
}
