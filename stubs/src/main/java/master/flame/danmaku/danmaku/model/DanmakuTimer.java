// Stand-in for DanmakuFlameMaster's DanmakuTimer (master.flame.danmaku, not served): the view's
// clock, in milliseconds since it started, handed to DrawHandler.Callback.updateTimer.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
    public long currMillisecond;

    public DanmakuTimer(long currMillisecond) {
        this.currMillisecond = currMillisecond;
    }
}
