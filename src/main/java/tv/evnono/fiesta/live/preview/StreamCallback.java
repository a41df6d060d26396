package tv.evnono.fiesta.live.preview;

import android.content.Context;

import tv.evnono.fiesta.api.models.NamedIdEvent;
import tv.evnono.fiesta.rx.EventBus;

/**
 * Camera preview of the streamer: shows and releases the camera as the recorder's preview does, and
 * an error is posted on the app bus as a NamedIdEvent, which the live room shows as a push error.
 */
public class StreamCallback extends RecorderCallback {

    public StreamCallback(Context context) {
        super(context);
    }

    public void onError(int code, String message) {
        // Code and message go into the event unchanged; nothing is shown from this class.
        EventBus.getInstance().post(new NamedIdEvent(code, message));
    }
}
