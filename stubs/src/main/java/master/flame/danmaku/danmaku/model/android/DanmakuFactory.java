// Stand-in for DanmakuFlameMaster's DanmakuFactory (master.flame.danmaku, not served): makes a
// bullet comment of a given type.
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {

    public BaseDanmaku createDanmaku(int type) {
        return new BaseDanmaku(type);
    }
}
