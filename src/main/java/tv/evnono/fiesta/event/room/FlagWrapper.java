/*
 * Keeps a single boolean from its constructor, open to subclasses and package.
 */
package tv.evnono.fiesta.event.room;

public class FlagWrapper {

  protected boolean enabled;

  public FlagWrapper(boolean enabled) {
    this.enabled = enabled;
  }
}
