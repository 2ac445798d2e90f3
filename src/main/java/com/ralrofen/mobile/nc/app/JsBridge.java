/*
 * Lets page scripts in a WebView show short Android toast messages, using the context stored at
 * construction.
 */
package com.ralrofen.mobile.nc.app;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

class JsBridge {
    Context context;

    /** Instantiate the interface and set the context */
    JsBridge(Context c) {
        context = c;
    }

    /**
     * The annotation exposes this method to JavaScript once the object is registered with a
     * WebView.
     */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }
}
