/*
 * Reacts to a OneSignal notification arriving, before any tap, by logging the value of "customkey"
 * from its additional data when that value is present. It starts nothing and changes no state.
 */
package com.ralrofen.mobile.nc.app;

import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class MyNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
    @Override
    public void notificationReceived(OSNotification result) {
        JSONObject data = result.payload.additionalData;

        if (data != null) {
            // optString with a null default yields null when the key is absent, and in that case
            // nothing is logged.
            String customKey = data.optString("customkey", null);
            if (customKey != null)
                Log.i("examplePhone", "customkey set with value: " + customKey);
        }
    }
}
