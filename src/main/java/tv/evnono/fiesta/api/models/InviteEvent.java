/*
 * Wraps a received invite and exposes its room and user. It implements Serializable so
 * EventHandler can place it in a notification intent; serializing it also serializes the wrapped
 * InviteToRoom.
 */
package tv.evnono.fiesta.api.models;

import java.io.Serializable;

import tv.evnono.fiesta.data.model.live.InviteToRoom;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.user.User;

public class InviteEvent implements Serializable {
    InviteToRoom invite;

    public InviteEvent(InviteToRoom invite) {
        this.invite = invite;
    }

    /**
     * Both getters read through to the wrapped invite on every call.
     */
    public Room getRoom() {
        return invite.getRoom();
    }

    public User getUser() {
        return invite.getUser();
    }
}
