// Stand-in for ijkplayer's AndroidMediaPlayer (tv.danmaku.ijk.media.player, not served): plays a
// file given by descriptor, as a voice clip, on the stand-in player of AbstractMediaPlayer. A
// valid descriptor is a usable source; a file ends, so a started clip reports completion.
package tv.danmaku.ijk.media.player;

import java.io.FileDescriptor;

public class AndroidMediaPlayer extends AbstractMediaPlayer {
    private FileDescriptor dataSource;

    public void setDataSource(FileDescriptor fd) {
        if (fd == null) {
            throw new IllegalArgumentException("fd is null");
        }
        dataSource = fd;
    }

    @Override
    protected boolean hasUsableSource() {
        return dataSource != null && dataSource.valid();
    }

    @Override
    protected boolean isFiniteSource() {
        return true;
    }
}
