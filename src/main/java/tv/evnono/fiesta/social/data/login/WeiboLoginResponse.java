package tv.evnono.fiesta.social.data.login;

import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import tv.evnono.fiesta.social.data.SnsType;

/**
 * A Weibo sign-in, with the Weibo uid as the open id. The SDK's token is kept as its OAuth 2
 * fields, so this stays serializable; getOauth2AccessToken builds the SDK's token from them again.
 */
public class WeiboLoginResponse implements SnsLoginToken {

    private final String mUid;
    private final String mAccessToken;
    private final String mRefreshToken;

    public WeiboLoginResponse(Oauth2AccessToken token) {
        // Only these three fields are taken from the SDK token; nothing else of it is kept.
        this.mUid = token.getUid();
        this.mAccessToken = token.getToken();
        this.mRefreshToken = token.getRefreshToken();
    }

    @Override
    public SnsType getSnsType() {
        return SnsType.WEIBO;
    }

    @Override
    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public String getOpenId() {
        return mUid;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public Oauth2AccessToken getOauth2AccessToken() {
        Bundle values = new Bundle();
        values.putString("uid", mUid);
        values.putString("access_token", mAccessToken);
        values.putString("refresh_token", mRefreshToken);
        // The rebuilt token has only uid, access token and refresh token; other fields of the
        // first token are not carried over.
        return Oauth2AccessToken.parseAccessToken(values);
    }
}
