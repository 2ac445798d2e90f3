/*
 * Callback that takes a single message string and returns nothing.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

interface MessageCallback {
    void onMessage(String message);
}
