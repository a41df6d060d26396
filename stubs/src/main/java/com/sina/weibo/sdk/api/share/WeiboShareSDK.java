// Stand-in for the Sina Weibo Android SDK (not served): creates the share interface. It registers
// only with an app key and an installed Weibo client, and it never hands a message over, so a
// share is not sent.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.WeiboAppManager;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return !TextUtils.isEmpty(appKey)
                        && WeiboAppManager.getInstance(context).getWeiboInfo() != null;
            }

            @Override
            public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
                // Always false; the SDK opens the Weibo client.
                return false;
            }
        };
    }
}
