/*
 * Declares a ContextWrapper subclass whose protected constructor supplies no base context.
 */
package com.ralrofen.mobile.nc.app;

import android.content.ContextWrapper;

public class NotificationUtils extends ContextWrapper {

    protected NotificationUtils() {
        super(null);
    }
}
