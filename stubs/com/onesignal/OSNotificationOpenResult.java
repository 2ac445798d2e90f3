// Stand-in for OneSignal 3.x's com.onesignal.OSNotificationOpenResult (the served 3.x jars cannot be used): argument of NotificationOpenedHandler.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;
}
