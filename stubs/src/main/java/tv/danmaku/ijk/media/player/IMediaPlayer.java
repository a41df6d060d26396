// Stand-in for ijkplayer's IMediaPlayer (tv.danmaku.ijk.media.player, not served): the player
// interface and the listener interfaces the app's callers use.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    void start();

    void stop();

    void release();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
