/*
 * Callbacks from WebAPIAsync: onStart2 before, onResult after, onCancel2 on cancel.
 */
package com.ralrofen.mobile.nc.app.web;

public interface WebListener {
    public void onResult(String action, String result);

    public void onStart2(String action);

    public void onCancel2();
}
