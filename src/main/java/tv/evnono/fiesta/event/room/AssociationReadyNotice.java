package tv.evnono.fiesta.event.room;

/**
 * The association with the given user id is ready; getUser returns null.
 */
public class AssociationReadyNotice extends UserMessage {
  /**
   * The uid goes to UserMessage unchanged; this class adds no state.
   */
  public AssociationReadyNotice(String uid) {
    super(uid);
  }
}
