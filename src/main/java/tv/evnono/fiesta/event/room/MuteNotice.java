/*
 * A UserMessage made from a user, so a null user fails.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class MuteNotice extends UserMessage {

  public MuteNotice(User user) {
    super(user);
  }
}
