/*
 * Callback that reports whether a confirmation succeeded, along with a message.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

interface ConfirmCallback {
    void onConfirm(boolean success, String message);
}
