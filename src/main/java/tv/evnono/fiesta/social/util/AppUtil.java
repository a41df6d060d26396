/*
 * Reports whether social apps are installed: WeChat and QQ by scanning the PackageManager's
 * installed-package list for their package names, and Weibo by asking the Weibo SDK for the app's
 * info.
 */
package tv.evnono.fiesta.social.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.sina.weibo.sdk.WeiboAppManager;

import java.util.List;

/**
 * Application methods
 */
public class AppUtil {
    /**
     * Linear scan with an exact, case-sensitive name match; returns false when the list is null or
     * nothing matches.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        // Flag 0 requests no extra package details, only the basic PackageInfo that holds the
        // name.
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String installedName = packageInfos.get(i).packageName;
                if (installedName.equals(packageName)) {
                    return true;
                }
            }
        }
        return installed;
    }

    public static boolean isWechatInstalled(Context context) {
        return isPackageInstalled(context, "com.tencent.mm");
    }

    public static boolean isWeiboInstalled(Context context){
        return WeiboAppManager.getInstance(context).getWeiboInfo() != null;
    }

    public static boolean isQQInstalled(Context context) {
        return isPackageInstalled(context, "com.tencent.mobileqq");
    }
}
