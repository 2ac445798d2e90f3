// Stand-in for OneSignal 3.x's com.onesignal.OSNotificationDisplayedResult (the served 3.x jars cannot be used): the id displayNotification posted under.
package com.onesignal;

public class OSNotificationDisplayedResult {
    public int androidNotificationId;
}
