// Stand-in for OneSignal 3.x's com.onesignal.OSInAppMessageAction (the served 3.x jars cannot be used): an in-app message click; this stand-in never shows in-app messages.
package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

public class OSInAppMessageAction {
    public String clickName;
    public String clickUrl;
    public boolean firstClick;
    public boolean closesMessage;

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("click_name", clickName);
            json.put("click_url", clickUrl);
            json.put("first_click", firstClick);
            json.put("closes_message", closesMessage);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
