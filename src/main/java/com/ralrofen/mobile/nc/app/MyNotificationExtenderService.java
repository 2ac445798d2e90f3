/*
 * Customises how each incoming OneSignal notification is displayed. onNotificationProcessing
 * builds OverrideSettings whose extender adjusts the notification builder, then asks OneSignal to
 * display it with those settings and logs the resulting Android notification id. The adjustments
 * are: the launcher icon as the large icon, a tap action that opens NotificationActivityAction,
 * coloured lights, the default notification sound and an accent colour. Returning true tells
 * OneSignal the notification was handled here.
 */
package com.ralrofen.mobile.nc.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationDisplayedResult;
import com.onesignal.OSNotificationReceivedResult;

import java.math.BigInteger;

import app.util.WebServiceClient;

public class MyNotificationExtenderService extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        NotificationExtenderService.OverrideSettings overrideSettings = new NotificationExtenderService.OverrideSettings();
        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                // Decodes the launcher drawable through App.appContext() so that it can serve as
                // the large icon.
                builder.setLargeIcon(BitmapFactory.decodeResource(App.appContext().getResources(),
                        R.drawable.ic_launcher));

                Intent myIntent = new Intent(getApplicationContext(), NotificationActivityAction.class);
                // The request code is the current time in milliseconds cast to int, which keeps
                // only the low 32 bits. Notifications built in different milliseconds therefore
                // get different codes and do not reuse one PendingIntent. FLAG_ONE_SHOT lets the
                // intent fire only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(WebServiceClient.appContext, (int) System.currentTimeMillis(), myIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.setContentIntent(pendingIntent);
                // The light colour is ARGB 0xFFB71C1C, on for 1000 ms and off for 2000 ms.
                builder.setLights(0xFFB71C1C, 1000, 2000);
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // The value 0xFF0000FF is 4278190335, which is above Integer.MAX_VALUE, so
                // Integer.parseInt would throw. BigInteger.intValue keeps the low 32 bits instead,
                // giving -16776961, which is opaque blue in ARGB.
                return builder.setColor(new BigInteger("FF0000FF", 16).intValue());
            }
        };

        // Displays the notification with the extender applied. The returned result carries the id
        // Android assigned to it.
        OSNotificationDisplayedResult displayedResult = displayNotification(overrideSettings);
        Log.d("examplemobile", "Notification displayed with id: " + displayedResult.androidNotificationId);

        return true;
    }
}
