/*
 * Gson-mapped session status: live status, room id, round number, bucket, online and expiry times,
 * a session token and a live key. update copies a fresh status into an existing one, so one
 * instance can be refreshed in place instead of being replaced.
 */
package tv.evnono.fiesta.data.model.live;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserStatus implements Serializable {

    @SerializedName("status") public int mStatus; //int 0:未开播1:直播预览 2:直播中
    @SerializedName("roomid") public String mRoomid; //房间id
    @SerializedName("roundNo") public String mRoundNo; //round号
    @SerializedName("bucket") public String mBucket; //bucket申明
    @SerializedName("iat") public long mOnlineTime; //进入时间
    @SerializedName("exp") public long mExpirationTime; //过期时间
    @SerializedName("sessionKey") public String mSessionKey; //会话token
    @SerializedName("liveKey") public String mliveKey; //直播过程标识Key

    public int getStatus() {
        return mStatus;
    }

    public String getRoomid() {
        return mRoomid;
    }

    public String getRoundNo() {
        return mRoundNo;
    }

    public String getBucket() {
        return mBucket;
    }

    public long getOnlineTime() {
        return mOnlineTime;
    }

    public long getExpirationTime() {
        return mExpirationTime;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public String getLiveKey() {
        return mliveKey;
    }

    /**
     * Copies the status, room id, round number, bucket and both times unconditionally, so a null
     * room id or bucket in the incoming status does overwrite. The session and live keys are
     * copied only when non-null, so a reply that omits them keeps the current keys.
     */
    public void update(UserStatus userStatus) {
        mStatus = userStatus.getStatus();
        mRoomid = userStatus.getRoomid();
        mRoundNo = userStatus.getRoundNo();
        mBucket = userStatus.getBucket();
        mOnlineTime = userStatus.getOnlineTime();
        mExpirationTime = userStatus.getExpirationTime();
        if(userStatus.getSessionKey() != null) {
            mSessionKey = userStatus.getSessionKey();
        }
        if(userStatus.getLiveKey() != null) {
            mliveKey = userStatus.getLiveKey();
        }
    }
}
