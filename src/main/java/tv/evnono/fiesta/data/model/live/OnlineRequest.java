/*
 * Serializable request for going online with a third-party account. Every constructor runs through
 * OnlineRequest(int), which sets device to android and osVersion to the running API level. The
 * longer constructors then add openId and accessToken, and the longest also unionId.
 */
package tv.evnono.fiesta.data.model.live;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnlineRequest implements Serializable{

    @SerializedName("snsType") public int mSnsType;        //int 第三方登录类型
    @SerializedName("openId") public String mOpenId;        //String 第三方登录openid
    @SerializedName("unionId") public String mUnionId;      //String 第三方登录unionid
    @SerializedName("accessToken") public String mAccessToken;  //String 第三方登录accessToken
    @SerializedName("device") public String mDevice;          //String 客户端类型，固定为android
    @SerializedName("osVersion") public String mOsVersion;       //String 系统API级别

    public OnlineRequest(String openId, String accessToken, String unionId, int snsType) {
        this(snsType);
        this.mOpenId = openId;
        this.mAccessToken = accessToken;
        this.mUnionId = unionId;
        this.mSnsType = snsType;
    }

    /**
     * Leaves unionId null.
     */
    public OnlineRequest(String openId, String accessToken, int snsType) {
        this(snsType);
        this.mOpenId = openId;
        this.mAccessToken = accessToken;
    }

    public OnlineRequest(int snsType) {
        this.mSnsType = snsType;
        this.mDevice = "android";
        // For example, on API level 28 this sends the string "28".
        this.mOsVersion = String.valueOf(Build.VERSION.SDK_INT);
    }

}
