package tv.evnono.fiesta.api.models;

import tv.evnono.fiesta.data.model.user.User;

/**
 * Handled by the kick branch of the dispatcher.
 */
public class KickEvent extends UserEvent {

    public KickEvent(User user) {
        super(user);
    }
}
