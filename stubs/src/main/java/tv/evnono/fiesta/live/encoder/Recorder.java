// Stand-in for the device recorder that captures the camera and microphone for a local session (a
// device this machine does not have). It takes the calls the encoder makes and reports started and
// stopped to its callback, which shows or releases the camera preview. It records nothing.
package tv.evnono.fiesta.live.encoder;

import tv.evnono.fiesta.live.preview.RecorderCallback;

public class Recorder {

    private RecorderCallback callback;
    private boolean recording = false;

    public void setCallback(RecorderCallback cb) {
        this.callback = cb;
    }

    public void start() {
        recording = true;
        if (callback != null) {
            callback.onStarted();
        }
    }

    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        if (callback != null) {
            callback.onStopped();
        }
    }

    public void release() {
        stop();
        callback = null;
    }
}
