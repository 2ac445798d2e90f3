/*
 * Hooks push-notification processing: each received notification is displayed with an extender
 * that sets the builder's colour, and the Android id of the shown notification is logged.
 * Returning true tells the service the notification was handled here.
 */
package com.ralrofen.mobile.nc.app;

import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import java.math.BigInteger;

public class NotificationExtender extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        OverrideSettings overrideSettings = new OverrideSettings();


        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder
                                     existingBuilder) {
                // BigInteger parses this hex value, which is above Integer.MAX_VALUE, where
                // Integer.parseInt would throw. intValue keeps the low 32 bits, giving a negative
                // int.
                return existingBuilder.setColor(new BigInteger("FFFF0000", 16).intValue());
            }
        };

        Log.d("demoPhone", "Notification displayed with id: " + displayNotification(overrideSettings).androidNotificationId);

        return true;

    }

}
