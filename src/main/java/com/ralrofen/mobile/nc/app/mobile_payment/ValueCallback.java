/*
 * Callback that delivers a price, held as a string value.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

interface ValueCallback {
    void onPrice(String price);
}
