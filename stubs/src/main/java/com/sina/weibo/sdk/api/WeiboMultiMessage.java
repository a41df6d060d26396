// Stand-in for the Sina Weibo Android SDK (not served): the message a share carries, read from a
// Bundle.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class WeiboMultiMessage {

    private Bundle bundle = new Bundle();

    public WeiboMultiMessage toObject(Bundle bundle) {
        // Only copies the bundle; the SDK fills its text, image and media objects from it.
        this.bundle = new Bundle(bundle);
        return this;
    }
}
