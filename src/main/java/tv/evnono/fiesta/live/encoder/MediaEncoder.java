/*
 * Holds the shared part of MediaCodec encoders: moving encoded output into a Muxer, changing the
 * video bitrate while running, and tearing down. codec, bufferInfo and muxer must be set before
 * draining. drainEncoder then locks the muxer, registers a track when the codec reports its output
 * format, and writes output buffers until the codec runs dry or signals end of stream.
 */
package tv.evnono.fiesta.live.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Base for MediaCodec encoders that drain their output into a muxer.
 */
public abstract class MediaEncoder {
    private final static String TAG = "AndroidEncoder";
    private static final boolean DEBUG = false;
    protected Muxer muxer;
    protected MediaCodec codec;
    protected MediaCodec.BufferInfo bufferInfo;
    protected int trackIndex;
    /**
     * Volatile, so a flag set by signalEndOfStream on one thread is seen by the thread that
     * drains.
     */
    protected volatile boolean endOfStream = false;
    int retryCount = 0;
    final int maxRetries = 10;

    protected abstract boolean isStreamFinished();

    public void signalEndOfStream() {
        endOfStream = true;
    }

    /**
     * Release the muxer track, then stop and release the codec.
     */
    public void release() {
        // The track is released before the codec stops. Setting muxer to null makes later
        // drainEncoder calls return at once.
        if (muxer != null) {
            muxer.releaseTrack(trackIndex);
            muxer = null;
        }
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setVideoBitrate(int bitrate) {
        // On API 19 or later with no codec yet, the call silently does nothing; below 19 it only
        // logs.
        if (supportsBitrateChange() && codec != null) {
            final Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            codec.setParameters(params);
        } else if (!supportsBitrateChange()) {
            Log.w(TAG, "Ignoring adjustVideoBitrate call. This functionality is only available on Android API 19+");
        }
    }

    private boolean supportsBitrateChange() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * drain encoded data and write them to muxer
     */
    public void drainEncoder(boolean endOfStream) {
        if (muxer == null)
            return;

        // Calls that lock the same muxer, such as drains from encoders that share it, run one at a
        // time.
        synchronized (muxer) {

            ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();

            while (true) {
                int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 1000 /* timeout usec */);

                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) { // no output available yet
                    if (!endOfStream) {
                        break;      // out of while
                    } else {
                        // The count is a field, so it carries over between calls. With maxRetries
                        // at 10, the eleventh empty poll while ending forces end of stream on the
                        // muxer and leaves the loop.
                        retryCount++;
                        if (retryCount > maxRetries) {
                            muxer.forceEndOfStream();
                            break;
                        } else {
                            continue;   // continue loop
                        }
                    }

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                    encoderOutputBuffers = codec.getOutputBuffers();

                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // register the new format with the muxer; draining resumes on the next call
                    MediaFormat format = codec.getOutputFormat();
                    trackIndex = muxer.addTrack(format);
                    break;

                } else if (encoderStatus < 0) {
                    Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: "+ encoderStatus);

                } else {
                    // normal flow
                    final ByteBuffer outputBuffer = encoderOutputBuffers[encoderStatus];

                    if (outputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    // Zero-size buffers are written too, so an empty end-of-stream buffer still
                    // reaches the muxer.
                    if (bufferInfo.size >= 0) {
                        // This reads the field set by signalEndOfStream, not the parameter of the
                        // same name used in the checks above and below.
                        if (this.endOfStream) {
                            bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            Log.i(TAG, "Forcing EOS");
                        }

                        muxer.writeSampleData(codec, trackIndex, encoderStatus, outputBuffer, bufferInfo);
                    }

                    codec.releaseOutputBuffer(encoderStatus, false);

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // A flagged buffer ends the loop either way. It is logged as unexpected
                        // only when the caller did not pass true.
                        if (!endOfStream) {
                            Log.w(TAG, "reached end of stream unexpectedly");
                        }
                        break;      // out of while
                    }

                }
            }
        }
    }
}
