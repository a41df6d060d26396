// Stand-in for DanmakuFlameMaster's IDanmakuView (master.flame.danmaku, not served): the view
// type and its click listener.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.IDanmakus;

public interface IDanmakuView {

    interface OnDanmakuClickListener {
        /** A tap hit these comments; true if handled. */
        boolean onDanmakuClick(IDanmakus danmakus);

        /** A tap hit no comment; true if handled. */
        boolean onViewClick(IDanmakuView view);
    }
}
