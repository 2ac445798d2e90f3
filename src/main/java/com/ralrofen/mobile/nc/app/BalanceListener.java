/*
 * Callback that receives the changed balance as a single JSON string.
 */
package com.ralrofen.mobile.nc.app;

interface BalanceListener {
    void onBalanceChanged(String json);
}
