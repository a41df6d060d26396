// Stand-in for DanmakuFlameMaster's AndroidDisplayer (master.flame.danmaku, not served): only its
// DisplayerConfig, which the view hands to the cache stuffer when it binds a comment.
package master.flame.danmaku.danmaku.model.android;

public class AndroidDisplayer {

    public static class DisplayerConfig {
    }
}
