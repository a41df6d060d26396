// Stand-in for the Sina Weibo Android SDK (not served): token refresh. It reaches no Weibo server:
// without an app key the request is refused, and otherwise it fails as with no service.
package com.sina.weibo.sdk.net.openapi;

import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class RefreshTokenApi {

    private RefreshTokenApi() {
    }

    public static RefreshTokenApi create(Context context) {
        return new RefreshTokenApi();
    }

    public void refreshToken(String appKey, String refreshToken, RequestListener listener) {
        if (TextUtils.isEmpty(appKey)) {
            listener.onWeiboException(new WeiboException("Weibo app key is not set"));
        } else {
            // Always fails; the SDK calls Weibo's token endpoint.
            listener.onWeiboException(new WeiboException("Weibo service is not available"));
        }
    }
}
