/*
 * Gson-mapped room invitation: event, room id, creation time, inviter uid and content, plus the
 * nested room and user. Only room and user have getters; the other fields are package-visible.
 */
package tv.evnono.fiesta.data.model.live;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.evnono.fiesta.data.model.user.User;

public class InviteToRoom implements Serializable {
    @SerializedName("event") String mEvent;
    @SerializedName("roomid") String mRoomId;
    @SerializedName("createTime") long mCreateTime;
    @SerializedName("suid") String mInviter;
    @SerializedName("content") String mContent;

    @SerializedName("room") Room mRoom;
    @SerializedName("user") User mUser;

    public Room getRoom() {
        return mRoom;
    }

    public User getUser() {
        return mUser;
    }
}
