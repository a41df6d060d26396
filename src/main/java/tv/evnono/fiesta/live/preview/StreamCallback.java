package tv.evnono.fiesta.live.preview;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.evnono.fiesta.api.models.NamedIdEvent;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.util.CameraHelper;

/**
 * Camera preview of the streamer. The streamer reports to it: started shows the camera on this
 * surface (at once, or when the surface is created), stopped releases the camera, and an error is
 * posted on the app bus as a NamedIdEvent, which the live room shows as a push error.
 */
public class StreamCallback extends SurfaceView implements SurfaceHolder.Callback {

    private boolean surfaceReady = false;
    private boolean started = false;

    public StreamCallback(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void onStarted() {
        started = true;
        if (surfaceReady) {
            CameraHelper.startPreview((Activity) getContext(), getHolder());
        }
    }

    public void onStopped() {
        started = false;
        CameraHelper.releaseCamera();
    }

    public void onError(int code, String message) {
        EventBus.getInstance().post(new NamedIdEvent(code, message));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (started) {
            CameraHelper.startPreview((Activity) getContext(), holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
