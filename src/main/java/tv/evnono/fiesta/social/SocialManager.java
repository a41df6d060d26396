/*
 * Single dispatch point for social-platform actions: each method switches on an SnsType and
 * forwards to the WeChat, Weibo or QQ manager, fetching that manager with the given Context on
 * every call. A type with no case in a method is silently ignored, and the Observable-returning
 * methods then return null. The shared instance holds no state of its own; initInstance and
 * getInstance both create it lazily under a class lock.
 */
package tv.evnono.fiesta.social;

import android.content.Context;

import io.reactivex.Observable;

import tv.evnono.fiesta.social.data.SnsType;
import tv.evnono.fiesta.social.data.login.SnsLoginToken;
import tv.evnono.fiesta.social.data.pay.PayRequest;
import tv.evnono.fiesta.social.data.share.QQShareContent;
import tv.evnono.fiesta.social.data.share.ShareContent;
import tv.evnono.fiesta.social.data.share.WechatShareContent;
import tv.evnono.fiesta.social.data.share.WeiboShareContent;
import tv.evnono.fiesta.social.platform.qq.QQManager;
import tv.evnono.fiesta.social.platform.wechat.WechatManager;
import tv.evnono.fiesta.social.platform.weibo.WeiboSnsManager;

/**
 * Social facade
 */
public class SocialManager {

    private static SocialManager instance;

    /**
     * Checks without the lock first and again inside it, so calls after creation skip locking.
     */
    public static void initInstance() {
        if (instance == null) {
            synchronized (SocialManager.class) {
                if (instance == null) {
                    instance = new SocialManager();
                }
            }
        }
    }

    /**
     * Always takes the lock, so it works whether or not initInstance ran first.
     */
    public static SocialManager getInstance() {
        synchronized (SocialManager.class) {
            if (instance == null) {
                instance = new SocialManager();
            }
        }
        return instance;
    }

    /**
     * Starts each platform's sign-in flow and returns nothing, so any outcome has to come back
     * through the platform managers.
     */
    public void registerPlatform(Context context, SnsType type) {
        switch (type) {
            case WECHAT:
                WechatManager.getInstance(context).login();
                break;
            case WEIBO:
                WeiboSnsManager.getInstance(context).startAuthorize(context);
                break;
            case QQ:
                QQManager.getInstance(context).login(context);
                break;
        }
    }

    /**
     * Only WeChat and Weibo refresh a token here; QQ yields null, so callers must check the result
     * before subscribing.
     */
    public Observable<? extends SnsLoginToken> login(Context context, SnsType type, SnsLoginToken token) {
        Observable<? extends SnsLoginToken> result = null;
        switch (type) {
            case WECHAT:
                result = WechatManager.getInstance(context).refreshToken(token);
                break;
            case WEIBO:
                result = WeiboSnsManager.getInstance(context).refreshToken(context, token);
                break;
        }
        return result;
    }

    /**
     * content must be the subclass that matches type, for example WeiboShareContent for WEIBO, or
     * the cast throws ClassCastException.
     */
    public void share(Context context, SnsType type, ShareContent content) {

        switch (type) {
            case WECHAT:
                WechatManager.getInstance(context).share(context, (WechatShareContent) content);
                break;
            case WEIBO:
                WeiboSnsManager.getInstance(context).share(context, (WeiboShareContent) content);
                break;
            case QQ:
                QQManager.getInstance(context).share(context, (QQShareContent) content);
                break;
        }
    }

    /**
     * Each platform does a different step: WeChat fetches user info, Weibo sets up its client, QQ
     * refreshes the token. The raw Observable's item type therefore depends on type.
     */
    public Observable authorize(Context context, SnsType type, SnsLoginToken token) {
        Observable result = null;

        switch (type) {
            case WECHAT:
                result = WechatManager.getInstance(context).fetchUserInfo(token);
                break;
            case WEIBO:
                result = WeiboSnsManager.getInstance(context).initClient(context, token);
                break;
            case QQ:
                result = QQManager.getInstance(context).refreshToken(token);
                break;
        }

        return result;
    }

    /**
     * Unlike share, this ignores null content and acts only for WECHAT; every other type does
     * nothing.
     */
    public void shareToWechat(Context context, SnsType type, ShareContent content){
        if(content == null)
            return;

        switch (type){
            case WECHAT:
                WechatManager.getInstance(context).share(context, (WechatShareContent) content);
                break;
        }

    }

    /**
     * Only WeChat payments are handled; any other type returns without effect or error.
     */
    public void pay(Context context, SnsType type, PayRequest request) {
        switch (type) {
            case WECHAT:
                WechatManager.getInstance(context).pay(request);
                break;
        }
    }
}
