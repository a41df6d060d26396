/*
 * Holds a QQ login response. Gson maps the snake_case JSON keys onto the m-prefixed fields through
 * @SerializedName, and the type doubles as an SnsLoginToken whose platform is fixed to QQ. It is
 * Serializable through that interface.
 */
package tv.evnono.fiesta.social.data.login;

import com.google.gson.annotations.SerializedName;

import tv.evnono.fiesta.social.data.SnsType;

public class QQLoginResponse implements SnsLoginToken {

    @SerializedName("pay_token")
    private String mPayToken;
    @SerializedName("access_token")
    private String mAccessToken;
    @SerializedName("pf")
    private String mPf;
    @SerializedName("pfkey")
    private String mPfKey;
    /**
     * Kept as the long exactly as received; nothing here turns it into a deadline.
     */
    @SerializedName("expires_in")
    private long mExpires;
    @SerializedName("openid")
    private String mOpenId;
    /**
     * ret and msg are stored as given; nothing here checks ret before the token is used.
     */
    @SerializedName("ret")
    private int mRet;
    @SerializedName("msg")
    private String mMsg;

    /**
     * The positional arguments are all Strings except expires and ret, so swapping two string
     * arguments compiles silently.
     */
    public QQLoginResponse(String mPayToken, String mAccessToken, String mPf, String mPfKey, long mExpires, String mOpenid, int mRet, String mMsg) {
        this.mPayToken = mPayToken;
        this.mAccessToken = mAccessToken;
        this.mPf = mPf;
        this.mPfKey = mPfKey;
        this.mExpires = mExpires;
        this.mOpenId = mOpenid;
        this.mRet = mRet;
        this.mMsg = mMsg;
    }


    @Override
    public SnsType getSnsType() {
        // Always QQ whatever the field contents are, so callers can tell platforms apart without
        // inspecting the data.
        return SnsType.QQ;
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

    public String getPayToken() {
        return mPayToken;
    }

    public void setPayToken(String mPayToken) {
        this.mPayToken = mPayToken;
    }

    public String getPf() {
        return mPf;
    }

    public void setPf(String mPf) {
        this.mPf = mPf;
    }

    public String getPfKey() {
        return mPfKey;
    }

    public void setPfKey(String mPfKey) {
        this.mPfKey = mPfKey;
    }

    public long getExpires() {
        return mExpires;
    }

    public void setExpires(long mExpires) {
        this.mExpires = mExpires;
    }

    public int getRet() {
        return mRet;
    }

    public void setRet(int mRet) {
        this.mRet = mRet;
    }

    public String getMsg() {
        return mMsg;
    }

    public void setMsg(String mMsg) {
        this.mMsg = mMsg;
    }
}
