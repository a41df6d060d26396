// Stand-in for the Sina Weibo Android SDK (not served): the members the app calls. It looks for the
// Weibo client in the package manager and has no other knowledge of it.
package com.sina.weibo.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class WeiboAppManager {

    /** Package name of the Weibo client. */
    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    private static WeiboAppManager instance;

    private final Context context;

    private WeiboAppManager(Context context) {
        this.context = context;
    }

    public static synchronized WeiboAppManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeiboAppManager(context.getApplicationContext());
        }
        return instance;
    }

    /** The installed Weibo client, or null when there is none. */
    public WeiboInfo getWeiboInfo() {
        try {
            context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return new WeiboInfo();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static class WeiboInfo {
    }
}
