/*
 * Holds one User, set only in the constructor; it has the same shape as UserEvent but does not
 * extend it, so EventHandler.dispatch returns false for it.
 */
package tv.evnono.fiesta.api.models;

import tv.evnono.fiesta.data.model.user.User;

public class UserRef {
    User user;

    public UserRef(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
