/*
 * UserMessage that also keeps a text, package-private and so writable within the package.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class TextUserNotice extends UserMessage {

  String text;

  public TextUserNotice(String text, User user) {
    super(user);
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
