/*
 * Pairs a user with an int type and an optional present, and the two-argument constructor leaves
 * the present null, so getPresent callers must handle null.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.live.props.Present;
import tv.evnono.fiesta.data.model.user.User;

/**
 * Notice of a user sending something of the given type, with an optional present.
 */
public class PresentNotice extends UserMessage {

  /**
   * Type codes for the type field; the constructors accept any int without checking it against
   * these.
   */
  public static final int TYPE_GIFT = 1;
  public static final int TYPE_BROADCAST = 2;
  public static final int TYPE_ANNOUNCE = 2;

  private final int type;
  private final Present present;

  public PresentNotice(User user, int type) {
    super(user);
    this.type = type;
    this.present = null;
  }

  public PresentNotice(User user, int type, Present present) {
    super(user);
    this.type = type;
    this.present = present;
  }

  public int getType() {
    return type;
  }

  public Present getPresent() {
    return present;
  }
}
