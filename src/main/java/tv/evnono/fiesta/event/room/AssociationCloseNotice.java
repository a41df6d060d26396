package tv.evnono.fiesta.event.room;

/**
 * The association with the given user id is closed; getUser returns null.
 */
public class AssociationCloseNotice extends UserMessage {
  /**
   * The uid goes to UserMessage unchanged; this class adds no state.
   */
  public AssociationCloseNotice(String uid) {
    super(uid);
  }
}
