/*
 * Wraps a user in a UserMessage; the user id is read from that user.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class BanNotice extends UserMessage {

  public BanNotice(User user) {
    super(user);
  }
}
