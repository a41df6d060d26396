/*
 * Opens the app when a notification broadcast arrives and chooses the target by app state. With no
 * current activity, or with no live room open, it starts the launcher activity and forwards the
 * key_push_event payload; otherwise it brings LivingActivity to the front.
 */
package tv.evnono.fiesta.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.evnono.fiesta.XQApp;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.ui.activity.LivingActivity;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentLaunchActivity = null;
        if (XQApp.getCurrentActivity() == null) { // application is not running
            intentLaunchActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intentLaunchActivity.putExtra("key_push_event", intent.getSerializableExtra("key_push_event"));
            // With no current activity, CLEAR_TOP is used, while the running-app branch below
            // reorders the existing launcher activity to the front instead.
            intentLaunchActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (LiveRoomState.getInstance().getRoom() == null) { // application is running, but room is not opened
            intentLaunchActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intentLaunchActivity.putExtra("key_push_event", intent.getSerializableExtra("key_push_event"));
            intentLaunchActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else { // application is running and live room opened
            // The push payload is not copied here, so the open live room is simply brought back to
            // the front.
            intentLaunchActivity = new Intent(context, LivingActivity.class);
            intentLaunchActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentLaunchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (intentLaunchActivity != null) {
            context.startActivity(intentLaunchActivity);
        }
    }
}
