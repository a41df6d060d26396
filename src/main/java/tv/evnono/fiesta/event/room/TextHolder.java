/*
 * Wraps one string; package-private, so package code may change it.
 */
package tv.evnono.fiesta.event.room;

public class TextHolder {

  String text;

  public TextHolder(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
