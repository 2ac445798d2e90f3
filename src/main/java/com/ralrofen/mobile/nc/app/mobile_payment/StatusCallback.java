/*
 * Callback that reports a success flag together with a status message string.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

interface StatusCallback {
    void onStatus(boolean success, String message);
}
