package tv.evnono.fiesta.social.data.share;

import android.os.Bundle;

/**
 * A Weibo share as the Weibo screen reads it: its Bundle, with the share method under
 * "share_method".
 */
public class WeiboShareContent implements ShareContent {

    private final Bundle mBundle = new Bundle();

    /**
     * The bundle itself is returned, and callers fill it in place.
     */
    public Bundle getBundle() {
        return mBundle;
    }
}
