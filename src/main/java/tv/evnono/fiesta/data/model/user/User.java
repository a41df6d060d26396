/*
 * Account profile deserialized by Gson from keys such as uid, nickname, gender and userType, with
 * two static parse methods that return null instead of throwing when decoding fails. Equality and
 * hashing use the user id alone, so two instances with the same uid are equal whatever their other
 * fields. The deprecated mSnsUserInfo, set through setSnsUserInfo, supplies the region for user
 * type 2.
 */
package tv.evnono.fiesta.data.model.user;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.evnono.fiesta.social.data.user.UserInfo;

public class User implements Serializable {

    /**
     * These are the intended mGender values, but nothing here checks that a deserialized gender is
     * one of them.
     */
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int GENDER_SECRET = 3;

    @SerializedName("uid")
    public String mUserId;

    @SerializedName("nickname")
    public String mNickName;

    @SerializedName("avatar")
    public String mAvatar;

    @SerializedName("gender")
    public int mGender;

    @SerializedName("phone")
    public String mPhone;

    @SerializedName("name")
    public String mName;

    @SerializedName("firendnum")
    public int mFirendNum;

    @SerializedName("nameModified")
    public int mNameModified;

    @SerializedName("region")
    public String mRegion;

    @SerializedName("hasPwd")
    public int mHasPwd;

    @SerializedName("userType")
    public int mUserType;

    /**
     * 保存其他sns平台用户信息，比如微信
     */
    @Deprecated
    public UserInfo mSnsUserInfo;

    public String getUserId() {
        return mUserId;
    }

    public int getUserType() {
        return mUserType;
    }

    /**
     * A null nickname returns the fixed fallback label, so this getter never returns null; an
     * empty string is still returned unchanged.
     */
    public String getNickName() {
        return mNickName == null ? "小圈用户" : mNickName;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public int getGender() {
        return mGender;
    }

    /**
     * For user type 2 this requires setSnsUserInfo to have been called first, because mSnsUserInfo
     * is otherwise null and the call would throw.
     */
    @Deprecated
    public String getRegion() {
        // user type 2: sns account, region comes from the sns user info
        return mUserType == 2 ? mSnsUserInfo.getCountry() : mRegion;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getName() {
        return mName;
    }

    public int getFirendNum() {
        return mFirendNum;
    }

    public void setFirendNum(int friendNum) {
        mFirendNum = friendNum;
    }

    public int getNameModified() {
        return mNameModified;
    }

    public int getHasPwd() {
        return mHasPwd;
    }

    @Deprecated
    public void setSnsUserInfo(UserInfo info) {
        mSnsUserInfo = info;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only user ids, so this instance's uid must be non-null or the call throws; the
        // instanceof test already rejects a null argument.
        return obj != null && obj instanceof User && getUserId().equals(((User) obj).getUserId());
    }

    @Override
    public int hashCode() {
        // Uses the same uid as equals, which keeps the two consistent for HashSet and HashMap
        // keys, and it likewise requires a non-null uid.
        return getUserId().hashCode();
    }

    /**
     * Decodes the bytes as UTF-8 and then parses them. Any exception, including one from a null
     * array or malformed JSON, is printed and results in a null return, and empty input also
     * yields null from Gson.
     */
    public static User parse(byte[] data) {
        User user = null;
        try {
            String jsonStr = new String(data, "UTF-8");
            user = new Gson().fromJson(jsonStr, User.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Follows the same contract as the byte version without the decoding step; a null string
     * yields null from Gson.
     */
    public static User parse(String json) {
        User user = null;
        try {
            user = new Gson().fromJson(json, User.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }
}
