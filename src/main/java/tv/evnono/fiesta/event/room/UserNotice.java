/*
 * UserMessage built from a user, whose id it copies.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class UserNotice extends UserMessage {

  public UserNotice(User user) {
    super(user);
  }
}
