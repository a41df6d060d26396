/*
 * UserEvent naming a user to add as a friend; EventHandler supplies a default nickname when the
 * user has none.
 */
package tv.evnono.fiesta.api.models;

import tv.evnono.fiesta.data.model.user.User;

public class FriendAddEvent extends UserEvent {

    public FriendAddEvent(User user) {
        super(user);
    }
}
