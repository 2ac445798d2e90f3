package sms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralrofen.mobile.nc.app.App;
import com.ralrofen.mobile.nc.app.web.Crypto;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

/**
 * Sends an operation by SMS: opens the SMS app addressed to the service number with the encrypted text.
 */
public class SmsHelper {
    public static void sendSms(Context context, String body) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + App.storage.get("PHONENUM")));
            intent.putExtra("sms_body", App.storage.get("OID") + "#" + Crypto.encrypt(body, WebAPIAsync.decryptKey));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            WebAPIAsync.showMessageDialog(context, e.getMessage(), "");
        }
    }
}
