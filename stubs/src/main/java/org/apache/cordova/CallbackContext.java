// Stand-in for Apache Cordova's CallbackContext (Cordova is not served): answers one plug-in call
// once; the answer is kept (getResult) and handed to the web view's page when a web view is given.
package org.apache.cordova;

import android.util.Log;

import org.json.JSONObject;

public class CallbackContext {
    private static final String TAG = "CallbackContext";

    private final String callbackId;
    private final CordovaWebView webView;
    private PluginResult result;
    private boolean finished;

    /**
     * @param webView the web view whose page gets the answer; may be null when no page waits for it
     */
    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public boolean isFinished() {
        return finished;
    }

    /** The answer sent, or null while none has been. */
    public PluginResult getResult() {
        return result;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        synchronized (this) {
            if (finished) {
                Log.w(TAG, "Second answer for callback " + callbackId + " ignored");
                return;
            }
            // Any answer ends the call in this stub; Cordova's keeps it open when the result asks
            // to keep the callback.
            finished = true;
            result = pluginResult;
        }
        if (webView != null) {
            webView.sendPluginResult(pluginResult, callbackId);
        }
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(int message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
