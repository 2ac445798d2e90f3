package com.ralrofen.mobile.nc.app.wifi_service;

/** Receives the phone number picked from the contacts. */
public interface OnPhoneSelectedListener {
    void onPhoneSelected(String phone);
}
