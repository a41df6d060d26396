package tv.evnono.fiesta.api.models;

import tv.evnono.fiesta.data.model.live.Room;

/**
 * Request to leave a room; with closeRoom set the room itself is closed, for the given reason.
 */
public class LeaveRoomEvent {
    final boolean closeRoom;
    final Room room;
    final String closeReason;

    /**
     * The three values are stored as passed; the reason travels with the event whether or not
     * closeRoom is set.
     */
    public LeaveRoomEvent(boolean closeRoom, Room room, String closeReason) {
        this.closeRoom = closeRoom;
        this.room = room;
        this.closeReason = closeReason;
    }

    public boolean isCloseRoom() {
        return closeRoom;
    }

    public Room getRoom() {
        return room;
    }

    public String getCloseReason() {
        return closeReason;
    }
}
