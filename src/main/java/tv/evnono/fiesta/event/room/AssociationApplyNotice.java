package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

/**
 * A user applies to associate with the room; the user must be non-null.
 */
public class AssociationApplyNotice extends UserNotice {
  /**
   * Carries the whole user, where the other association notices carry only an id.
   */
  public AssociationApplyNotice(User user) {
    super(user);
  }
}
