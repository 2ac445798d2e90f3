/*
 * Posts a JSON body to baseUrl plus a method name on a background thread. baseUrl is chosen from
 * the "UrlIndex" value in "AppPrefsFile". The task returns the response text, or fixed messages
 * when the post fails or no network is found. onPostExecute turns an empty result into "Error#0"
 * before calling the listener.
 */
package com.ralrofen.mobile.nc.app.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebSet extends AsyncTask<String, Integer, String> {

    private WebSetListener listener;
    /**
     * Static, so every task uses the context of the most recent construction.
     */
    public static Context appContext;
    public static String baseUrl = "";
    public static String primaryUrl = "";
    public static String secondaryUrl = "";
    public static String tertiaryUrl = "";
    public static String urlIndex = "1";

    public WebSet(Context _context, WebSetListener _listener) {
        appContext = _context;
        listener = _listener;
    }

    /**
     * Creates a new HttpClient for each call, sends the body as UTF-8 and returns the body text
     * from readResponse.
     */
    public String postJson(String methodName, String params) throws IOException {
        String getURL = baseUrl + methodName;
        HttpPost httppost = new HttpPost(getURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-type", "application/json; charset=utf-8");

        HttpClient client = new DefaultHttpClient();

        StringEntity input = new StringEntity(params, "utf-8");

        httppost.setEntity(input);
        HttpResponse response33 = client.execute(httppost);

        return readResponse(response33);
    }

    @Override
    protected String doInBackground(String... param) {

        // Stored for onPostExecute; onPreExecute runs before this assignment.
        action = param[0];
        try {
            SharedPreferences s = appContext.getSharedPreferences(
                    "AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = s.edit();

            // Get saved urlIndex
            urlIndex = s.getString("UrlIndex", "");

        } catch (Exception e) {
        }

        // Check Network
        if (WebAPIAsync.checkNetwork(appContext, false)) {
            if (urlIndex.equals("1")) {
                baseUrl = primaryUrl;
            } else if (urlIndex.equals("2")) {
                baseUrl = secondaryUrl;
            } else if (urlIndex.equals("3")) {
                baseUrl = tertiaryUrl;
            }

            String result = "فشل في الوصول إلى مركز الخدمة";

            try {
                result = postJson(param[0], param[1]);
                // Quotes are kept only for SynchSettings. Otherwise a reply of "\"OK\"" becomes
                // OK.
                if (!action.equals("SynchSettings"))
                    result = result.replace("\"", "");

                return result;

            } catch (Exception e) {

                result = result.replace("\"", "");
                return result;
            }
        } else {
            return "يرجى التأكد من الاتصال بشبكة الانترنت\nقد يكون الاتصال غير متوفر او ضعيف جدا"
                    .replace("\"", "");
        }

    }

    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
        listener.onCancel();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // readResponse returns "" on a read failure, so that case ends up as "Error#0".
            if (result.equals(""))
                result = "Error#0";

            if (result.toUpperCase().contains("ERROR")
                    || result.toUpperCase().contains("ORA-"))
                listener.onResult(action, result);
            else
                listener.onResult(action, result);
        } catch (Exception e) {
            listener.onResult(action, "Error#0");
        }

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart(action);
    }

    // Reads the response body into a String
    public String readResponse(HttpResponse response) {
        String line = "";
        try {
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    inputStream));
            StringBuffer stringBuffer = new StringBuffer();

            while ((line = rd.readLine()) != null) {
                stringBuffer.append(line);
            }
            line = stringBuffer.toString();
        } catch (Exception e) {
            line = "";
        }
        return line;
    }

    public String action;
}
