/*
 * Base for events that target one user; the subclass decides the action, and this user is its
 * target.
 */
package tv.evnono.fiesta.api.models;

import tv.evnono.fiesta.data.model.user.User;

public class UserEvent {
    User user;

    public UserEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
