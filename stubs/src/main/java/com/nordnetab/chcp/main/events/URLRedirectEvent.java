// Stand-in for the cordova-hot-code-push plug-in's event (the plug-in is not served): posted on
// greenrobot's EventBus when the start page moves to another URL.
package com.nordnetab.chcp.main.events;

public class URLRedirectEvent {
    private final String url;

    public URLRedirectEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
