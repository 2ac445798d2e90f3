// Stand-in for OneSignal 3.x's com.onesignal.OSNotificationAction (the served 3.x jars cannot be used): what the user did with a notification.
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    public ActionType type;
    public String actionID;
}
