/*
 * Gson-mapped stream info for a guest: server ip, server parameters, a same-area flag, uid and
 * room id. Only the first three have getters; uid and room id are read through the public fields.
 */
package tv.evnono.fiesta.data.model.live;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GuestStreamInfo implements Serializable {
    @SerializedName("ssIp") public String mSsIp;
    @SerializedName("ssParam") public String mSsParam;
    @SerializedName("sameArea")public boolean mSameArea;

    @SerializedName("uid")public String mUid;

    @SerializedName("roomid")public String mRoomId;

    public String getSsIp() {
        return mSsIp;
    }
    public String getSsParam() {
        return mSsParam;
    }

    public boolean isSameArea() {
        return mSameArea;
    }
}
