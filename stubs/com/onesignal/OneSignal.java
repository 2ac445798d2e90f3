// Stand-in for OneSignal 3.x's com.onesignal.OneSignal (the served 3.x jars cannot be used): keeps the registered handlers, no push service.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface InAppMessageClickHandler {
        void inAppMessageClicked(OSInAppMessageAction result);
    }

    public static class Builder {
        private final Context context;
        private NotificationReceivedHandler receivedHandler;
        private NotificationOpenedHandler openedHandler;
        private InAppMessageClickHandler inAppMessageClickHandler;
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        private boolean unsubscribeWhenNotificationsAreDisabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenNotificationsAreDisabled = set;
            return this;
        }

        public Builder setInAppMessageClickHandler(InAppMessageClickHandler handler) {
            inAppMessageClickHandler = handler;
            return this;
        }

        /** Registers this builder's handlers and gives the device its player id (kept in SharedPreferences, like the real SDK). */
        public void init() {
            SharedPreferences prefs = context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
            String id = prefs.getString("GT_PLAYER_ID", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("GT_PLAYER_ID", id).apply();
            }
            playerId = id;
            initBuilder = this;
            if (pendingIdsHandler != null) {
                IdsAvailableHandler handler = pendingIdsHandler;
                pendingIdsHandler = null;
                handler.idsAvailable(playerId, null);
            }
        }
    }

    private static Builder initBuilder;
    private static String playerId;
    private static IdsAvailableHandler pendingIdsHandler;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** Answers with the player id once init() ran (registrationId is null: there is no push registration); before that, on init(). */
    public static void idsAvailable(IdsAvailableHandler handler) {
        if (playerId != null) {
            handler.idsAvailable(playerId, null);
        } else {
            pendingIdsHandler = handler;
        }
    }

    /**
     * Entry point for tests and the start example: hands OneSignal a push as its service would. Calls the registered
     * NotificationReceivedHandler; if {@code open}, then calls the NotificationOpenedHandler with ActionType.Opened, as when the
     * user taps it in the notification tray (so the app is not in focus). Does nothing before init().
     *
     * @param additionalDataJson the push's additional data as a JSON object text, or null
     */
    public static void handleNotification(String title, String body, String additionalDataJson, boolean open) {
        Builder builder = initBuilder;
        if (builder == null) {
            return;
        }
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.notificationID = UUID.randomUUID().toString();
        payload.title = title;
        payload.body = body;
        try {
            payload.additionalData = additionalDataJson == null ? null : new JSONObject(additionalDataJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("additionalData is not a JSON object: " + additionalDataJson, e);
        }
        int androidNotificationId = payload.notificationID.hashCode();
        if (builder.receivedHandler != null) {
            builder.receivedHandler.notificationReceived(notification(payload, androidNotificationId));
        }
        if (open && builder.openedHandler != null) {
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = notification(payload, androidNotificationId);
            result.action = new OSNotificationAction();
            result.action.type = OSNotificationAction.ActionType.Opened;
            builder.openedHandler.notificationOpened(result);
        }
    }

    private static OSNotification notification(OSNotificationPayload payload, int androidNotificationId) {
        OSNotification notification = new OSNotification();
        notification.isAppInFocus = false;
        notification.shown = true;
        notification.androidNotificationId = androidNotificationId;
        notification.payload = payload;
        return notification;
    }
}
