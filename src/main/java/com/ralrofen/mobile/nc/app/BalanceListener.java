package com.ralrofen.mobile.nc.app;

interface BalanceListener {
    void onMessage(String json);
}
