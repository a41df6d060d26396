// Stand-in for DanmakuFlameMaster's BaseDanmaku (master.flame.danmaku, not served): one bullet
// comment with the fields the app sets (text, look, priority, tag) and the time it appears at.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;
    public static final int TYPE_FIX_TOP = 5;

    /** How long a comment takes to cross the view at speed factor 1. */
    public static final long DEFAULT_DURATION = 3800L;

    public CharSequence text;
    public int padding;
    public byte priority;
    public boolean isLive;
    public float textSize;
    public int textColor;
    public int textShadowColor;
    public Object tag;

    /** Size of the drawn comment, measured by the view's cache stuffer. */
    public float paintWidth = -1;
    public float paintHeight = -1;

    private final int type;
    private long time;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
