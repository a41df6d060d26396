/*
 * Declares Retrofit GET endpoints for the WeChat open API's OAuth2 flow: exchanging an
 * authorization code for a token, refreshing that token, and fetching the user profile with it.
 * Each call returns an RxJava Observable of the parsed response, and every argument is sent as a
 * query parameter.
 */
package tv.evnono.fiesta.social.platform.wechat.openapi;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

import tv.evnono.fiesta.social.data.login.WechatLoginResponse;
import tv.evnono.fiesta.social.data.user.WechatUser;

public interface WechatApiService {

    @GET("/sns/oauth2/access_token")
    Observable<WechatLoginResponse> getAccessToken(@Query("appid") String appid,
                                          @Query("secret") String secret,
                                          @Query("code") String code,
                                          @Query("grant_type") String grantType);
    
    /**
     * Unlike getAccessToken, this sends no secret parameter, only appid, grant type and refresh
     * token.
     */
    @GET("/sns/oauth2/refresh_token")
    Observable<WechatLoginResponse> refreshAccessToken(@Query("appid") String appid,
                                              @Query("grant_type") String grantType,
                                              @Query("refresh_token") String refreshToken);


    @GET("/sns/userinfo")
    Observable<WechatUser> getUserInfo(@Query("access_token") String accessToken,
                                  @Query("openid") String openid);
}
