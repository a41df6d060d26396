/*
 * UserMessage tagged with a RoomEventType, taking its user id from the given user.
 */
package tv.evnono.fiesta.event.room;

import tv.evnono.fiesta.data.model.user.User;

public class RoomEvent extends UserMessage {

  public enum RoomEventType {
    EVENT_ENTER_ROOM,
    EVENT_LEAVE_ROOM,
    EVENT_APPLY_ROOM,
    EVENT_ALLOW_ROOM,
    EVENT_REJECT_ROOM,
    EVENT_INVITE_ROOM,
    EVENT_INVITE_PRIVATE_ROOM
  }

  /**
   * Stored as passed, so it may be null, since the constructor does no check.
   */
  private final RoomEventType eventType;

  public RoomEvent(RoomEventType eventType, User user) {
    super(user);
    this.eventType = eventType;
  }

  public RoomEventType getEventType() {
    return eventType;
  }
}
