/*
 * Wraps one WeChat SDK handle and one Retrofit client for the WeChat API, both built once per
 * process. login, share and pay only hand a request to the WeChat app through send. They post an
 * EventBus event themselves only when send reports that the request did not go out. refreshToken
 * and fetchUserInfo instead return Observables from the Retrofit service, so they run only when
 * subscribed, on whatever threads the subscriber chooses.
 */
package tv.evnono.fiesta.social.platform.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.social.data.event.SocialLoginCompletedEvent;
import tv.evnono.fiesta.social.data.event.SocialPayCompletedEvent;
import tv.evnono.fiesta.social.data.event.SocialShareCompletedEvent;
import tv.evnono.fiesta.social.data.login.SnsLoginToken;
import tv.evnono.fiesta.social.data.login.WechatLoginResponse;
import tv.evnono.fiesta.social.data.pay.PayRequest;
import tv.evnono.fiesta.social.data.pay.PayResult;
import tv.evnono.fiesta.social.data.share.WechatShareContent;
import tv.evnono.fiesta.social.data.user.WechatUser;
import tv.evnono.fiesta.social.platform.wechat.openapi.WechatApiService;
import tv.evnono.fiesta.social.util.ImageUtil;

/**
 * Process-wide WeChat sign-in, share and pay through the WeChat SDK, and the WeChat OAuth calls.
 * A request WeChat can't take (no WeChat app, or the SDK refuses it) is reported on the EventBus
 * as a failed login, share or payment.
 */
public class WechatManager {

    /**
     * WeChat open platform app id: the code holds none, so it stays empty and WeChat refuses the
     * app.
     */
    private static final String APP_ID = "";
    /**
     * Base URL of the Retrofit service; paths in WechatApiService are resolved against it, and
     * Retrofit requires the trailing slash kept here.
     */
    private static final String API_URL = "https://api.weixin.qq.com/";
    /** Side of the shared page's thumbnail, in pixels. */
    private static final int THUMB_SIZE = 150;

    private static WechatManager instance;

    private final Context context;
    private final IWXAPI api;
    private final WechatApiService apiService;

    /**
     * Same lazy, synchronized singleton as QQManager; only the application context is kept, so no
     * activity is held.
     */
    public static synchronized WechatManager getInstance(Context context) {
        if (instance == null) {
            instance = new WechatManager(context.getApplicationContext());
        }
        return instance;
    }

    private WechatManager(Context context) {
        this.context = context;
        // The handle is created and registered with the same id once, here, so every later sendReq
        // goes out under that registration.
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
        // Gson turns the JSON answers into WechatLoginResponse and WechatUser, and the RxJava2
        // adapter lets the service methods return Observables.
        apiService = new Retrofit.Builder()
                .baseUrl(API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(WechatApiService.class);
    }

    public void login() {
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for a grant that covers the user-info call. state is the current
        // time in milliseconds, so each request carries a different value.
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(System.currentTimeMillis());
        String failure = send(req);
        if (failure != null) {
            // Only a request that never left is reported here, as ERR_SENT_FAILED with the reason
            // send gave, such as WeChat not being installed.
            EventBus.getInstance().post(new SocialLoginCompletedEvent(BaseResp.ErrCode.ERR_SENT_FAILED, failure));
        }
    }

    /**
     * Emits the refreshed token; fails at once while no app id is set.
     */
    public Observable<WechatLoginResponse> refreshToken(SnsLoginToken token) {
        if (TextUtils.isEmpty(APP_ID)) {
            return Observable.error(new IllegalStateException("WeChat app id is not set"));
        }
        // The token must be a WechatLoginResponse, since it is cast to one to read its refresh
        // token; another platform's token throws ClassCastException here.
        return apiService.refreshAccessToken(APP_ID, "refresh_token",
                ((WechatLoginResponse) token).getRefreshToken());
    }

    public Observable<WechatUser> fetchUserInfo(SnsLoginToken token) {
        // Any SnsLoginToken works here, since only its access token and open id are sent.
        return apiService.getUserInfo(token.getAccessToken(), token.getOpenId());
    }

    /**
     * The thumbnail is fetched off the calling thread; WeChat takes one of at most 32 KB.
     */
    public void share(Context context, WechatShareContent content) {
        // Observable.just with subscribeOn(Schedulers.io()) runs the whole body on an IO thread,
        // including the image download and the hand-off to WeChat.
        Observable.just(content)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<WechatShareContent>() {
                    @Override
                    public void accept(WechatShareContent content) throws Exception {
                        WXMediaMessage message = new WXMediaMessage();
                        switch (content.getType()) {
                            case WebPage:
                                message.mediaObject = new WXWebpageObject(content.getWeb_url());
                                break;
                        }
                        message.title = content.getTitle();
                        message.description = content.getDescription();
                        // A null bitmap leaves thumbData unset, and the message goes out without a
                        // thumbnail. Otherwise the image is scaled to 150 by 150 pixels regardless
                        // of its aspect ratio, then compressed to JPEG within the limit ImageUtil
                        // applies.
                        Bitmap image = ImageUtil.loadBitmap(content.getImage_url());
                        if (image != null) {
                            Bitmap thumb = Bitmap.createScaledBitmap(image, THUMB_SIZE, THUMB_SIZE, true);
                            message.thumbData = ImageUtil.compressToJpegUnderLimit(thumb, true);
                        }

                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // transaction tags this request with the current time so WeChat's answer
                        // can be matched to it; the webpage prefix marks its kind.
                        req.transaction = "webpage" + System.currentTimeMillis();
                        req.message = message;
                        // scene, taken straight from the content, picks where in WeChat the page
                        // is shared.
                        req.scene = content.getScene();
                        String failure = send(req);
                        if (failure != null) {
                            EventBus.getInstance().post(
                                    new SocialShareCompletedEvent(BaseResp.ErrCode.ERR_SENT_FAILED, failure));
                        }
                    }
                });
    }

    /**
     * The order number of the request is WeChat's prepay id.
     */
    public void pay(PayRequest request) {
        PayReq req = new PayReq();
        req.appId = APP_ID;
        req.partnerId = request.getPartnerId();
        // The prepay id, nonce, timestamp and sign come from the request unchanged, with only the
        // timestamp turned into text. packageValue is the fixed value WeChat's app payment
        // expects, and sign must match all these fields for WeChat to accept the payment.
        req.prepayId = request.getOrderNo();
        req.nonceStr = request.getNonceStr();
        req.timeStamp = String.valueOf(request.getTimestamp());
        req.packageValue = "Sign=WXPay";
        req.sign = request.getSign();
        String failure = send(req);
        if (failure != null) {
            // A request that never left still produces a PayResult carrying the order number, so a
            // listener can tell which payment failed.
            PayResult result = new PayResult();
            result.prepayid = request.getOrderNo();
            result.retCode = BaseResp.ErrCode.ERR_SENT_FAILED;
            result.retDesc = failure;
            EventBus.getInstance().post(new SocialPayCompletedEvent(result));
        }
    }

    /**
     * Hands the request to WeChat; null when it went out, else why it did not.
     */
    private String send(BaseReq req) {
        // The install check comes first so a missing app gets its own message; a false from
        // sendReq covers the other refusals.
        if (!api.isWXAppInstalled()) {
            return context.getString(R.string.social_wechat_not_installed);
        }
        if (!api.sendReq(req)) {
            return context.getString(R.string.social_wechat_request_failed);
        }
        return null;
    }
}
