/*
 * Wraps a user; its id is taken from that user at construction.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class KickNotice extends UserMessage {

  public KickNotice(User user) {
    super(user);
  }
}
