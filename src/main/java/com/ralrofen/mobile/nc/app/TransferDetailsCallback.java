/*
 * Callback that reports a result flag with the origin, destination and amount strings.
 */
package com.ralrofen.mobile.nc.app;

interface TransferDetailsCallback {
    void onDetails(boolean result, String origin, String destination, String amount);
}
