/*
 * Callback that reports progress as an integer percent and a final success message.
 */
package com.ralrofen.mobile.nc.app.mobile_payment;

interface ProgressCallback {
    void onProgress(int percent);

    void onSuccess(String message);
}
