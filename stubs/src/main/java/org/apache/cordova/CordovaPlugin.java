// Stand-in for Apache Cordova's CordovaPlugin (Cordova is not served): the base of a plug-in the
// page calls by action name, with the lifecycle calls CordovaWebView passes on.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    /**
     * Runs one action; returns false for an action the plug-in does not know.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
