/*
 * UserMessage that adds a text and an enabled flag, both fixed at construction, while the user id
 * is read from the given user.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class FlaggedNotice extends UserMessage {

  private final String text;
  private final boolean enabled;

  public FlaggedNotice(User user, String text, boolean enabled) {
    super(user);
    this.text = text;
    this.enabled = enabled;
  }

  @Override
  public User getUser() {
    return user;
  }

  public String getText() {
    return text;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
