/*
 * The title becomes the user id, and the user stays null.
 */
package tv.evnono.fiesta.event.room;

public class TitleNotice extends UserMessage {

  public TitleNotice(String title) {
    super(title);
  }
}
