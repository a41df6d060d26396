/*
 * Gson-mapped link to a following room: its cover and next-room value.
 */
package tv.evnono.fiesta.data.model.live;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NextRoom implements Serializable{

    @SerializedName("cover")
    public String mCover;

    @SerializedName("nextRoom")
    public String mNextRoom;

}
