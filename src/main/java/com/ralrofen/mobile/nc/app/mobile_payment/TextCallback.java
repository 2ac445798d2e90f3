/*
 * Callback that delivers a single text string to its receiver.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

interface TextCallback {
    void onText(String text);
}
