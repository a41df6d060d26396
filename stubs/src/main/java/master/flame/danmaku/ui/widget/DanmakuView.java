// Stand-in for DanmakuFlameMaster's DanmakuView (master.flame.danmaku, not served): a view that
// keeps the bullet comments it is given and shows them. After prepare() it reports prepared() to
// its callback; once started, each comment appears at its time and scrolls from the right edge to
// the left (TYPE_SCROLL_RL) or stays centred at the top (TYPE_FIX_TOP) for
// BaseDanmaku.DEFAULT_DURATION divided by the context's scroll speed factor, on the lines the
// context allows, at most getMaximumVisibleSizeInScreen() at once. Comments are measured and drawn
// by the context's cache stuffer (plain text without one) and released when they have passed.
// pause() stops the clock, resume() goes on; a tap asks the click listener.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Each frame, onDraw does all the work: it copies items under the items lock, measures any comment
 * not yet sized, places each by line and elapsed time, and records its rectangle in shown, which
 * onTouchEvent hit-tests. It then drops expired comments and posts the next frame while any
 * comment is drawn or waiting. No frame is posted while paused, and resume() posts one. release()
 * clears lines and shown under the same lock.
 */
public class DanmakuView extends View implements IDanmakuView {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DrawHandler.Callback callback;
    private OnDanmakuClickListener clickListener;
    private DanmakuContext danmakuContext;
    private boolean drawingCacheEnabled;

    private boolean prepared;
    private boolean started;
    private boolean paused;
    private boolean released;
    private long startUptime;
    private long pausedAt;
    private long pausedTotal;

    /** Comments waiting to appear or on screen, in the order they were added. */
    private final List<BaseDanmaku> items = new ArrayList<>();
    private final Map<BaseDanmaku, Integer> lines = new IdentityHashMap<>();
    private final Map<BaseDanmaku, RectF> shown = new IdentityHashMap<>();
    private final Map<Integer, Integer> nextLine = new HashMap<>();
    private boolean hadItems;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    public void setOnDanmakuClickListener(OnDanmakuClickListener listener) {
        this.clickListener = listener;
    }

    /** Takes the parser's comments and the settings, then reports prepared() on the main thread. */
    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        danmakuContext = context;
        released = false;
        if (parser != null) {
            IDanmakus parsed = parser.getDanmakus();
            if (parsed instanceof Danmakus) {
                for (BaseDanmaku danmaku : ((Danmakus) parsed).getItems()) {
                    addDanmaku(danmaku);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                prepared = true;
                if (callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    public void enableDanmakuDrawingCache(boolean enable) {
        // Comments are drawn from their views each frame; the flag is kept as given.
        drawingCacheEnabled = enable;
    }

    public void start() {
        if (released) {
            return;
        }
        started = true;
        paused = false;
        startUptime = SystemClock.uptimeMillis();
        pausedTotal = 0;
        postInvalidate();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        if (started && !paused) {
            paused = true;
            pausedAt = SystemClock.uptimeMillis();
        }
    }

    public void resume() {
        if (paused) {
            pausedTotal += SystemClock.uptimeMillis() - pausedAt;
            paused = false;
            postInvalidate();
        }
    }

    /** Milliseconds on the view's clock: 0 before start, standing still while paused. */
    public long getCurrentTime() {
        if (!started) {
            return 0;
        }
        long now = paused ? pausedAt : SystemClock.uptimeMillis();
        return now - startUptime - pausedTotal;
    }

    public void addDanmaku(BaseDanmaku danmaku) {
        if (released || danmaku == null) {
            return;
        }
        synchronized (items) {
            items.add(danmaku);
            hadItems = true;
        }
        postInvalidate();
    }

    public void release() {
        released = true;
        started = false;
        prepared = false;
        handler.removeCallbacksAndMessages(null);
        List<BaseDanmaku> gone;
        synchronized (items) {
            gone = new ArrayList<>(items);
            items.clear();
            lines.clear();
            shown.clear();
        }
        BaseCacheStuffer stuffer = danmakuContext != null ? danmakuContext.getCacheStuffer() : null;
        if (stuffer != null) {
            for (BaseDanmaku danmaku : gone) {
                stuffer.releaseResource(danmaku);
            }
        }
    }

    private long duration() {
        float factor = danmakuContext != null && danmakuContext.getScrollSpeedFactor() > 0
                ? danmakuContext.getScrollSpeedFactor() : 1.0f;
        return (long) (BaseDanmaku.DEFAULT_DURATION / factor);
    }

    private TextPaint paintFor(BaseDanmaku danmaku) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        float scale = danmakuContext != null ? danmakuContext.getScaleTextSize() : 1.0f;
        paint.setTextSize(danmaku.textSize * scale);
        paint.setColor(danmaku.textColor);
        if (danmaku.textShadowColor != 0) {
            paint.setShadowLayer(2f, 0f, 0f, danmaku.textShadowColor);
        }
        return paint;
    }

    private int lineFor(BaseDanmaku danmaku, float lineHeight) {
        Integer line = lines.get(danmaku);
        if (line == null) {
            int max = danmakuContext != null ? danmakuContext.getMaximumLines(danmaku.getType()) : 0;
            if (max <= 0) {
                max = Math.max(1, (int) (getHeight() / Math.max(1f, lineHeight)));
            }
            Integer next = nextLine.get(danmaku.getType());
            // Lines are handed out in turn per type and wrap at the maximum, so a maximum of 3
            // gives 0, 1, 2, 0, and so on. Nothing checks for overlap here, whereas the library
            // looks for a line where the new comment does not collide with those already on it.
            line = (next != null ? next : 0) % max;
            nextLine.put(danmaku.getType(), line + 1);
            lines.put(danmaku, line);
        }
        return line;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!started || released) {
            return;
        }
        long now = getCurrentTime();
        if (callback != null) {
            callback.updateTimer(new DanmakuTimer(now));
        }
        BaseCacheStuffer stuffer = danmakuContext != null ? danmakuContext.getCacheStuffer() : null;
        int maxVisible = danmakuContext != null ? danmakuContext.getMaximumVisibleSizeInScreen() : -1;
        long duration = duration();

        List<BaseDanmaku> current;
        synchronized (items) {
            current = new ArrayList<>(items);
        }
        List<BaseDanmaku> expired = new ArrayList<>();
        List<BaseDanmaku> newlyShown = new ArrayList<>();
        Map<BaseDanmaku, RectF> drawn = new IdentityHashMap<>();
        boolean pending = false;

        for (BaseDanmaku danmaku : current) {
            long elapsed = now - danmaku.getTime();
            if (elapsed < 0) {
                pending = true;
                continue;
            }
            if (elapsed > duration) {
                expired.add(danmaku);
                continue;
            }
            if (maxVisible >= 0 && drawn.size() >= maxVisible) {
                pending = true;
                continue;
            }
            TextPaint paint = paintFor(danmaku);
            if (danmaku.paintWidth < 0 || danmaku.paintHeight < 0) {
                if (stuffer != null) {
                    stuffer.measure(danmaku, paint);
                } else {
                    CharSequence text = danmaku.text != null ? danmaku.text : "";
                    danmaku.paintWidth = paint.measureText(text, 0, text.length()) + 2 * danmaku.padding;
                    danmaku.paintHeight = paint.getFontSpacing() + 2 * danmaku.padding;
                }
            }
            int line = lineFor(danmaku, danmaku.paintHeight);
            float top = line * danmaku.paintHeight;
            float left;
            if (danmaku.getType() == BaseDanmaku.TYPE_SCROLL_RL) {
                left = getWidth() - (getWidth() + danmaku.paintWidth) * elapsed / (float) duration;
            } else {
                left = (getWidth() - danmaku.paintWidth) / 2f;
            }
            if (stuffer != null) {
                stuffer.drawDanmaku(danmaku, canvas, left, top, paint);
            } else if (danmaku.text != null) {
                canvas.drawText(danmaku.text, 0, danmaku.text.length(), left + danmaku.padding,
                        top + danmaku.padding - paint.ascent(), paint);
            }
            drawn.put(danmaku, new RectF(left, top, left + danmaku.paintWidth, top + danmaku.paintHeight));
            synchronized (items) {
                if (!shown.containsKey(danmaku)) {
                    newlyShown.add(danmaku);
                }
            }
        }

        boolean finished;
        synchronized (items) {
            items.removeAll(expired);
            for (BaseDanmaku danmaku : expired) {
                lines.remove(danmaku);
            }
            shown.clear();
            shown.putAll(drawn);
            finished = hadItems && items.isEmpty();
            if (finished) {
                hadItems = false;
            }
        }
        for (BaseDanmaku danmaku : expired) {
            if (stuffer != null) {
                stuffer.releaseResource(danmaku);
            }
        }
        if (callback != null) {
            for (BaseDanmaku danmaku : newlyShown) {
                callback.danmakuShown(danmaku);
            }
            if (finished) {
                callback.drawingFinished();
            }
        }
        if ((!drawn.isEmpty() || pending) && !paused) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickListener == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(event);
        }
        Danmakus hits = new Danmakus();
        synchronized (items) {
            for (Map.Entry<BaseDanmaku, RectF> entry : shown.entrySet()) {
                if (entry.getValue().contains(event.getX(), event.getY())) {
                    hits.addItem(entry.getKey());
                }
            }
        }
        if (hits.size() > 0) {
            return clickListener.onDanmakuClick(hits);
        }
        return clickListener.onViewClick(this);
    }
}
