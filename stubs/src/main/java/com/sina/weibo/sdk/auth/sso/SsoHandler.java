// Stand-in for the Sina Weibo Android SDK (not served): single sign-on through the Weibo client.
// It cannot sign anyone in: without an app key, or without the Weibo client, it reports the
// failure to the listener at once, as the SDK does when sign-in can't start.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.weibo.sdk.WeiboAppManager;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

    private final Activity activity;
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        if (TextUtils.isEmpty(authInfo.getAppKey())) {
            listener.onWeiboException(new WeiboException("Weibo app key is not set"));
        } else if (WeiboAppManager.getInstance(activity).getWeiboInfo() == null) {
            listener.onWeiboException(new WeiboException("Weibo is not installed"));
        } else {
            // Fails even with a key and client; the SDK would open Weibo's sign-in screen.
            listener.onWeiboException(new WeiboException("Weibo sign-in is not available"));
        }
    }

    /** No sign-in screen is ever started, so no result comes back to hand on. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
