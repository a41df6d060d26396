/*
 * Coordinator behaviour that follows a child's vertical nested scrolls and flings and reports
 * them, with a direction, to subclass hooks. Two independent counters run side by side. One sums
 * unconsumed distance in onNestedScroll, and the other sums raw distance in onNestedPreScroll.
 * Each counter resets to zero and flips its direction when the distance changes sign against its
 * running sum. A fling overwrites the pre-scroll direction from the vertical velocity, and the
 * remaining overrides only delegate to the base behaviour.
 */
package tv.evnono.fiesta.ui.behavior;

import android.content.Context;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 垂直滚动时的行为：记录嵌套滚动的方向和累计位移，交由子类处理
 *
 */
public abstract class VerticalScrollingBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {ScrollDirection.DOWN, ScrollDirection.NONE, ScrollDirection.UP})
    public @interface ScrollDirection {
        // Positive distances map to UP and negative ones to DOWN. NONE is only the starting value.
        int UP     =  1;
        int DOWN   = -1;
        int NONE   = 0 ;
    }
    /**
     * Sum of unconsumed vertical distance since the last sign change. Its direction is held in
     * scrollDirection.
     */
    private int scrollOffset;
    /**
     * The same kind of sum for the raw dy seen before the child consumes anything, paired with
     * preScrollDirection.
     */
    private int preScrollOffset;
    private int scrollDirection;
    private int preScrollDirection;

    public VerticalScrollingBehavior() {
        this.scrollOffset = 0;
        this.preScrollOffset = 0;
        this.scrollDirection = ScrollDirection.NONE;
        this.preScrollDirection  = ScrollDirection.NONE;
    }

    public VerticalScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrollOffset = 0;
        this.preScrollOffset = 0;
        this.scrollDirection = ScrollDirection.NONE;
        this.preScrollDirection  = ScrollDirection.NONE;
    }

    public abstract void onVerticalScroll(CoordinatorLayout coordinatorLayout,
                                          V child, @ScrollDirection int direction,
                                          int offset, int currentScrollOffset);
    public abstract void onVerticalPreScroll(CoordinatorLayout coordinatorLayout,
                                             V child, View target, int dx, int dy,
                                             int[] consumed, @ScrollDirection int direction);

    protected abstract boolean onVerticalFling(CoordinatorLayout coordinatorLayout,
                                    V child, View target, float velocityX,
                                    float velocityY, @ScrollDirection int direction);

    public int getScrollDirection(){
        return this.scrollDirection;
    }

    public int getPreScrollDirection(){
        return this.preScrollDirection ;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
                                       View target, int nestedScrollAxes) {
        // Only nested scrolls with a vertical axis are accepted.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, V child,
                                       View directTargetChild, View target,
                                       int nestedScrollAxes) {
        super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);

    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);

    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child,
                               View target, int dxConsumed, int dyConsumed,
                               int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed,
                dyConsumed, dxUnconsumed, dyUnconsumed);
        // The direction changes only on a reversal. Example starting from zero: +10 leaves the
        // direction NONE and the sum at 10. Then -5 resets to 0, sets DOWN and sums to -5. Then +3
        // resets, sets UP and sums to 3.
        if (dyUnconsumed > 0 && scrollOffset < 0) {
            this.scrollOffset = 0;
            this.scrollDirection = ScrollDirection.UP;

        } else if (dyUnconsumed < 0 && this.scrollOffset > 0) {
            this.scrollOffset = 0;
            this.scrollDirection = ScrollDirection.DOWN;
        }

        this.scrollOffset += dyUnconsumed;
        // The hook gets this step's consumed distance as offset and the running unconsumed sum as
        // the current offset.
        this.onVerticalScroll(coordinatorLayout, child, this.scrollDirection, dyConsumed, this.scrollOffset);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // Applies the same reversal rule as onNestedScroll to the raw dy.
        if (dy > 0 && this.preScrollOffset < 0) {
            this.preScrollOffset = 0;
            this.preScrollDirection = ScrollDirection.UP;

        } else if (dy < 0 && this.preScrollOffset > 0) {
            this.preScrollOffset = 0;
            this.preScrollDirection = ScrollDirection.DOWN;
        }
        this.preScrollOffset += dy;
        // consumed is passed on so the subclass can record distance it takes before the scrolling
        // view does.
        this.onVerticalPreScroll(coordinatorLayout, child, target, dx, dy, consumed, this.preScrollDirection);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target,
                                 float velocityX, float velocityY, boolean consumed) {
        super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
        // A velocity of exactly zero counts as DOWN. The offset is not reset, so this direction
        // stays until the next pre-scroll reversal.
        this.preScrollDirection = velocityY > 0 ? ScrollDirection.UP : ScrollDirection.DOWN;
        // The subclass result is returned as whether the fling was consumed, and the base call's
        // result is discarded.
        return this.onVerticalFling(coordinatorLayout, child, target, velocityX, velocityY, this.preScrollDirection);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);

    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout, V child, WindowInsetsCompat insets) {
        return super.onApplyWindowInsets(coordinatorLayout, child, insets);
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
        return super.onSaveInstanceState(parent, child);
    }
}
