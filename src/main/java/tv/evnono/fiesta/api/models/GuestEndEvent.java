package tv.evnono.fiesta.api.models;

/**
 * Ends the guest stream of one user in one room.
 */
public class GuestEndEvent {
    final String roomId;
    final String userId;

    /**
     * Both ids are stored as passed, null included; one event names exactly one user in one room.
     */
    public GuestEndEvent(String roomId, String userId) {
        this.roomId = roomId;
        this.userId = userId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return userId;
    }
}
