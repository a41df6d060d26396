/*
 * The given id is stored as-is, not read from the user.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class TargetedNotice extends UserMessage {

  public TargetedNotice(String userId, User user) {
    super(userId, user);
  }
}
