/*
 * Callback that receives an error description as a single string.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

interface ErrorCallback {
    void onError(String message);
}
