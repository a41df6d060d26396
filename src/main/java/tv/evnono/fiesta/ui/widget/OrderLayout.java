package tv.evnono.fiesta.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose children can change places in the drawing order without being removed, so a
 * child holding a live surface keeps it. The child drawn last is on top and gets touches first.
 */
public class OrderLayout extends FrameLayout {
    /** order[i] is the index of the child drawn i-th; grows with the children. */
    private int[] order = new int[0];

    public OrderLayout(Context context) {
        super(context);
        init();
    }

    public OrderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setChildrenDrawingOrderEnabled(true);
    }

    private void ensureOrder() {
        int count = getChildCount();
        if (order.length != count) {
            int[] newOrder = new int[count];
            int n = 0;
            // Keep the known order of the children still there, then add the new ones.
            for (int index : order) {
                if (index < count) {
                    newOrder[n++] = index;
                }
            }
            for (int index = 0; index < count; index++) {
                boolean known = false;
                for (int i = 0; i < n; i++) {
                    if (newOrder[i] == index) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    newOrder[n++] = index;
                }
            }
            order = newOrder;
        }
    }

    /**
     * Swaps the drawing places of the children at the two indexes; the children themselves stay
     * where they are.
     */
    public void swapChildren(int first, int second) {
        ensureOrder();
        if (first < 0 || second < 0 || first >= order.length || second >= order.length) {
            return;
        }
        int firstPlace = -1;
        int secondPlace = -1;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == first) {
                firstPlace = i;
            } else if (order[i] == second) {
                secondPlace = i;
            }
        }
        if (firstPlace < 0 || secondPlace < 0) {
            return;
        }
        order[firstPlace] = second;
        order[secondPlace] = first;
        requestLayout();
        invalidate();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        ensureOrder();
        return i < order.length ? order[i] : i;
    }
}
