package tv.evnono.fiesta.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the given space, in pixels, between neighbouring items of a list: after each item but
 * the last, on the right in a horizontal list and below in a vertical one.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        boolean vertical = parent.getLayoutManager() != null && parent.getLayoutManager().canScrollVertically();
        if (vertical) {
            outRect.set(0, 0, 0, space);
        } else {
            outRect.set(0, 0, space, 0);
        }
    }
}
