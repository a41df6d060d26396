// Stand-in for DanmakuFlameMaster's DanmakuContext (master.flame.danmaku, not served): the display
// settings a DanmakuView draws with, set through chained calls, and the factory for comments.
package master.flame.danmaku.danmaku.model.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Setters here only store the value and return this. In DanmakuFlameMaster they also register the
 * matching filters and notify config-change callbacks, and setScrollSpeedFactor also rescales the
 * factory's scroll duration.
 */
public class DanmakuContext {
    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();

    int danmakuStyle;
    float[] danmakuStyleValues;
    boolean duplicateMergingEnabled;
    float scrollSpeedFactor = 1.0f;
    float scaleTextSize = 1.0f;
    BaseCacheStuffer cacheStuffer;
    BaseCacheStuffer.Proxy cacheStufferProxy;
    Map<Integer, Integer> maximumLines = new HashMap<>();
    Map<Integer, Boolean> overlappingEnabled = new HashMap<>();
    int maximumVisibleSizeInScreen = -1;

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public DanmakuContext setDanmakuStyle(int style, float... values) {
        danmakuStyle = style;
        danmakuStyleValues = values;
        return this;
    }

    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        duplicateMergingEnabled = enabled;
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        scaleTextSize = scale;
        return this;
    }

    public DanmakuContext setCacheStuffer(BaseCacheStuffer cacheStuffer, BaseCacheStuffer.Proxy proxy) {
        this.cacheStuffer = cacheStuffer;
        this.cacheStufferProxy = proxy;
        return this;
    }

    public DanmakuContext setMaximumLines(Map<Integer, Integer> maxLinesPair) {
        maximumLines = maxLinesPair != null ? maxLinesPair : new HashMap<Integer, Integer>();
        return this;
    }

    public DanmakuContext preventOverlapping(Map<Integer, Boolean> overlappingEnablePair) {
        overlappingEnabled = overlappingEnablePair != null ? overlappingEnablePair : new HashMap<Integer, Boolean>();
        return this;
    }

    public DanmakuContext setMaximumVisibleSizeInScreen(int maxSize) {
        maximumVisibleSizeInScreen = maxSize;
        return this;
    }

    public boolean isDuplicateMergingEnabled() {
        return duplicateMergingEnabled;
    }

    public float getScrollSpeedFactor() {
        return scrollSpeedFactor;
    }

    public float getScaleTextSize() {
        return scaleTextSize;
    }

    public BaseCacheStuffer getCacheStuffer() {
        return cacheStuffer;
    }

    /** Lines a type may use; 0 means no limit. */
    public int getMaximumLines(int type) {
        Integer lines = maximumLines.get(type);
        return lines != null ? lines : 0;
    }

    public boolean isOverlappingEnabled(int type) {
        Boolean enabled = overlappingEnabled.get(type);
        return enabled != null && enabled;
    }

    /** Comments shown at once; -1 means no limit. */
    public int getMaximumVisibleSizeInScreen() {
        return maximumVisibleSizeInScreen;
    }
}
