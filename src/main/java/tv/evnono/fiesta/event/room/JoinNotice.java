/*
 * A UserMessage built from a user, whose id is read from it.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class JoinNotice extends UserMessage {

  public JoinNotice(User user) {
    super(user);
  }
}
