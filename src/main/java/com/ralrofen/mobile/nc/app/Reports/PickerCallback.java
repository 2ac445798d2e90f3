/*
 * Declares callbacks for a picked date, with its calendar flag and key, or for a cancelled pick.
 */
package com.ralrofen.mobile.nc.app.Reports;

interface PickerCallback {
    void onDatePicked(boolean isHijri, String dateString, String dateKey);
    void onCancel();
}
