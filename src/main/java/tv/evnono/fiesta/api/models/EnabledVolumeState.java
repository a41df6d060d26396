/*
 * MediaState whose enabled flag always starts true, with only the volume given by the caller.
 */
package tv.evnono.fiesta.api.models;

public class EnabledVolumeState extends MediaState {

    public EnabledVolumeState(int volume) {
        super(true, volume);
    }
}
