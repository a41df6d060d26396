// Stand-in for ijkplayer's AndroidMediaPlayer (tv.danmaku.ijk.media.player, not served): plays a
// file given by descriptor, as a voice clip, on the stand-in player of AbstractMediaPlayer. A
// descriptor valid when it is given is a usable source (a player takes its own copy, so the caller
// may close its one at once); a file ends, so a started clip reports completion.
package tv.danmaku.ijk.media.player;

import java.io.FileDescriptor;

public class AndroidMediaPlayer extends AbstractMediaPlayer {
    private boolean usableSource;

    public void setDataSource(FileDescriptor fd) {
        if (fd == null) {
            throw new IllegalArgumentException("fd is null");
        }
        usableSource = fd.valid();
    }

    @Override
    protected boolean hasUsableSource() {
        return usableSource;
    }

    @Override
    protected boolean isFiniteSource() {
        return true;
    }
}
