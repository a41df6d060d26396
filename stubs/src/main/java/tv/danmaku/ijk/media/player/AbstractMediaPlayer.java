// Stand-in for ijkplayer's player base (tv.danmaku.ijk.media.player, not served). The player is a
// device: this stand-in decodes nothing. It keeps the listeners and the playing state and reports
// as a player does: prepareAsync answers "prepared" when a usable source was set and an error
// (what 1, extra 0) when not; a finite source (a file) reports completion once started; a live
// stream keeps playing until it is stopped. Events are delivered on the looper of the thread that
// made the player (the main looper if that thread has none), after the call that caused them.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

public abstract class AbstractMediaPlayer implements IMediaPlayer {
    static final int MEDIA_ERROR_UNKNOWN = 1;

    private final Handler handler;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener onErrorListener;

    private boolean prepared;
    private boolean playing;
    private boolean released;

    protected AbstractMediaPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** Whether a source was set that a player could open. */
    protected abstract boolean hasUsableSource();

    /** Whether the source ends by itself (a file) rather than being a live stream. */
    protected abstract boolean isFiniteSource();

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    /**
     * Never called in this stub; a real player reports the video size once it is known.
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void prepareAsync() {
        if (released) {
            throw new IllegalStateException("prepareAsync() after release()");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (hasUsableSource()) {
                    prepared = true;
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(AbstractMediaPlayer.this);
                    }
                } else {
                    notifyError(MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        });
    }

    @Override
    public void start() {
        if (released || !prepared) {
            return;
        }
        playing = true;
        // In this stub a file reports completion on the next message after start(), however long
        // it is; a real player completes when playback reaches the end.
        if (isFiniteSource()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (released || !playing) {
                        return;
                    }
                    playing = false;
                    if (onCompletionListener != null) {
                        onCompletionListener.onCompletion(AbstractMediaPlayer.this);
                    }
                }
            });
        }
    }

    @Override
    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void release() {
        released = true;
        playing = false;
        prepared = false;
        handler.removeCallbacksAndMessages(null);
        onPreparedListener = null;
        onCompletionListener = null;
        onVideoSizeChangedListener = null;
        onErrorListener = null;
    }

    private void notifyError(int what, int extra) {
        playing = false;
        boolean handled = onErrorListener != null && onErrorListener.onError(this, what, extra);
        if (!handled && onCompletionListener != null) {
            // As in Android's MediaPlayer, an error nobody handles ends playback with completion.
            onCompletionListener.onCompletion(this);
        }
    }
}
