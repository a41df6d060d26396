/*
 * Adds nothing to BinaryMessage; user and data pass straight through.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class SimpleBinaryMessage extends BinaryMessage {

  public SimpleBinaryMessage(User user, byte[] data) {
    super(user, data);
  }
}
