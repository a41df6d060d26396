/*
 * Stores the name as the user id beside a separate user, unchecked.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class NamedNotice extends UserMessage {

  public NamedNotice(String name, User user) {
    super(name, user);
  }
}
