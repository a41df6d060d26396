/*
 * MediaState whose enabled flag and volume are both chosen by the caller.
 */
package tv.evnono.fiesta.api.models;

public class VolumeState extends MediaState {

    public VolumeState(boolean enabled, int volume) {
        super(enabled, volume);
    }
}
