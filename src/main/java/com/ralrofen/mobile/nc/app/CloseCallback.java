/*
 * Declares a single callback method, onClose, with no arguments or result.
 */
package com.ralrofen.mobile.nc.app;

interface CloseCallback {
    void onClose();
}
