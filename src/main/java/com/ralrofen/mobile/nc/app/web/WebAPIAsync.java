/*
 * Runs SOAP requests off the UI thread and keeps app-wide static state and helpers that the
 * screens share. doInBackground loads the saved URL index and OID through a Logger store, checks
 * connectivity and calls callSoap. For some actions, a failed call moves the static endpoint on to
 * the next of three URLs. Every outcome comes back as an "action¶payload" string. onPostExecute
 * first lets handleResponse act on error codes (restart or login), then splits the string for the
 * WebListener. The other static methods handle fonts, dialogs, the clipboard and encrypted values
 * in the "AppPrefsFile" shared preferences.
 */
package com.ralrofen.mobile.nc.app.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.Logger;

import com.ralrofen.mobile.nc.app.LogInActivity;
import com.ralrofen.mobile.nc.app.R;

import java.io.IOException;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import app.util.WebServiceClient;

public class WebAPIAsync extends AsyncTask<String, Integer, String> {

    /**
     * Filled from the "OID" entry of prefStore by doInBackground, and only while it is still null.
     */
    public static String oid;

    private WebListener listener;
    public static String actionName;
    /**
     * SOAP URL used by callSoap and read by WebNotification. The constructor fills its
     * placeholders, and failed calls swap it for one of the three stored URLs.
     */
    public static String endpoint = "";
    public static String namespace = "http://tempuri.org/";
    public static String tokenKey;
    public static boolean loggedIn = true;
    public static boolean busy;
    public static boolean queryEnabled;
    public static boolean soundEnabled;
    public static boolean offlineMode;
    public static boolean loaded;
    public static String passwordCache;
    public static String sessionToken;
    public static String lastResult;
    public static String deviceId;
    public static long lastRequestTime;
    /**
     * Counter shared by all tasks; ReleaseRequest lowers it.
     */
    public static long activeRequests;
    public static String userName;
    public static String infoCache;
    public static String balance;
    /**
     * Must be set before any task executes, because doInBackground and handleResponse use it for
     * preferences, connectivity and resources.
     */
    public static Context appContext;
    /**
     * Context that restartApp uses to clear the saved password entries.
     */
    public static Context prefContext;
    public static String agentId;
    public static String agentToken;
    public static String defaultId = "0000000001";
    public static String menuTable[][];
    public static Logger prefStore;
    /**
     * Key passed to Crypto.decrypt when handleResponse decodes a payload.
     */
    public static String decryptKey;

    /**
     * Holds "1", "2" or "3" and chooses which of the three URLs the next failure switches to.
     * doInBackground saves it under "UrlIndex".
     */
    public static String urlIndex = "1";
    public static String defaultIndex = "1";
    public static String primaryUrl = "";
    public static String secondaryUrl = "";
    public static String tertiaryUrl = "";

    // Formats the response from web server into a 2D array
    public static String[][] ParseTable(String _input)
    {
        String[][] ret;
        int ind1, ind2;
        String ctName1, ctName2;
        // "$$" becomes "@", so both act as field separators. Example: "a@b,,c" gives the records
        // "a@b" and "c", a width of 2, and the rows [a, b] and [c, null].
        _input = _input.replace("$$", "@");

        // Split records
        String[] recordCt = _input.split(",,");
        String[] fieldCt = recordCt[0].split("@");

        // The row width is the largest field count of any record, so ragged records fit and short
        // rows keep null cells. split drops trailing empty fields, so "a@@" counts as one field.
        int maxFields = fieldCt.length;
        for (String r : recordCt)
            maxFields = Math.max(maxFields, r.split("@").length);

        ret = new String [recordCt.length][maxFields];

        ind1 = -1;
        for (String s1 : recordCt)
        {
            ind1++;
            ctName1 = s1;
            String[] fieldCt2 = ctName1.split("@");
            ind2 = -1;

            for (String s2 : fieldCt2)
            {
                ind2++;
                ctName2 = s2;
                ret[ind1][ind2] = ctName2;
            }
        }

        return ret;
    }

    /**
     * info[0] is the SOAP method name, and every later element is a "Name;Value" pair.
     */
    public static String callSoap(String[] info) throws IOException, XmlPullParserException {
        actionName = info[0];

        SoapObject request = new SoapObject(namespace, info[0]);

        // Loop over parameters
        for (int x = 1; x < info.length; x++) {
            String[] soapArray = info[x].split(";");
            // An element without a semicolon is skipped. Text after a second semicolon is dropped:
            // "amount;10;x" adds only amount=10.
            if(soapArray.length > 1)
            {
                // Props are added as Name;Value pairs separated by a semicolon (;)
                request.addProperty(soapArray[0], soapArray[1]);
            }
        }
        // Sent as a body property named Content-Type, not as an HTTP header.
        request.addProperty("Content-Type", "text/xml; charset=utf-8");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapSerializationEnvelope.VER11);

        envelope.xsd = "http://www.w3.org/2001/XMLSchema";
        envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";

        envelope.implicitTypes = true;
        envelope.dotNet = true;

        envelope.bodyOut = request;

        // The transport gets a 120-second timeout, and a separate 90-second read timeout is set
        // next.
        final HttpTransportSE httpTransport = new HttpTransportSE(endpoint,
                120 * 1000);

        httpTransport.setReadTimeout(90 * 1000);

        // The SOAP action is the fixed IMobile prefix followed by the method name.
        httpTransport.call("http://tempuri.org/IMobile/" + info[0], envelope);

        // Get Response
        SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

        // Joins the response body name and the primitive value with "¶". A non-primitive response
        // fails the cast and throws to the caller.
        return ((SoapObject)envelope.bodyIn).getName() + "¶" + response.toString();
    }

    /**
     * Returns true when either the mobile or the Wi-Fi network is connected or connecting. A null
     * NetworkInfo counts as not connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context _context) {

        ConnectivityManager cm = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isWifiConn = wifiNetwork != null && wifiNetwork.isConnectedOrConnecting();
        wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isMobileConn = wifiNetwork != null && wifiNetwork.isConnectedOrConnecting();
        System.out.println(isWifiConn + " net " + isMobileConn);
        if (isWifiConn == true || isMobileConn == true) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Result comes straight from isNetworkAvailable.
     */
    public static boolean checkNetwork(Context _context,
                                       boolean errorCheckEnabled) {
        return isNetworkAvailable(_context);
    }

    /**
     * doInBackground calls this only on its no-network path.
     */
    public static void ReleaseRequest() {
        activeRequests--;
    }

    public static long touchTimestamp() {
        lastRequestTime = System.currentTimeMillis();
        return lastRequestTime;
    }

    /**
     * The constructor prefixes a fixed network address to this suffix.
     */
    String LanIP = "89";
    String port;

    /**
     * Replaces the "########" and "****" placeholders in the static endpoint. Once they are
     * replaced, later constructions find nothing to change.
     */
    public WebAPIAsync(WebListener _listener) {
        LanIP = "203.0.113." + LanIP;

        port = String.valueOf(8088);

        endpoint = endpoint.replace("########", LanIP);

        endpoint = endpoint.replace("****", port);

        listener = _listener;
    }

    /**
     * A missing focused view throws NullPointerException, which is swallowed, so the call then
     * does nothing.
     */
    public static void hideKeyboard(Activity _activity) {

        try {
            InputMethodManager imm = (InputMethodManager) _activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = _activity.getCurrentFocus();

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Loads "fonts/<name>" from assets. If the asset is missing, the size is already set but the
     * typeface stays unchanged.
     */
    public static void applyTextFont(Context _context, TextView _view,
                                     String _fontName, float textSize) {
        try {
            _view.setTextSize(textSize);
            Typeface font = Typeface.createFromAsset(_context
                    .getApplicationContext().getAssets(), String.format(
                    Locale.US, "fonts/%s", _fontName));
            _view.setTypeface(font);
        } catch (Exception e) {
        }
    }

    public static void applyButtonFont(Context _context, Button _view,
                                       String _fontName, float textSize) {
        try {
            _view.setTextSize(textSize);
            Typeface font = Typeface.createFromAsset(_context
                    .getApplicationContext().getAssets(), String.format(
                    Locale.US, "fonts/%s", _fontName));
            _view.setTypeface(font);
        } catch (Exception e) {
        }
    }

    /**
     * Sets size 18 before loading the font and the requested size afterwards. If loading fails,
     * the view is left at 18.
     */
    public static void applyTitleFont(Context _context, TextView _view,
                                      String _fontName, float textSize) {
        try {
            _view.setTextSize(18);
            Typeface font = Typeface.createFromAsset(_context
                    .getApplicationContext().getAssets(), String.format(
                    Locale.US, "fonts/%s", _fontName));
            _view.setTypeface(font);
            _view.setTextSize(textSize);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the encrypted password under "info". An empty password or a failed encryption stores
     * "". A null password throws before the try.
     */
    public static void saveInfo(Context _context, String _password) {
        String pass = "";

        if (!_password.equals("")) {
            try {
                pass = Crypto.encrypt(_password, null);
            } catch (Exception ex) {
            }
        }

        try {
            SharedPreferences.Editor editor = _context.getSharedPreferences(
                    "AppPrefsFile", Activity.MODE_PRIVATE).edit();
            editor.putString("info", pass);
            editor.apply();

        } catch (Exception ex) {
        }
    }

    /**
     * _context must be an Activity; otherwise the cast throws and the catch makes the call do
     * nothing. Relaunching is skipped when stepBack is set or the current activity is
     * <package>.REGISTERACTIVITY, compared without case.
     */
    public static void restartApp(Context _context, boolean forceLogin,
                                  boolean stepBack, String action, String response) {
        try {
            String activityClassName = ((Activity) _context).getClass()
                    .getName();

            // Clears both stored password entries. If the repository task is not running, the app
            // relaunches its launch activity as a new task and exits with status 1.
            if (forceLogin) {
                savePassword(prefContext, "");
                saveEncryptedPref(prefContext, "Pass_Key", "");

                if (!WebServiceClient.repository.isRunning() && !stepBack) {
                    Intent mStartActivity = Intent.makeRestartActivityTask(_context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName()).getComponent());

                    if (!stepBack && !activityClassName.toUpperCase().equals(_context.getPackageName().toUpperCase() + ".REGISTERACTIVITY")) {
                        _context.startActivity(mStartActivity);
                        System.exit(1);
                    }
                }

            }

            // Relaunch with exit status 0, reached when forceLogin is false or the first relaunch
            // did not happen.
            Intent mStartActivity = Intent.makeRestartActivityTask(_context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName()).getComponent());

            if (!stepBack && !activityClassName.toUpperCase().equals(_context.getPackageName().toUpperCase() + ".REGISTERACTIVITY")) {
                _context.startActivity(mStartActivity);

                System.exit(0);
            }


        } catch (Exception ex) {
        }
    }

    /**
     * NEW_TASK is required because handleResponse passes the application context, which is not an
     * Activity.
     */
    public static void redirectToLogin(Context _context) {
        loggedIn = false;
        WebAPIAsync.showMessageDialog(
                _context,
                _context.getResources().getString(
                        R.string.act_accessdenied_alert), _context
                        .getResources().getString(R.string.act_warning));

        Intent i = new Intent(_context, LogInActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(i);
    }

    /**
     * param[0] is the action. The optional param[4] is a flag: "1" lets attempts 2 and 3 call
     * again, so for other actions only one call is ever made.
     */
    @Override
    protected String doInBackground(String... param) {
        String extraValue = "0";
        actionName = param[0];
        try {
            if (param.length > 4) {
                extraValue = param[4];
            }

        } catch (Exception ex) {

        }

        // Re-created on every run. If reading fails, urlIndex and oid keep their earlier values.
        prefStore = new Logger(appContext);

        // Check previous
        try {

            urlIndex = prefStore.get("UrlIndex");

            if (oid == null) {
                oid = prefStore.get("OID");
            }
        } catch (Exception e) {
        }

        if (isNetworkAvailable(appContext)) {
            // 3 attempts
            for (int x = 1; x <= 3; x++) {
                try {
                    if (x == 1 || extraValue.equals("1")) {


                        extraValue = callSoap(param);

                        return extraValue;
                    }
                } catch (Exception e) {
                    // Only SignUp2, or DoOperation with the flag set, rotate the URL. Example:
                    // with index "1", a failure switches to primaryUrl and saves "2"; the next
                    // failure switches to secondaryUrl and saves "3".
                    if (actionName.equals("SignUp2")
                            || (actionName.equals("DoOperation") && extraValue
                            .equals("1"))) {
                        // Alter endpoint
                        if (urlIndex.equals("1")) {
                            endpoint = primaryUrl;
                            urlIndex = "2";
                            prefStore.put("UrlIndex",
                                    urlIndex);
                        } else if (urlIndex.equals("2")) {
                            endpoint = secondaryUrl;
                            urlIndex = "3";
                            prefStore.put("UrlIndex",
                                    urlIndex);
                        } else if (urlIndex.equals("3")) {
                            endpoint = tertiaryUrl;
                            urlIndex = "1";
                            prefStore.put("UrlIndex",
                                    urlIndex);
                        }
                    }

                }
            }

            // Reached when every attempt failed or was skipped. The error uses the same
            // "action¶payload" shape as a success, so the later parsing still works.
            return actionName + "Response¶Error#0x001#"
                    + "فشل في الوصول إلى مركز الخدمة";
        } else {
            // Without a network no call is made. The payload is a fixed title plus the
            // disconnection string resource.
            ReleaseRequest();

            return actionName
                    + "Response¶Error#تنبيه#"
                    + appContext.getResources().getString(
                    R.string.act_network_disconn_alert);
        }
    }

    /**
     * Payloads whose first '#' field is not ERROR, OK or HOLD are decrypted before the checks. A
     * string without "¶" throws and is caught.
     */
    private void handleResponse(String input) {
        String[] output = input.split("¶");

        try {
            String[] errOut = output[1].split("#");

            if (!errOut[0].equalsIgnoreCase("ERROR")
                    && !errOut[0].equalsIgnoreCase("OK")
                    && !errOut[0].equalsIgnoreCase("HOLD"))
                output[1] = Crypto.decrypt(output[1], decryptKey);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String[] errOut = output[1].split("#");

            // Example: "XResponse¶Error#7#..." restarts the app and forces a login, while
            // "Error#2" opens the login screen. Other codes change nothing here.
            if (errOut[0].equalsIgnoreCase("ERROR")) {
                switch (errOut[1]) {
                    case "7":
                        restartApp(appContext, true, false, output[0], output[1]);
                        break;
                    case "2":
                        redirectToLogin(appContext);
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs before doInBackground, so it reports whatever the static actionName holds at that
        // moment.
        listener.onStart2(actionName);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @TargetApi(21)
    public static void showMessageDialog(Context context, String message,
                                         String title) {

        final Dialog dialog;

        // Full-screen and not cancellable, so only the OK button closes it.
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_basic);
        TextView text = (TextView) dialog.findViewById(R.id.txt_message);
        text.setText(message);
        TextView titleText = (TextView) dialog.findViewById(R.id.txt_title);
        titleText.setText(title);
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
        WebAPIAsync.applyTextFont(context, text,
                "generator_black.ttf", 20);
        WebAPIAsync.applyTextFont(context, titleText,
                "amine_mod.ttf", 22);

        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        WebAPIAsync.applyButtonFont(context, okButton,
                "a1.ttf", 18);

        // if button is clicked, close the custom dialog
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (dialog != null)
                        dialog.dismiss();

                } catch (Exception ex) {

                }
            }

        });

        dialog.show();
    }

    /**
     * Reads "AGENT", decrypts it and splits it at '#'. A failed decryption or a missing '#' resets
     * both values to "". An empty decrypted value leaves them unchanged.
     */
    public static void loadAgent(Context _context) {
        SharedPreferences s = _context.getSharedPreferences("AppPrefsFile",
                Activity.MODE_PRIVATE);
        String f = s.getString("AGENT", "");
        if (!f.trim().equals("")) {
            try {
                f = Crypto.decrypt(f, null);
                if (!f.equals("")) {

                    String[] arr = f.split("#");
                    agentId = arr[0];
                    agentToken = arr[1];
                }
            } catch (Exception ex) {
                agentId = "";
                agentToken = "";
            }

        }
    }

    /**
     * The "#" separator means the token is never empty, and null fields become "null" when joined.
     * Example: "A1" and "T9" become "A1#T9" before encryption. A failed encryption stores "".
     */
    public static void saveAgent(Context _context) {
        String token = agentId + "#" + agentToken;

        if (!token.equals("")) {
            try {
                token = Crypto.encrypt(token, null);
            } catch (Exception ex) {
                token = "";
            }
        }

        SharedPreferences.Editor editor = _context.getSharedPreferences(
                "AppPrefsFile", Activity.MODE_PRIVATE).edit();
        editor.putString("AGENT", token);
        editor.apply();
    }

    public static String getVersion() {
        return "3.4.056";
    }

    /**
     * restartApp calls this with "" to clear the stored password.
     */
    public static void savePassword(Context _context, String _password) {
        String pass = "";

        if (!_password.equals("")) {
            try {
                pass = Crypto.encrypt(_password, null);
            } catch (Exception ex) {
            }
        }

        try {
            SharedPreferences.Editor editor = _context.getSharedPreferences(
                    "AppPrefsFile", Activity.MODE_PRIVATE).edit();
            editor.putString("Password", pass);
            editor.apply();

        } catch (Exception ex) {
        }
    }

    /**
     * Returns "" when nothing is stored or decryption fails.
     */
    public static String loadPassword(Context _context) {
        String pass = "";
        SharedPreferences s = _context.getSharedPreferences("AppPrefsFile",
                Activity.MODE_PRIVATE);
        String f = s.getString("Password", "");
        if (!f.trim().equals("")) {
            try {
                pass = Crypto.decrypt(f, null);
            } catch (Exception ex) {
                pass = "";
            }
        }

        return pass;
    }

    /**
     * Same as loadPassword but for any key; every failure gives "".
     */
    public static String readEncryptedPref(Context context, String _index) {
        String result = "";

        try {

            SharedPreferences s = context.getSharedPreferences("AppPrefsFile",
                    Activity.MODE_PRIVATE);

            String stored = s.getString(_index, "");

            if (!stored.trim().equals(""))
                result = Crypto.decrypt(stored, null);

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Empty data stores "", which clears the entry.
     */
    public static void saveEncryptedPref(Context context, String _index,
                                         String _data) {
        try {
            String result = "";

            if (!_data.equals("")) {
                try {
                    result = Crypto.encrypt(_data, null);
                } catch (Exception ex) {

                }
            }

            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "AppPrefsFile", Activity.MODE_PRIVATE).edit();

            editor.putString(_index, result);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * The text serves as both the clip label and the clip content. Returns true only after the
     * clip is set.
     */
    public static boolean copyToClipboard(Context _context, EditText _view) {
        boolean result = false;

        try {
            ClipboardManager clipboard = (ClipboardManager) _context
                    .getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData clip = ClipData.newPlainText(_view.getText(), _view
                    .getText().toString());

            clipboard.setPrimaryClip(clip);

            Toast.makeText(
                    _context,
                    _context.getResources().getString(
                            R.string.act_coped_success), Toast.LENGTH_LONG)
                    .show();

            result = true;

        } catch (Exception ex) {
            Toast.makeText(
                    _context,
                    _context.getResources().getString(
                            R.string.act_copy_faild), Toast.LENGTH_LONG)
                    .show();
        }

        return result;
    }

    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
        listener.onCancel2();
    }

    @Override
    protected void onPostExecute(String _data) {

        // handleResponse runs first, so a restart or login redirect happens before the listener
        // hears the result. Data without "¶" reaches no listener.
        handleResponse(_data);
        try {
            String[] arr = _data.split("¶");
            listener.onResult(arr[0], arr[1]);

        } catch (Exception ex) {

        }

    }
}
