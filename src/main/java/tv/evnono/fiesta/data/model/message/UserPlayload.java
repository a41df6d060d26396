package tv.evnono.fiesta.data.model.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Sender block of a room message, under the same keys as a User, so receivers parse it as one.
 */
public class UserPlayload implements Serializable {

    /**
     * These keys must stay the same as the User fields so receivers can parse the block as a User.
     */
    @SerializedName("uid")
    String uid;

    @SerializedName("nickname")
    String nickname;

    @SerializedName("avatar")
    String avatar;
}
