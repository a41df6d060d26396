/*
 * UserEvent naming the user that EventHandler silences in the current room.
 */
package tv.evnono.fiesta.api.models;

import tv.evnono.fiesta.data.model.user.User;

public class SilentEvent extends UserEvent {

    public SilentEvent(User user) {
        super(user);
    }
}
