// Stand-in for DanmakuFlameMaster's ViewCacheStuffer (master.flame.danmaku, not served): draws each
// bullet comment through an Android view. The subclass makes a ViewHolder and binds the comment to
// it; the holder is kept for the comment until releaseResource, measured unbounded, laid out and
// drawn onto the danmaku view's canvas.
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.View;

import java.util.IdentityHashMap;
import java.util.Map;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public abstract class ViewCacheStuffer<VH extends ViewCacheStuffer.ViewHolder> extends BaseCacheStuffer {

    public static abstract class ViewHolder {
        protected final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        void measureAndLayout() {
            // Measures unbounded; DanmakuFlameMaster's ViewCacheStuffer bounds width and height by
            // the screen size with AT_MOST specs.
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            itemView.measure(unspecified, unspecified);
            itemView.layout(0, 0, itemView.getMeasuredWidth(), itemView.getMeasuredHeight());
        }
    }

    private final Map<BaseDanmaku, VH> holders = new IdentityHashMap<>();
    private final AndroidDisplayer.DisplayerConfig displayerConfig = new AndroidDisplayer.DisplayerConfig();

    public abstract VH onCreateViewHolder(int viewType);

    public abstract void onBindViewHolder(int viewType, VH viewHolder, BaseDanmaku danmaku,
                                          AndroidDisplayer.DisplayerConfig displayerConfig, TextPaint paint);

    private VH bind(BaseDanmaku danmaku, TextPaint paint) {
        // Keeps one holder per comment and uses the comment's type as the view type; the library
        // pools holders by the view type that getItemViewType gives.
        VH holder = holders.get(danmaku);
        if (holder == null) {
            holder = onCreateViewHolder(danmaku.getType());
            holders.put(danmaku, holder);
        }
        onBindViewHolder(danmaku.getType(), holder, danmaku, displayerConfig, paint);
        holder.measureAndLayout();
        return holder;
    }

    @Override
    public void measure(BaseDanmaku danmaku, TextPaint paint) {
        VH holder = bind(danmaku, paint);
        danmaku.paintWidth = holder.itemView.getMeasuredWidth() + 2 * danmaku.padding;
        danmaku.paintHeight = holder.itemView.getMeasuredHeight() + 2 * danmaku.padding;
    }

    @Override
    public void drawDanmaku(BaseDanmaku danmaku, Canvas canvas, float left, float top, TextPaint paint) {
        VH holder = holders.get(danmaku);
        if (holder == null) {
            holder = bind(danmaku, paint);
        }
        int save = canvas.save();
        canvas.translate(left + danmaku.padding, top + danmaku.padding);
        holder.itemView.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public void releaseResource(BaseDanmaku danmaku) {
        holders.remove(danmaku);
    }
}
