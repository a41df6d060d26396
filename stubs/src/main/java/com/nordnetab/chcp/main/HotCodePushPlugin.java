// Stand-in for the cordova-hot-code-push plug-in (not served): loaded at start from config.xml,
// it checks for a web content update once the activity starts and posts the outcome on greenrobot's
// EventBus. No update source is configured here, so the check ends with NothingToUpdateEvent.
package com.nordnetab.chcp.main;

import android.os.Handler;
import android.os.Looper;

import com.nordnetab.chcp.main.events.NothingToUpdateEvent;

import org.apache.cordova.CordovaPlugin;
import org.greenrobot.eventbus.EventBus;

public class HotCodePushPlugin extends CordovaPlugin {
    private boolean updateChecked;

    @Override
    public void onStart() {
        if (updateChecked) {
            return;
        }
        updateChecked = true;
        // The outcome is posted after the start has finished, as a check's result arrives later.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new NothingToUpdateEvent());
            }
        });
    }
}
