/*
 * Mutable streaming settings that default to front camera, audio with video, light off and filter
 * 0. StatusListener declares the start, stop and error callbacks, with an integer code and a
 * message for errors.
 */
package tv.evnono.fiesta.data.model.live;

import java.io.Serializable;

public class StreamStatus implements Serializable{
    boolean mFront = true;
    boolean mAudioOnly = false;
    boolean mLight = false;
    /**
     * A plain integer filter choice; this class puts no bounds on it.
     */
    int mFilter = 0;

    public void setFront(boolean front) {
        mFront = front;
    }

    public boolean isFront() {
        return mFront;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.mAudioOnly = audioOnly;
    }

    public boolean isAudioOnly() {
        return mAudioOnly;
    }

    public void setLight(boolean light) {
        this.mLight = light;
    }

    public boolean isLight() {
        return mLight;
    }

    public void setFilter(int filter) {
        this.mFilter = filter;
    }

    public int getFilter() {
        return mFilter;
    }

    /**
     * Told by the streamer when the push starts, stops or fails.
     */
    public interface StatusListener {
        void onStarted();

        void onStopped();

        void onError(int code, String message);
    }

}
