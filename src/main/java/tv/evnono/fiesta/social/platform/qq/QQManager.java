/*
 * Keeps one QQ SDK handle for the whole process and runs sign-in and share through it. Each
 * outcome is posted on the EventBus as a SocialLoginCompletedEvent or SocialShareCompletedEvent
 * rather than returned, so a caller must be listening before it calls login or share. A successful
 * sign-in stores the open id and access token on the shared Tencent handle. refreshToken loads a
 * saved token into the same handle before checking the session, so whichever of the two ran last
 * decides the session the handle holds.
 */
package tv.evnono.fiesta.social.platform.qq;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.social.data.event.SocialLoginCompletedEvent;
import tv.evnono.fiesta.social.data.event.SocialShareCompletedEvent;
import tv.evnono.fiesta.social.data.login.QQLoginResponse;
import tv.evnono.fiesta.social.data.login.SnsLoginToken;
import tv.evnono.fiesta.social.data.share.QQShareContent;

/**
 * Process-wide QQ sign-in and share through the QQ SDK; results go out on the EventBus.
 */
public class QQManager {

    /**
     * QQ open platform app id: the code holds none, so it stays empty and the SDK refuses.
     */
    private static final String APP_ID = "";
    private static final String SCOPE = "all";

    private static QQManager instance;

    private final Tencent tencent;

    /**
     * Synchronized so two threads can't both see a null instance and build two SDK handles. Only
     * the application context is passed on, so the handle does not keep the caller's activity.
     */
    public static synchronized QQManager getInstance(Context context) {
        if (instance == null) {
            instance = new QQManager(context.getApplicationContext());
        }
        return instance;
    }

    private QQManager(Context context) {
        tencent = Tencent.createInstance(APP_ID, context);
    }

    /**
     * The context must be an activity; QQ's answer is parsed into a QQLoginResponse.
     */
    public void login(Context context) {
        tencent.login((Activity) context, SCOPE, new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // The raw answer is turned back into text and parsed by Gson. The open id and
                // token then go onto the shared handle so later SDK calls act for this user.
                // Expires is passed as text because setAccessToken takes a string.
                QQLoginResponse token = new Gson().fromJson(response.toString(), QQLoginResponse.class);
                tencent.setOpenId(token.getOpenId());
                tencent.setAccessToken(token.getAccessToken(), String.valueOf(token.getExpires()));
                EventBus.getInstance().post(new SocialLoginCompletedEvent(token));
            }

            @Override
            public void onError(UiError e) {
                EventBus.getInstance().post(new SocialLoginCompletedEvent(e.errorCode, e.errorMessage));
            }

            @Override
            public void onCancel() {
                // A cancel is reported as code -2 with fixed text, the same pair share posts on
                // cancel.
                EventBus.getInstance().post(new SocialLoginCompletedEvent(-2, "user cancel"));
            }
        });
    }

    public void share(Context context, QQShareContent content) {
        tencent.shareToQQ((Activity) context, content.getBundle(), new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // Success carries code 0 and nothing from QQ's answer.
                EventBus.getInstance().post(new SocialShareCompletedEvent(0));
            }

            @Override
            public void onError(UiError e) {
                EventBus.getInstance().post(new SocialShareCompletedEvent(e.errorCode, e.errorMessage));
            }

            @Override
            public void onCancel() {
                EventBus.getInstance().post(new SocialShareCompletedEvent(-2, "user cancel"));
            }
        });
    }

    /**
     * QQ has no refresh call: the saved token is handed back to the SDK and emitted while its
     * session is still valid. Null for tokens that are not QQ's.
     */
    public Observable<SnsLoginToken> refreshToken(final SnsLoginToken loginToken) {
        // Only a QQLoginResponse carries the expiry the SDK needs. Any other token reaches the
        // null return below, so callers must check the result before subscribing.
        if (loginToken instanceof QQLoginResponse) {
            return Observable.create(new ObservableOnSubscribe<SnsLoginToken>() {
                @Override
                public void subscribe(ObservableEmitter<SnsLoginToken> emitter) throws Exception {
                    // Nothing runs until subscription. Then the token is loaded into the shared
                    // handle, and isSessionValid decides between one emitted token followed by
                    // completion, or an error.
                    tencent.setOpenId(loginToken.getOpenId());
                    tencent.setAccessToken(loginToken.getAccessToken(),
                            String.valueOf(((QQLoginResponse) loginToken).getExpires()));
                    if (tencent.isSessionValid()) {
                        emitter.onNext(loginToken);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new IllegalStateException("QQ session expired"));
                    }
                }
            });
        }

        return null;
    }
}
