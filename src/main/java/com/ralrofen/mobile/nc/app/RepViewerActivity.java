/*
 * Shows an HTML report in a WebView and lets the user print it. The report comes from the static
 * reportHtml and reportTitle fields, so a caller must set both before starting the activity;
 * onCreate reads them once. onCreate wires the toolbar back button, the print button and a
 * JavaScript bridge, then calls loadHtml to set up fit-to-width zoom and load the markup.
 * printReport passes that same WebView to printView, which sends it to the system print service.
 */
package com.ralrofen.mobile.nc.app;

import android.content.Context;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class RepViewerActivity extends BaseActivity {

    /**
     * Read only in onCreate, so changing it later does not change a viewer that is already
     * showing.
     */
    public static String reportHtml;
    public static String reportTitle;
    private WebView webView;
    private TextView titleView;

    /**
     * Reassigned in every onCreate, so it points to the most recently created viewer.
     */
    public static Context ctx;

    public static boolean visible;   // Set false in onStop
    public static boolean ready;

    /**
     * Replaces the WebViewClient that onCreate installed with one whose error callback is empty,
     * so a failed load shows no message. All settings below are applied before the load call so
     * they take effect for this page.
     */
    private void loadHtml(WebView webview, String html) {

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        // Overview mode together with a wide viewport scales a wide report to the screen width at
        // first. Built-in zoom with the on-screen controls hidden leaves pinch zoom as the only
        // way to zoom.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);

        webview.getSettings().setDefaultTextEncodingName("utf-8");

        // Loads the string itself rather than fetching a URL. Both the encoding here and the
        // default encoding above are utf-8, so non-Latin report text decodes the same way.
        webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

    }


    /**
     * The adapter renders whatever the WebView currently shows. Default attributes leave paper
     * size and orientation to the system print dialog.
     */
    private void printView(WebView mWebView) {
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter();

        String jobName = getString(R.string.app_name) + " Print Test";

        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_repviewer);

        ctx = this;

        // finish only takes effect after onCreate returns, so the rest of the setup below still
        // runs for an EXIT launch.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        titleView = toolbar.findViewById(R.id.title_text);
        titleView.setText(reportTitle);

        ImageButton back = (ImageButton) toolbar.findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btn = (Button) findViewById(R.id.btn_print);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printReport();
            }
        });

        webView = (WebView) findViewById(R.id.iwebview);

        // Page scripts reach the bridge as the global object Android. This relies on JavaScript
        // being enabled a few lines below, which happens before loadHtml runs.
        webView.addJavascriptInterface(new JsBridge(this), "Android");

        webView.setEnabled(false);
        webView.setEnabled(true);
        webView.clearFormData();
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        //clear the cache
        webView.clearCache(true);
        //enable DOM storage
        webView.getSettings().setDomStorageEnabled(true);

        // Must stay last, because loadHtml swaps out the client set above and then starts the
        // load.
        loadHtml(webView, reportHtml);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        visible = false;
    }

    /**
     * Public entry used by the print button; it prints the WebView's current content.
     */
    public void printReport() {

        printView(webView);

    }

}
