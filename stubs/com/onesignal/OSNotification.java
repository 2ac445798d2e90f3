// Stand-in for OneSignal 3.x's com.onesignal.OSNotification (the served 3.x jars cannot be used): a received push as handed to the handlers.
package com.onesignal;

public class OSNotification {
    public boolean isAppInFocus;
    public boolean shown;
    public int androidNotificationId;
    public OSNotificationPayload payload;
}
