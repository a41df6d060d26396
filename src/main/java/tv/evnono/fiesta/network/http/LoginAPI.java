package tv.evnono.fiesta.network.http;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import tv.evnono.fiesta.data.model.CodeToken;
import tv.evnono.fiesta.data.model.Phone;
import tv.evnono.fiesta.data.model.Uid;
import tv.evnono.fiesta.data.model.login.CodeLogin;
import tv.evnono.fiesta.data.model.login.PhoneLogin;
import tv.evnono.fiesta.data.model.login.PwdWithCode;
import tv.evnono.fiesta.data.model.login.SnsLoginReq;
import tv.evnono.fiesta.data.model.login.WechatLoginReq;

/**
 * 登录相关的 HTTP 请求
 */
public interface LoginAPI {

    // 注册：获取验证码
    // POST /register/
    // - Phone
    // Return:
    // - CodeToken
    @POST("register/")
    Observable<CodeToken> register(@Body Phone phone);

    // 注册：提交验证码与密码
    // PUT /register/{token}
    // - PwdWithCode
    // Return:
    // - Uid
    @PUT("register/{token}")
    Observable<Uid> register(@Path("token") String token, @Body PwdWithCode pwdWithCode);

    // 登录：手机号密码登录
    // POST /login/password/
    // - PhoneLogin
    // Return:
    // - Uid
    @POST("login/password/")
    Observable<Uid> loginWithPassword(@Body PhoneLogin phoneLogin);

    // 登录：验证码登录：获取验证码
    // POST /login/authcode/
    // - Phone
    // Return:
    // - CodeToken
    @POST("login/authcode/")
    Observable<CodeToken> loginWithCode(@Body Phone phone);

    // 登录：验证码登录：提交验证码
    // PUT /login/authcode/{token}
    // - CodeLogin
    // Return:
    // - Uid
    @PUT("login/authcode/{token}")
    Observable<Uid> loginWithCode(@Path("token") String token, @Body CodeLogin codeLogin);

    // 登录：修改密码：获取验证码
    // POST /changepasswd/
    // - Phone
    // Return:
    // - CodeToken
    @POST("changepasswd/")
    Observable<CodeToken> changePassword(@Body Phone phone);

    // 登录：修改密码：提交验证码和新密码
    // PUT /changepasswd/{token}
    // - PwdWithCode
    // Return:
    // - Uid
    @PUT("changepasswd/{token}")
    Observable<Uid> changePassword(@Path("token") String token, @Body PwdWithCode pwdWithCode);

    // 用户：qq/微信/微博登录获取用户uid
    // POST /login/qq/
    // - SnsLoginReq
    // Return:
    // - Uid
    @POST("login/qq/")
    Observable<Uid> loginWithQQ(@Body SnsLoginReq snsReq);

    /**
     * WeChat login takes its own WechatLoginReq body, unlike the QQ and Weibo requests, which
     * share SnsLoginReq. Both return the Uid as the other login calls do.
     */
    @POST("login/weixin/")
    Observable<Uid> loginWithWechat(@Body WechatLoginReq snsReq);

    /**
     * Weibo login posts the same SnsLoginReq body as QQ login and also returns the Uid; only the
     * path differs.
     */
    @POST("login/weibo/")
    Observable<Uid> loginWithWeibo(@Body SnsLoginReq snsReq);

}
