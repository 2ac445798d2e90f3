/*
 * Callback that delivers a single string value to its receiver.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

interface StringCallback {
    void onValue(String value);
}
