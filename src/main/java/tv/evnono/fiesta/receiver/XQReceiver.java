/*
 * On any broadcast it receives, reconnects MQTT for a logged-in user whose connection is down and
 * resubscribes to that user's topics, swallowing any failure.
 */
package tv.evnono.fiesta.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.MqttManager;

public class XQReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Reconnect and resubscribe to the user's topics when logged in but disconnected.
            if (AccountManager.getInstance().isLoggedIn() && !MqttManager.getInstance().isConnected()) {
                MqttManager.getInstance().connect();
                // Subscribing comes after connect; the trailing # wildcard covers every subtopic
                // under the user's ID.
                MqttManager.getInstance().subscribe(String.format("/user/%s/#", AccountManager.getInstance().getUserId()));
            }
        } catch (Exception ex) {
            if (AppConfig.logEnabled) {
                ex.printStackTrace();
            }
        }
    }
}
