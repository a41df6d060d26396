/*
 * Names the user that EventHandler invites as a guest into the room held in LiveRoomState.
 */
package tv.evnono.fiesta.api.models;

import tv.evnono.fiesta.data.model.user.User;

public class GuestInviteEvent {
    User user;

    public GuestInviteEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
