// Stand-in for Apache Cordova's PluginResult (Cordova is not served): a status and a message as the
// page receives it (JSON text).
package org.apache.cordova;

import org.json.JSONObject;

public class PluginResult {
    /**
     * Cordova's enum has more statuses before ERROR, so its ordinals differ from these.
     */
    public enum Status { NO_RESULT, OK, ERROR }

    private final Status status;
    private final String message;
    private final String strMessage;

    public PluginResult(Status status) {
        this.status = status;
        this.message = "null";
        this.strMessage = null;
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = JSONObject.quote(message);
        this.strMessage = message;
    }

    public PluginResult(Status status, int i) {
        this.status = status;
        this.message = String.valueOf(i);
        this.strMessage = null;
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.message = message.toString();
        this.strMessage = null;
    }

    /** The ordinal of the Status. */
    public int getStatus() {
        return status.ordinal();
    }

    /** The message as JSON text: a quoted string, a number, an object or null. */
    public String getMessage() {
        return message;
    }

    /** The message of a string result, else null. */
    public String getStrMessage() {
        return strMessage;
    }
}
