// Stand-in for the cordova-hot-code-push plug-in's event (the plug-in is not served): posted on
// greenrobot's EventBus when the update could not be downloaded.
package com.nordnetab.chcp.main.events;

public class UpdateDownloadErrorEvent {
}
