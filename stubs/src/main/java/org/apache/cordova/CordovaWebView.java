// Stand-in for Apache Cordova's CordovaWebView (Cordova is not served): an android.webkit.WebView
// that loads pages, runs "javascript:" URLs as scripts on the page, and passes the host activity's
// lifecycle on to the plug-ins it was created with.
package org.apache.cordova;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.List;

public class CordovaWebView {
    private static final String TAG = "CordovaWebView";
    private static final String JS_SCHEME = "javascript:";

    private final WebView webView;
    private final List<CordovaPlugin> plugins;

    public CordovaWebView(Context context, List<CordovaPlugin> plugins) {
        this.plugins = plugins;
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Keeps navigation inside this view instead of handing links to a browser.
        webView.setWebViewClient(new WebViewClient());
    }

    public View getView() {
        return webView;
    }

    /**
     * A "javascript:" URL runs its script on the page that is loaded; any other URL loads a page.
     * Calls from other threads are passed to the main thread, where the WebView must be driven.
     */
    public void loadUrl(final String url) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
            return;
        }
        if (url.startsWith(JS_SCHEME)) {
            Log.d(TAG, "js: " + url.substring(JS_SCHEME.length()));
            webView.evaluateJavascript(url.substring(JS_SCHEME.length()), null);
        } else {
            Log.d(TAG, "load: " + url);
            webView.loadUrl(url);
        }
    }

    /**
     * Hands a plug-in result to the page's cordova.js, when the page has one.
     */
    public void sendPluginResult(PluginResult result, String callbackId) {
        boolean success = result.getStatus() == PluginResult.Status.OK.ordinal()
                || result.getStatus() == PluginResult.Status.NO_RESULT.ordinal();
        loadUrl(JS_SCHEME + "window.cordova && cordova.callbackFromNative(" + JSONObject.quote(callbackId)
                + "," + success + "," + result.getStatus() + ",[" + result.getMessage() + "],false);");
    }

    void handleStart() {
        for (CordovaPlugin plugin : plugins) {
            plugin.onStart();
        }
    }

    void handleResume() {
        webView.onResume();
    }

    void handlePause() {
        // Plug-ins hear of no pause or resume in this stub, unlike in Cordova.
        webView.onPause();
    }

    void handleStop() {
        for (CordovaPlugin plugin : plugins) {
            plugin.onStop();
        }
    }

    void handleDestroy() {
        for (CordovaPlugin plugin : plugins) {
            plugin.onDestroy();
        }
        webView.destroy();
    }
}
