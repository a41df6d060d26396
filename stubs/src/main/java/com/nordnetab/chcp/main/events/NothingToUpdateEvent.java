// Stand-in for the cordova-hot-code-push plug-in's event (the plug-in is not served): posted on
// greenrobot's EventBus when the update check found nothing new to install.
package com.nordnetab.chcp.main.events;

public class NothingToUpdateEvent {
}
