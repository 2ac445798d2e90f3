package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralrofen.mobile.nc.app.R;
import com.ralrofen.mobile.nc.app.web.WebAPIAsync;

/**
 * Shared access to the service: context, server URLs, the local database, the progress dialog and the data update.
 */
public final class WebServiceClient {
    public static Context appContext;
    public static String currentUrl, urlFirst, urlBackup, urlThird;
    // the SOAP method that carries every operation
    public static String sessionId = "DoOperation";
    public static AppHelper repository;
    public static AppHelper database;

    private static ProgressDialog progressDialog;

    private WebServiceClient() {
    }

    public static void initialize(Context context, String url) {
        appContext = context;
        repository = database = new AppHelper(context);
    }

    public static void showProgress(Context context) {
        dismissProgress();
        try {
            progressDialog = new ProgressDialog(context,
                    Integer.parseInt(context.getResources().getString(R.string.act_dialog_style)));
            progressDialog.setTitle(context.getResources().getString(R.string.act_sending_id));
            progressDialog.setMessage(context.getResources().getString(R.string.act_waiting_id));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            progressDialog = null;
        }
    }

    public static void dismissProgress() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(WebServiceClient::dismissProgress);
            return;
        }
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
        }
        progressDialog = null;
    }

    // Digits of a mobile number (without the country code).
    public static int loadMobileLength() {
        return 9;
    }

    // Digits of a landline number (with its leading 0).
    public static int landlineNumberLength() {
        return 8;
    }

    // The third Yemen Mobile prefix, beside 77 and 97.
    public static String loadYmNumber() {
        return "78";
    }

    public static boolean isActiveNetworkConnected(Context context) {
        return WebAPIAsync.isNetworkAvailable(context);
    }

    // Blocking SOAP call that tries each server address in turn; returns the reply text.
    public static String callWithFailover(String[] params) throws Exception {
        Exception failure = new Exception("no server address");
        for (String url : new String[]{currentUrl, urlBackup, urlThird}) {
            try {
                WebAPIAsync.endpoint = url;
                new WebAPIAsync(null); // fills the host and port into the endpoint
                String reply = WebAPIAsync.callSoap(params);
                currentUrl = url;
                return reply.substring(reply.indexOf('¶') + 1);
            } catch (Exception e) {
                failure = e;
            }
        }
        throw failure;
    }

    // Runs the reference-data update away from the UI thread.
    public static void startDataUpdate(boolean viaService, Context context) {
        if (context != null)
            appContext = context.getApplicationContext();
        repository.running = true;
        new Thread(() -> {
            new ParamSynchronizer(null).startSync(viaService);
            repository.running = false;
        }).start();
    }
}
