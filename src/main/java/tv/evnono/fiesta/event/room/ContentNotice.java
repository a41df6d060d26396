/*
 * The content string is stored as the user id, and the user stays null.
 */
package tv.evnono.fiesta.event.room;

public class ContentNotice extends UserMessage {

  public ContentNotice(String content) {
    super(content);
  }
}
