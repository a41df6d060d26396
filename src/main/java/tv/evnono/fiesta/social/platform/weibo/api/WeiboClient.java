package tv.evnono.fiesta.social.platform.weibo.api;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Weibo open API client for one signed-in account: the app id and the account's token its calls
 * are made with.
 */
public class WeiboClient {

    private final Context mContext;
    private final String mAppId;
    private final Oauth2AccessToken mToken;

    /**
     * Keeps the context, app id and token exactly as passed; none is checked for null here.
     */
    public WeiboClient(Context context, String appId, Oauth2AccessToken token) {
        this.mContext = context;
        this.mAppId = appId;
        this.mToken = token;
    }
}
