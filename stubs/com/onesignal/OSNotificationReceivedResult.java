// Stand-in for OneSignal 3.x's com.onesignal.OSNotificationReceivedResult (the served 3.x jars cannot be used): argument of onNotificationProcessing.
package com.onesignal;

public class OSNotificationReceivedResult {
    public boolean restoring;
    public boolean isAppInFocus;
    public OSNotificationPayload payload;
}
