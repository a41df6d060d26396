// Stand-in for the Sina Weibo Android SDK (not served): the app registration a sign-in is made with.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    private final String appKey;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        // Redirect URL and scope are dropped; the SDK keeps them.
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
