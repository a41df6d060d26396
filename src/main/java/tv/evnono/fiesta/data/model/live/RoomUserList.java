/*
 * Gson wrapper for the userList array; getUserList returns null when the key is missing.
 */
package tv.evnono.fiesta.data.model.live;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.evnono.fiesta.data.model.user.User;

public class RoomUserList implements Serializable{
    @SerializedName("userList") List<User> mUserList;

    public List<User> getUserList() {
        return mUserList;
    }
}
