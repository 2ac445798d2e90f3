package com.ralrofen.mobile.nc.app;

/**
 * Answer of FilterActivity: the users-list filter (added since date, balance under, status), or a cancel.
 */
interface PaymentCallback {
    void onPaymentResult(boolean status, String dateTime, String diff, String array);
}
