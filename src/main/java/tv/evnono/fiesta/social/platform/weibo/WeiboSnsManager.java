/*
 * Drives Weibo login, sharing, token refresh and API client creation from one application-scoped
 * instance. Login and share both reuse a single prebuilt Intent to AssistActivity that carries the
 * app credentials, changing only its type and bundle extras. Before starting that activity they
 * register a receiver, which turns the share result broadcast into a SocialShareCompletedEvent on
 * the EventBus. Login results arrive instead through the listener from createAuthListener, which
 * posts a SocialLoginCompletedEvent and finishes the hosting activity. initClient and refreshToken
 * wrap client construction and the SDK's callback-based refresh in Observables that do their work
 * only when subscribed.
 */
package tv.evnono.fiesta.social.platform.weibo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.openapi.RefreshTokenApi;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.social.data.event.SocialLoginCompletedEvent;
import tv.evnono.fiesta.social.data.event.SocialShareCompletedEvent;
import tv.evnono.fiesta.social.data.login.SnsLoginToken;
import tv.evnono.fiesta.social.data.login.WeiboLoginResponse;
import tv.evnono.fiesta.social.data.share.WeiboShareContent;
import tv.evnono.fiesta.social.platform.PlatformConfig;
import tv.evnono.fiesta.social.platform.weibo.api.WeiboClient;

public class WeiboSnsManager {

    /**
     * Built once in the constructor and then mutated by startAuthorize and share; both set
     * key_of_type and key_of_bundle on every call, so earlier values are always overwritten.
     */
    private Intent intent;
    private ShareResultReceiver shareReceiver;
    /**
     * Set only when an initClient Observable is subscribed, and null until then.
     */
    private WeiboClient client;

    private static WeiboSnsManager instance = null;
    /**
     * Lazily creates the instance, keeping the application context rather than the caller's
     * context.
     */
    public static WeiboSnsManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeiboSnsManager(context.getApplicationContext());
        }
        return instance;
    }

    private WeiboSnsManager(Context context) {
        intent = new Intent(context, AssistActivity.class);
        // Lets startActivity work when the caller passes a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("app_id", PlatformConfig.getAppId());
        intent.putExtra("app_secret", PlatformConfig.getAppSecret());
        intent.putExtra("app_redirect_url", PlatformConfig.getRedirectUrl());
        shareReceiver = new ShareResultReceiver();
    }

    public void startAuthorize(Context context) {
        intent.putExtra("key_of_type", 4098);
        intent.putExtra("key_of_bundle", new Bundle());
        // Registered before the activity starts so the result broadcast can be caught; the
        // receiver unregisters itself after one broadcast.
        context.registerReceiver(shareReceiver,
                new IntentFilter("tv.evnono.tv.weibo_broadcast_receiver_action"));
        context.startActivity(intent);
    }

    public void release() {

    }

    public void share(Context context, WeiboShareContent content) {
        intent.putExtra("key_of_type", 4097);
        // A share_method of 4 switches the type to 4098, the same value startAuthorize uses; any
        // other value, or a missing key (getInt returns 0), keeps 4097.
        if (content.getBundle().getInt("share_method") == 4) {
            intent.putExtra("key_of_type", 4098);
        }
        intent.putExtra("key_of_bundle", content.getBundle());
        context.registerReceiver(shareReceiver,
                new IntentFilter("tv.evnono.tv.weibo_broadcast_receiver_action"));
        context.startActivity(intent);
    }

    public Observable initClient(Context context, SnsLoginToken loginToken) {
        // Any other token type gets null instead of an Observable.
        if (loginToken instanceof WeiboLoginResponse) {
            // Builds the API client on subscription, then hands it on and completes.
            return Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                    client = new WeiboClient(
                            context.getApplicationContext(),
                            PlatformConfig.getAppId(),
                            ((WeiboLoginResponse) loginToken).getOauth2AccessToken());
                    emitter.onNext(client);
                    emitter.onComplete();
                }
            });
        }

        return null;
    }

    public WeiboAuthListener createAuthListener(final Activity activity) {
        return new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle bundle) {
                // The token is parsed from the extras bundle the SDK hands to onComplete.
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);

                EventBus.getInstance().post(new SocialLoginCompletedEvent(new WeiboLoginResponse(token)));
                activity.finish();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                EventBus.getInstance().post(new SocialLoginCompletedEvent(e));
                activity.finish();
            }

            @Override
            public void onCancel() {
                // Cancel reports code -2 with a fixed message; every outcome posts an event and
                // then finishes the activity, so callers learn the result only through the
                // EventBus.
                EventBus.getInstance().post(new SocialLoginCompletedEvent(-2, "user cancel"));
                activity.finish();
            }
        };
    }

    public Observable<WeiboLoginResponse> refreshToken(Context context, SnsLoginToken loginToken) {
        if (loginToken instanceof WeiboLoginResponse) {
            return Observable.create(new ObservableOnSubscribe<WeiboLoginResponse>() {
                @Override
                public void subscribe(final ObservableEmitter<WeiboLoginResponse> emitter) throws Exception {
                    // Each subscription starts a new refresh request, and the SDK callback then
                    // completes or fails the emitter.
                    RefreshTokenApi.create(context).refreshToken(PlatformConfig.getAppId(),
                            ((WeiboLoginResponse)loginToken).getRefreshToken(),
                            new RequestListener() {
                        @Override
                        public void onWeiboException(WeiboException e) {
                            emitter.onError(e);
                        }

                        @Override
                        public void onComplete(String response) {
                            // The raw response string is parsed directly into a new token.
                            emitter.onNext(
                                    new WeiboLoginResponse(
                                            Oauth2AccessToken.parseAccessToken(response)));
                            emitter.onComplete();
                        }
                    });
                }
            });
        }

        return null;
    }

    private class ShareResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The result code is always 0 here; the message is whatever string extra the broadcast
            // carries, or null if it has none.
            EventBus.getInstance().post(new SocialShareCompletedEvent(
                    0,
                    intent.getStringExtra("tv.evnono.tv.weibo_broadcast_receiver")
            ));
            // Unregisters from the context the broadcast was delivered to, so each registration in
            // startAuthorize or share serves one result.
            context.unregisterReceiver(shareReceiver);
        }
    }

}
