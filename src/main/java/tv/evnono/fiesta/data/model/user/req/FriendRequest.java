/*
 * Holds a friend request as a target user id and a free-text description. Gson's SerializedName
 * maps the m-prefixed fields to the JSON keys destUid and description, and Serializable lets the
 * object go through Java serialization.
 */
package tv.evnono.fiesta.data.model.user.req;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FriendRequest implements Serializable {
    @SerializedName("destUid")
    private String mDestUid;
    @SerializedName("description")
    private String mDescription;

    public FriendRequest(String destUid, String description) {
        this.mDestUid = destUid;
        this.mDescription = description;
    }

    public String getDestUid() {
        return mDestUid;
    }

    public void setDestUid(String destUid) {
        this.mDestUid = destUid;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }
}
