package tv.evnono.fiesta.social.data.share;

import android.os.Bundle;

/**
 * A QQ share as the QQ SDK takes it: a Bundle of its parameters.
 */
public class QQShareContent implements ShareContent {

    private final Bundle mBundle = new Bundle();

    /**
     * The bundle itself is returned, and callers fill it in place.
     */
    public Bundle getBundle() {
        return mBundle;
    }
}
