// Stand-in for OneSignal 3.x's com.onesignal.OSNotificationPayload (the served 3.x jars cannot be used): the fields of a push the app reads.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String notificationID;
    public String title;
    public String body;
    public JSONObject additionalData;
    public String sound;
}
