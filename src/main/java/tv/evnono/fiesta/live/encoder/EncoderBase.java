/*
 * Wraps a Recorder and, outside local mode, a LiveStreamer in one start, stop and release cycle.
 * The constructor installs a fresh EncoderOptions as the global muxer in LiveConfig before it
 * creates the recorder and streamer. stop finishes that muxer after both have stopped. Most
 * setters forward only to the streamer, while the recorder callback is passed on only in local
 * mode.
 */
package tv.evnono.fiesta.live.encoder;

import java.io.IOException;

import tv.evnono.fiesta.data.model.live.StreamStatus;
import tv.evnono.fiesta.live.LiveConfig;
import tv.evnono.fiesta.live.preview.RecorderCallback;
import tv.evnono.fiesta.live.preview.StreamCallback;

/**
 * Drives a streamer and a recorder together. In local mode no streamer is
 * created and all streamer calls are ignored.
 */
public class EncoderBase {

    protected LiveStreamer streamer;
    protected Recorder recorder;
    private boolean running;
    private boolean localMode;

    public EncoderBase() throws IOException {
        this(false);
    }

    public EncoderBase(boolean localMode) throws IOException {
        this.localMode = localMode;

        // Local mode sets mode 1 on the options before they are published as the global muxer.
        EncoderOptions encoderOptions = new EncoderOptions();
        if (localMode)
            encoderOptions.setMode(1);

        // This replaces any muxer an earlier instance installed. stop later finishes whichever
        // muxer is global at that moment.
        LiveConfig.setMuxer(encoderOptions);

        initialize();
    }

    private void initialize() throws IOException {
        if (!localMode) {
            streamer = new LiveStreamer();
        }
        recorder = new Recorder();
        running = false;
    }

    /**
     * Takes effect only in local mode. Otherwise the callback is dropped, and the streamer gets
     * its callback through setStreamCallback instead.
     */
    public void setRecorderCallback(RecorderCallback cb) {
        if (localMode) {
            recorder.setCallback(cb);
        }
    }

    public void setStreamCallback(StreamCallback cb) {
        if (!localMode) {
            streamer.setCallback(cb);
        }
    }

    public void setBitrate(int bitrate) {
        if (!localMode) {
            streamer.setBitrate(bitrate);
        }
    }

    public void stopStreaming() {
        if (!localMode) {
            streamer.stopStreaming();
        }
    }

    public void setFrameRate(int fps) {
        if (!localMode) {
            streamer.setFrameRate(fps);
        }
    }

    public void stopRecording() {
        if (!localMode) {
            streamer.stopRecording();
        }
    }

    public void setAdaptive(boolean adaptive) {
        if (!localMode) {
            streamer.setAdaptive(adaptive);
        }
    }

    public void setVideoBitrate(int bitrate) {
        if (!localMode) {
            streamer.setVideoBitrate(bitrate);
        }
    }

    public void setListener(StreamStatus.StatusListener listener) {
        if (!localMode) {
            streamer.setListener(listener);
        }
    }

    /**
     * The flag is set first, so isRunning reports true even if starting the recorder or the
     * streamer throws.
     */
    public void start() {
        running = true;
        recorder.start();
        if (!localMode) {
            streamer.start();
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    public void stop() {

        running = false;
        recorder.stop();
        if (!localMode) {
            streamer.stop();
        }
        // Runs in both modes, after the recorder and the streamer have stopped feeding the muxer.
        LiveConfig.getMuxer().finish();
    }

    /**
     * Unlike stop, this leaves the muxer unfinished.
     */
    public void release() throws IOException {
        if (!localMode) {
            streamer.release();
        }
        recorder.release();
        running = false;
    }

    public void pause() {
        if (!localMode) {
            streamer.pause();
        }
    }

    public void resume() {
        if (!localMode) {
            streamer.resume();
        }
    }

    public void flush() {
        if (!localMode) {
            streamer.flush();
        }
    }
}
