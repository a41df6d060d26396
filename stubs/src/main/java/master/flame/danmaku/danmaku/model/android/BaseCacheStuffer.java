// Stand-in for DanmakuFlameMaster's BaseCacheStuffer (master.flame.danmaku, not served): what
// measures and draws one bullet comment for the view.
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public abstract class BaseCacheStuffer {

    /** Sets danmaku.paintWidth and paintHeight. */
    public abstract void measure(BaseDanmaku danmaku, TextPaint paint);

    /** Draws the comment with its top-left corner at (left, top). */
    public abstract void drawDanmaku(BaseDanmaku danmaku, Canvas canvas, float left, float top, TextPaint paint);

    /** Called when the comment has left the screen; frees what was kept for it. */
    public void releaseResource(BaseDanmaku danmaku) {
    }

    /** Hook the app may give to be told about a comment's cache; the app passes none. */
    public interface Proxy {
    }
}
