/*
 * Base for room events, keeping a user id and an optional user, both fixed once built.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class UserMessage {

  protected final String userId;
  protected final User user;

  /**
   * Reads the id from the user, so a null user throws NullPointerException.
   */
  public UserMessage(User user) {
    this.userId = user.getUserId();
    this.user = user;
  }

  /**
   * The user stays null here, so getUser returns null for such messages.
   */
  public UserMessage(String userId) {
    this.userId = userId;
    this.user = null;
  }

  public UserMessage(String userId, User user) {
    this.userId = userId;
    this.user = user;
  }

  public String getUserId() {
    return userId;
  }

  public User getUser() {
    return user;
  }
}
