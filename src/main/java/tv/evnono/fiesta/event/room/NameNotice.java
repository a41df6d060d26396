/*
 * The name is stored as the user id; no user object is kept.
 */
package tv.evnono.fiesta.event.room;

public class NameNotice extends UserMessage {

  public NameNotice(String name) {
    super(name);
  }
}
