/*
 * Holds a WeChat login response. Gson fills the fields from snake_case JSON keys via
 * @SerializedName, and as an SnsLoginToken it always reports the WECHAT platform.
 */
package tv.evnono.fiesta.social.data.login;

import com.google.gson.annotations.SerializedName;

import tv.evnono.fiesta.social.data.SnsType;

public class WechatLoginResponse implements SnsLoginToken {

    @SerializedName("access_token")
    private String mAccessToken;
    /**
     * Stored as the raw long from the response; no conversion to an absolute time happens here.
     */
    @SerializedName("expires_in")
    private long mExpires;
    @SerializedName("refresh_token")
    private String mRefreshToken;
    @SerializedName("openid")
    private String mOpenId;
    @SerializedName("scope")
    private String mScope;
    /**
     * If the JSON lacks unionid, Gson leaves this field null.
     */
    @SerializedName("unionid")
    private String mUnionId;

    /**
     * The five-argument form leaves mUnionId null; use the six-argument form when a union id is
     * known.
     */
    public WechatLoginResponse(String mAccessToken, long mExpires, String mRefreshToken, String mOpenId, String mScope) {
        this.mAccessToken = mAccessToken;
        this.mExpires = mExpires;
        this.mRefreshToken = mRefreshToken;
        this.mOpenId = mOpenId;
        this.mScope = mScope;
    }

    /**
     * The same as above plus the union id. Five of the six arguments are Strings, so order
     * mistakes compile silently.
     */
    public WechatLoginResponse(String mAccessToken, long mExpires, String mRefreshToken, String mOpenId, String mScope, String mUnionId) {
        this.mAccessToken = mAccessToken;
        this.mExpires = mExpires;
        this.mRefreshToken = mRefreshToken;
        this.mOpenId = mOpenId;
        this.mScope = mScope;
        this.mUnionId = mUnionId;
    }

    @Override
    public SnsType getSnsType() {
        // A fixed value, independent of the field contents; SnsLoginToken callers use it to tell
        // platforms apart.
        return SnsType.WECHAT;
    }

    @Override
    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String mAccessToken) {
        this.mAccessToken = mAccessToken;
    }

    @Override
    public String getOpenId() {
        return mOpenId;
    }

    public void setOpenId(String mOpenid) {
        this.mOpenId = mOpenid;
    }

    public long getExpires() {
        return mExpires;
    }

    public void setExpires(long mExpires) {
        this.mExpires = mExpires;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String mRefreshToken) {
        this.mRefreshToken = mRefreshToken;
    }

    public String getScope() {
        return mScope;
    }

    public void setScope(String mScope) {
        this.mScope = mScope;
    }

    public String getUnionId() {
        return mUnionId;
    }

    public void setUnionId(String mUnionId) {
        this.mUnionId = mUnionId;
    }
}
