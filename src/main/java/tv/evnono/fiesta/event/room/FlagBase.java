/*
 * Holds one boolean set at construction, visible to subclasses and package.
 */
package tv.evnono.fiesta.event.room;

public class FlagBase {

  protected boolean enabled;

  public FlagBase(boolean enabled) {
    this.enabled = enabled;
  }
}
