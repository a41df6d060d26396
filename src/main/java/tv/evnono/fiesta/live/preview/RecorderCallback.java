package tv.evnono.fiesta.live.preview;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.evnono.fiesta.util.CameraHelper;

/**
 * Camera preview of the local recorder. The recorder reports to it: started shows the camera on
 * this surface (at once, or when the surface is created), stopped releases the camera.
 */
public class RecorderCallback extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Start and surface creation can come in either order; the preview begins only once both flags
     * are set.
     */
    private boolean surfaceReady = false;
    private boolean started = false;

    public RecorderCallback(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void onStarted() {
        started = true;
        if (surfaceReady) {
            // The view's context must be an Activity, or this cast fails.
            CameraHelper.startPreview((Activity) getContext(), getHolder());
        }
    }

    public void onStopped() {
        started = false;
        // Releases the camera even when the preview never began.
        CameraHelper.releaseCamera();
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
        // The camera is not released here; only onStopped does that.
        surfaceReady = false;
    }
}
