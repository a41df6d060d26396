// Stand-in for SuperSLiM's grid section layout (com.tonicartos.superslim), which is not served.
// Written from the app's callers (FriendListAdapter): the id a section names its layout by, and the
// item layout params that record an item's section layout and the position of its section's header.
package com.tonicartos.superslim;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class GridSLM {

    public static final String ID = "grid";

    public static class LayoutParams extends RecyclerView.LayoutParams {

        /**
         * Stored but never read by this LayoutManager, so every section lays out as a plain list.
         */
        private String slm = LinearSLM.ID;
        private int firstPosition;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * New params with the size (and margins) of the given ones; section values are kept when
         * they are already section params.
         */
        public static LayoutParams from(ViewGroup.LayoutParams other) {
            if (other == null) {
                return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            LayoutParams lp = other instanceof ViewGroup.MarginLayoutParams
                    ? new LayoutParams((ViewGroup.MarginLayoutParams) other) : new LayoutParams(other);
            if (other instanceof LayoutParams) {
                lp.slm = ((LayoutParams) other).slm;
                lp.firstPosition = ((LayoutParams) other).firstPosition;
            }
            return lp;
        }

        /**
         * The section layout (LinearSLM.ID or GridSLM.ID) of the item's section.
         */
        public void setSlm(String id) {
            slm = id;
        }

        /**
         * Adapter position of the header of the item's section.
         */
        public void setFirstPosition(int position) {
            firstPosition = position;
        }
    }
}
