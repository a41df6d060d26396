/*
 * Room listing: own room, server time, and friend and public lists, which Gson matches by field
 * name.
 */
package tv.evnono.fiesta.data.model.live;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RoomList implements Serializable {

    @SerializedName("myRoom")
    public Room myRoom;

    @SerializedName("serverTime")
    public long serverTime;
    public List<Room> friendRoomList;
    public List<Room> publicRoomList;

}
