/*
 * Handles a tap on a OneSignal notification. When the payload has additional data, the
 * activityToBeOpened value chooses the screen: "AnotherActivity" opens LogInActivity, and any
 * other value, or a missing key, opens MainActivity. Independently of that, if the user tapped an
 * action button, the button id is logged, and the ids ActionOne and ActionTwo also show a toast.
 * If there is no additional data, no screen is started.
 */
package com.ralrofen.mobile.nc.app;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class MyNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    // This fires when a notification is opened by tapping on it.
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        // Read before any routing, because the button check at the end runs whether or not data is
        // present.
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;

        if (data != null) {
            // optString with a null fallback returns null when the key is absent. The null checks
            // in the branches below guard the equals calls against that case.
            String activityToBeOpened = data.optString("activityToBeOpened", null);
            if (activityToBeOpened != null && activityToBeOpened.equals("AnotherActivity")) {
                Log.i("examplePhone", "customkey set with value: " + activityToBeOpened);
                Intent intent = new Intent(App.appContext(), LogInActivity.class);
                // REORDER_TO_FRONT brings an existing instance of the activity forward instead of
                // stacking a new one. NEW_TASK is added because the launch goes through
                // App.appContext() rather than an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                App.appContext().startActivity(intent);
            } else if (activityToBeOpened != null && activityToBeOpened.equals("MainActivity")) {
                Log.i("examplePhone", "customkey set with value: " + activityToBeOpened);
                Intent intent = new Intent(App.appContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                App.appContext().startActivity(intent);
            } else {
                // Reached for a missing key or any unmatched value, so a notification that carries
                // data always opens MainActivity unless it names "AnotherActivity".
                Intent intent = new Intent(App.appContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                App.appContext().startActivity(intent);
            }
        }
        // Runs after the routing above, so a single tap can both open a screen and show a toast.
        if (actionType == OSNotificationAction.ActionType.ActionTaken) {
            Log.i("examplePhone", "Button pressed with id: " + result.action.actionID);

            // Any other action id is logged but gets no toast.
            if (result.action.actionID.equals("ActionOne"))
                Toast.makeText(App.appContext(), "ActionOne Button was pressed", Toast.LENGTH_LONG).show();
            else if (result.action.actionID.equals("ActionTwo"))
                Toast.makeText(App.appContext(), "ActionTwo Button was pressed", Toast.LENGTH_LONG).show();
        }
    }
}
