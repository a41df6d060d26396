// Stand-in for the device encoder/streamer that pushes the camera and microphone to the media
// server (a device and a server this machine does not have). It takes the calls the encoder makes,
// keeps the settings it is given, and reports as the real streamer does: started when a push to
// LiveConfig's url begins, stopped when it ends, and an error when there is no url to push to. It
// encodes and sends nothing.
package tv.evnono.fiesta.live.encoder;

import java.net.MalformedURLException;
import java.net.URL;

import tv.evnono.fiesta.data.model.live.StreamStatus;
import tv.evnono.fiesta.live.LiveConfig;
import tv.evnono.fiesta.live.preview.StreamCallback;

public class LiveStreamer {

    public static final int ERROR_NO_URL = -1;

    private StreamCallback callback;
    private StreamStatus.StatusListener listener;
    private int bitrate;
    private int videoBitrate = LiveConfig.getVideoBitrate();
    private int frameRate = LiveConfig.getFps();
    private boolean adaptive = LiveConfig.isAdaptive();
    private EncoderSettings.Orientation orientation = EncoderSettings.Orientation.VERTICAL;
    private boolean streaming = false;
    private boolean recording = false;
    private boolean paused = false;
    private String url;

    public void setCallback(StreamCallback cb) {
        this.callback = cb;
    }

    public void setListener(StreamStatus.StatusListener listener) {
        this.listener = listener;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setVideoBitrate(int bitrate) {
        this.videoBitrate = bitrate;
    }

    public void setFrameRate(int fps) {
        this.frameRate = fps;
    }

    public void setAdaptive(boolean adaptive) {
        this.adaptive = adaptive;
    }

    public void setOrientation(EncoderSettings.Orientation orientation) {
        this.orientation = orientation;
    }

    /**
     * Starts pushing to LiveConfig's url. Without a valid url the push fails at once.
     */
    public void start() {
        url = LiveConfig.getUrl();
        if (!isValidUrl(url)) {
            reportError(ERROR_NO_URL, "no stream url");
            return;
        }
        streaming = true;
        recording = true;
        paused = false;
        if (callback != null) {
            callback.onStarted();
        }
        if (listener != null) {
            listener.onStarted();
        }
    }

    public void stopStreaming() {
        if (!streaming) {
            return;
        }
        streaming = false;
        if (callback != null) {
            callback.onStopped();
        }
        if (listener != null) {
            listener.onStopped();
        }
    }

    public void stopRecording() {
        recording = false;
    }

    public void stop() {
        stopRecording();
        stopStreaming();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Drops frames not yet sent; the stand-in holds none.
     */
    public void flush() {
    }

    public void release() {
        stop();
        callback = null;
        listener = null;
    }

    private static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private void reportError(int code, String message) {
        if (callback != null) {
            callback.onError(code, message);
        }
        if (listener != null) {
            listener.onError(code, message);
        }
    }
}
