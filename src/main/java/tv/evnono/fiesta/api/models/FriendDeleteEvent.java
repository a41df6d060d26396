/*
 * UserEvent naming the user that EventHandler removes from the signed-in user's friends.
 */
package tv.evnono.fiesta.api.models;

import tv.evnono.fiesta.data.model.user.User;

public class FriendDeleteEvent extends UserEvent {

    public FriendDeleteEvent(User user) {
        super(user);
    }
}
