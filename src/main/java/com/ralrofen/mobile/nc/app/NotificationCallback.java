/*
 * Callback that receives the selected IDs passed together as one string.
 */
package com.ralrofen.mobile.nc.app;

interface NotificationCallback {
    void onSelected(String selectedIds);
}
