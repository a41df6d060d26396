package tv.evnono.fiesta.event.room;

/**
 * The association with the given user id is switched; getUser returns null.
 */
public class AssociationSwitchNotice extends UserMessage {
  /**
   * The uid goes to UserMessage unchanged; this class adds no state.
   */
  public AssociationSwitchNotice(String uid) {
    super(uid);
  }
}
