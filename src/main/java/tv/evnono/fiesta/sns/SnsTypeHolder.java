package tv.evnono.fiesta.sns;

import tv.evnono.fiesta.social.data.SnsType;

/**
 * Bus event carrying the share target picked in the share dialog.
 */
public class SnsTypeHolder {

    /**
     * Read directly by receivers; it holds whatever was passed, null included.
     */
    public final SnsType type;

    public SnsTypeHolder(SnsType type) {
        this.type = type;
    }
}
