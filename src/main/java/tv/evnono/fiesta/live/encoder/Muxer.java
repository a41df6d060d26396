package tv.evnono.fiesta.live.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Takes the encoded samples of the encoders' tracks. A track ends when a sample carries the end of
 * stream flag, when it is released, or when the end is forced; finish ends them all.
 */
public abstract class Muxer {

    protected int trackCount = 0;
    protected int finishedTracks = 0;
    protected boolean finished = false;

    /**
     * Registers a track and returns its index, used for every later write of that track.
     */
    public int addTrack(MediaFormat format) {
        // Indices count from 0 in the order tracks are added; video then audio gives 0 and 1.
        return trackCount++;
    }

    public void writeSampleData(MediaCodec encoder, int trackIndex, int bufferIndex, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        // Each end-of-stream sample counts as one track ending, whichever index it carries.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            endTrack();
        }
    }

    public void releaseTrack(int trackIndex) {
        endTrack();
    }

    public void forceEndOfStream() {
        finishedTracks = trackCount;
        finished = true;
    }

    public void finish() {
        forceEndOfStream();
    }

    private void endTrack() {
        // Capped at trackCount, so a track ended twice (flag, then release) cannot push the count
        // past it.
        if (finishedTracks < trackCount) {
            finishedTracks++;
        }
        // With no tracks added, the first end already finishes the muxer, since 0 equals 0.
        if (finishedTracks == trackCount) {
            finished = true;
        }
    }
}
