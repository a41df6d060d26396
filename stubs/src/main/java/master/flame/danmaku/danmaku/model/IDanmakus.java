// Stand-in for DanmakuFlameMaster's IDanmakus (master.flame.danmaku, not served): a set of
// bullet comments.
package master.flame.danmaku.danmaku.model;

public interface IDanmakus {
    int size();
}
