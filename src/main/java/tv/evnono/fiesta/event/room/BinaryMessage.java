/*
 * Room message carrying a byte payload for a user; it hands FlaggedNotice a null text and an
 * enabled flag of true.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class BinaryMessage extends FlaggedNotice {

  private byte[] data;

  public BinaryMessage(User user, byte[] data) {
    super(user, null, true);
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }

  public void clearData() {
    this.data = null;
  }

  @Override
  public String getText() {
    // Replaces the null text set in the constructor with an empty string.
    return "";
  }
}
