/*
 * Callback that reports a boolean status along with a message string.
 */
package com.ralrofen.mobile.nc.app;

interface ResultCallback {
    void onResult(boolean status, String message);
}
