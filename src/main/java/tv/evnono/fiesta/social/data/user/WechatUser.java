package tv.evnono.fiesta.social.data.user;

import com.google.gson.annotations.SerializedName;

/**
 * WeChat's /sns/userinfo answer; Gson fills the fields by the SerializedName keys.
 */
public class WechatUser {

    @SerializedName("openid")
    public String openId;
    @SerializedName("nickname")
    public String nickName;
    /**
     * Gson leaves sex at 0 when the answer has no "sex" key; missing string keys stay null.
     */
    @SerializedName("sex")
    public int sex;
    @SerializedName("headimgurl")
    public String headImgUrl;
    @SerializedName("unionid")
    public String unionId;
}
