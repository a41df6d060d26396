/*
 * Passes the user to UserMessage, which copies the user's id.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class LeaveNotice extends UserMessage {

  public LeaveNotice(User user) {
    super(user);
  }
}
