// Stand-in for OneSignal 3.x's com.onesignal.NotificationExtenderService (the served 3.x jars cannot be used): extender typed as androidx's.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Started with an Intent whose extras "title", "body" and "additionalData" (JSON object text) describe the push, as OneSignal
 * starts the real one; onNotificationProcessing then decides and may call displayNotification.
 */
public abstract class NotificationExtenderService extends Service {
    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
        public Integer androidNotificationId;
    }

    private static final String CHANNEL_ID = "fcm_fallback_notification_channel";

    private OSNotificationReceivedResult current;

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = new OSNotificationPayload();
        if (intent != null) {
            result.payload.title = intent.getStringExtra("title");
            result.payload.body = intent.getStringExtra("body");
            String data = intent.getStringExtra("additionalData");
            try {
                result.payload.additionalData = data == null ? null : new JSONObject(data);
            } catch (JSONException e) {
                throw new IllegalArgumentException("additionalData is not a JSON object: " + data, e);
            }
        }
        current = result;
        try {
            // The return value is ignored here, so nothing appears unless displayNotification was
            // called; in OneSignal's 3.x service, a false return lets OneSignal display the
            // notification itself.
            onNotificationProcessing(result);
        } finally {
            current = null;
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Builds the notification of the push being processed (the extender applied last) and posts it with NotificationManager. */
    protected final OSNotificationDisplayedResult displayNotification(OverrideSettings overrideSettings) {
        OSNotificationPayload payload = current == null ? new OSNotificationPayload() : current.payload;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        CharSequence title = payload.title != null ? payload.title : getApplicationInfo().loadLabel(getPackageManager());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(payload.body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(payload.body))
                .setAutoCancel(true);
        if (overrideSettings != null && overrideSettings.extender != null) {
            builder.extend(overrideSettings.extender);
        }
        int id = overrideSettings != null && overrideSettings.androidNotificationId != null
                ? overrideSettings.androidNotificationId : new SecureRandom().nextInt();
        manager.notify(id, builder.build());
        OSNotificationDisplayedResult displayed = new OSNotificationDisplayedResult();
        displayed.androidNotificationId = id;
        return displayed;
    }
}
