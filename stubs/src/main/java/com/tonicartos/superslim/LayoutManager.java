// Stand-in for SuperSLiM's LayoutManager (com.tonicartos.superslim), which is not served. Written from
// the app's callers (FriendsFragment): it lays the sections out one under another in a vertical
// list, each header followed by its items; headers do not stick and grid sections are laid out as
// single-column lists.
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class LayoutManager extends LinearLayoutManager {

    public LayoutManager(Context context) {
        super(context);
    }
}
