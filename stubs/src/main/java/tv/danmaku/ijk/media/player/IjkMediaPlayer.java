// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player, not served): the calls the
// live room makes, on the stand-in player of AbstractMediaPlayer. A stream address is usable when
// its URI names a host, a file when it names a path; options are kept as given.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class IjkMediaPlayer extends AbstractMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;

    private static int logLevel;

    private final Map<String, String> options = new LinkedHashMap<>();
    private Uri dataSource;
    private SurfaceHolder surfaceHolder;
    private boolean screenOnWhilePlaying;

    /**
     * Only stores the level, unlike ijkplayer, which sets native logging.
     */
    public static void native_setLogLevel(int level) {
        logLevel = level;
    }

    public void setDisplay(SurfaceHolder holder) {
        surfaceHolder = holder;
        updateSurfaceScreenOn();
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        if (uri == null) {
            throw new IllegalArgumentException("uri is null");
        }
        dataSource = uri;
    }

    /**
     * Options are only stored, unlike ijkplayer, which hands them to the native player.
     */
    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        screenOnWhilePlaying = screenOn;
        updateSurfaceScreenOn();
    }

    @Override
    public void start() {
        super.start();
        updateSurfaceScreenOn();
    }

    @Override
    public void stop() {
        super.stop();
        updateSurfaceScreenOn();
    }

    @Override
    public void release() {
        super.release();
        updateSurfaceScreenOn();
        surfaceHolder = null;
    }

    @Override
    protected boolean hasUsableSource() {
        if (dataSource == null) {
            return false;
        }
        String value = isFiniteSource() ? dataSource.getPath() : dataSource.getHost();
        return value != null && !value.isEmpty();
    }

    /** A file (no scheme or "file:") ends; anything else is a stream from a host. */
    @Override
    protected boolean isFiniteSource() {
        return dataSource != null && (dataSource.getScheme() == null || "file".equals(dataSource.getScheme()));
    }

    private void updateSurfaceScreenOn() {
        if (surfaceHolder != null) {
            surfaceHolder.setKeepScreenOn(screenOnWhilePlaying && isPlaying());
        }
    }
}
