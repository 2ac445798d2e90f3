/*
 * Makes one SOAP call on a background thread against the endpoint WebAPIAsync holds at run time.
 * It returns "name|value", or a fixed error string if the call throws. onPostExecute splits the
 * reply, decrypts the payload unless it starts with ERROR and swaps a numeric code for English
 * text. It then hands action and payload to a static listener that all instances share.
 */
package com.ralrofen.mobile.nc.app.web;

import android.content.Context;
import android.os.AsyncTask;

import com.ralrofen.mobile.nc.app.R;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebNotification extends AsyncTask<String, Integer, String> {

    private static WebNotifiListener listener;
    String namespace;
    public static Context appContext;
    String endpoint;
    public static String decryptKey;

    public WebNotification() {

    }

    public String action;

    @Override
    protected String doInBackground(String... param) {
        String methodName = param[0];
        endpoint = WebAPIAsync.endpoint;
        action = methodName;

        SoapObject request = new SoapObject(namespace, param[0]);

        // Every parameter must contain a semicolon. One without it throws
        // ArrayIndexOutOfBoundsException before anything is sent.
        for (int x = 1; x < param.length; x++) {
            String[] soapArray = param[x].split(";");

            request.addProperty(soapArray[0], soapArray[1]);
        }

        request.addProperty("Content-Type", "text/xml; charset=utf-8");
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapSerializationEnvelope.VER11);

        envelope.dotNet = true;

        envelope.bodyOut = request;

        // 200-second timeout, longer than the one callSoap uses.
        HttpTransportSE httpTransport = new HttpTransportSE(endpoint, 200 * 1000);

        String result = null;

        SoapPrimitive response;

        try {

            httpTransport.call("http://tempuri.org/IMobile/" + param[0],
                    envelope);

            response = (SoapPrimitive) envelope.getResponse();

        } catch (Exception e) {
            // Any failure of the call yields "<action>Response|Error#0x001#<fixed message>".
            try {
                result = "لا يمكن الوصول للخدمة في الوقت الحالي";
                result = this.action + "Response|Error#0x001#"
                        + result;

            } catch (Exception ef) {
                ef.printStackTrace();
            }

            return result;
        }

        String nameCts = ((SoapObject) envelope.bodyIn).getName();

        result = nameCts + "|" + response.toString();

        return result;
    }

    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
        if (listener != null)
            listener.onCancel();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        try {

            // Split by <Action | Result>
            result = result.replace("|", "@");

            String smsParser = appContext.getResources().getString(R.string.smstext_parser);
            String[] response = result.split("@");

            try {
                // The separator comes from a string resource and is used as a regular expression.
                String[] msg = response[1].split(smsParser);

                if (!msg[0].toUpperCase().equals("ERROR"))
                    response[1] = Crypto.decrypt(response[1], decryptKey);

            } catch (Exception ee) {
                ee.printStackTrace();
            }

            // Any exception, such as a reply with no separator, is swallowed, and then the
            // listener is not called.
            listener.onResult(response[0], response[1].replace("405914012", "The account balance is insufficient."));
        } catch (Exception error) {
        }

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null)
            listener.onStart(action);
    }
}
