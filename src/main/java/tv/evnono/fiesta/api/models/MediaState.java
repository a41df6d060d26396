/*
 * Mutable enabled flag and volume shared by the volume-state subclasses. Setters store values as
 * given, with no range check on the volume and no notice of the change.
 */
package tv.evnono.fiesta.api.models;

public class MediaState {
    boolean enabled;
    int volume;

    public MediaState(boolean enabled, int volume) {
        this.enabled = enabled;
        this.volume = volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
