// Stand-in for the Tencent QQ Android SDK (not served): QQ sign-in and share through the QQ client.
// It signs no one in and sends no share: without an app id, or without the QQ client, it reports
// the failure to the listener at once, as the SDK does when the call can't start. The session it
// holds is the token handed to it, valid until its expiry.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class Tencent {

    /** Package name of the QQ client. */
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;
    private final Context context;
    private String openId;
    private String accessToken;
    private long expiresAt;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        // A new object on each call, so sessions are not shared; the SDK reuses one instance per
        // app id.
        return new Tencent(appId, context.getApplicationContext());
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        listener.onError(refusal());
        return -1;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(refusal());
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** expiresIn: seconds from now, as QQ gives it. */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        try {
            expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
        } catch (NumberFormatException e) {
            expiresAt = 0;
        }
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)
                && System.currentTimeMillis() < expiresAt;
    }

    private UiError refusal() {
        if (TextUtils.isEmpty(appId)) {
            return new UiError(-1, "QQ app id is not set", null);
        }
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return new UiError(-1, "QQ sign-in is not available", null);
        } catch (PackageManager.NameNotFoundException e) {
            return new UiError(-1, "QQ is not installed", null);
        }
    }
}
