/*
 * Adds a fixed gap below every RecyclerView item except the last adapter item, so the list ends
 * with no trailing space.
 */
package tv.evnono.fiesta.init;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BottomSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public BottomSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);
        // Comparing with itemCount - 1 leaves the last item's bottom offset at zero.
        if (position != parent.getAdapter().getItemCount() - 1) {
            // 设置item下面间隔
            outRect.bottom = spacing;
        }
    }
}
