/*
 * Serializable request body for entering a room. Both flags are boxed Booleans, so either can be
 * null, and Gson leaves null fields out by default.
 */
package tv.evnono.fiesta.data.model.live;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 进入房间
 */

public class EnterRoomRequest implements Serializable {

    @SerializedName("needNextRoom")
    public Boolean needNextRoom;

    @SerializedName("isAnonymous")
    public Boolean isAnonymous;

    public EnterRoomRequest(Boolean needNextRoom, Boolean isAnonymous) {
        this.needNextRoom = needNextRoom;
        this.isAnonymous = isAnonymous;
    }
}
