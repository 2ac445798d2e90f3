package com.ralrofen.mobile.nc.app;

interface NotificationCallback {
    void onNotice(String message);
}
