/*
 * Gson-mapped guest record whose identity rests on uid alone; getDefaultGuest builds a fallback
 * guest from a User.
 */
package tv.evnono.fiesta.data.model.live.helper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import tv.evnono.fiesta.data.model.user.User;

public class Guest implements Serializable {

    @SerializedName("uid")
    String uid;

    @SerializedName("name")
    String name;

    @SerializedName("nickname")
    String nickname;

    @SerializedName("avatar")
    String avatar;

    /**
     * Gson builds instances through the implicit no-argument constructor, so this stays "phone"
     * unless the JSON supplies deviceType.
     */
    @SerializedName("deviceType")
    String deviceType = "phone";

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Two guests are equal when their uids match, including when both uids are null; hashCode uses
     * the same field, so a hash set keeps one entry per uid.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Guest)) {
            return false;
        }
        return Objects.equals(getUid(), ((Guest)o).getUid());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getUid());
    }

    /**
     * The user must not be null, since its name is read; uid is fixed at "0", so all default
     * guests are equal to each other.
     */
    public static Guest getDefaultGuest(User user) {
        Guest guest = new Guest();
        guest.uid = "0";
        guest.name = user.getName();
        guest.nickname = "默认";
        guest.avatar = "http://pic.liveshow.example/sr/default/avatar.png";
        return guest;
    }

}
