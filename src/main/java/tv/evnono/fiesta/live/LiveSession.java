package tv.evnono.fiesta.live;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import java.io.IOException;

import tv.evnono.fiesta.live.encoder.EncoderBase;
import tv.evnono.fiesta.live.encoder.EncoderSettings;
import tv.evnono.fiesta.live.preview.RecorderCallback;
import tv.evnono.fiesta.live.preview.StreamCallback;
import tv.evnono.fiesta.util.CameraHelper;

public class LiveSession extends EncoderBase {
    static Context context;

    public static void setContext(Context context) {
        LiveSession.context = context;
    }

    /**
     * Returns the context stored by setContext, or null if setContext was never called.
     */
    public static Context initialize() {
        return context;
    }

    /**
     * The context argument is not stored; only setContext fills the static context.
     */
    public LiveSession(Context context, boolean localOnly) throws IOException {
        super(localOnly);
    }

    /**
     * The view the camera preview of this session is shown on.
     */
    private SurfaceView preview;

    @Override
    public void setRecorderCallback(RecorderCallback cb) {
        super.setRecorderCallback(cb);
        preview = cb;
    }

    @Override
    public void setStreamCallback(StreamCallback cb) {
        super.setStreamCallback(cb);
        preview = cb;
    }

    /**
     * Opens the camera with the given id (a Camera.CameraInfo facing); while running the preview
     * moves to it at once, otherwise start shows it.
     */
    public void switchCamera(int cameraId) {
        CameraHelper.openCamera(cameraId);
        if (isRunning() && preview != null) {
            CameraHelper.startPreview((Activity) preview.getContext(), preview.getHolder());
        }
    }

    public void toggleTorch() {
        CameraHelper.toggleTorch();
    }

    /**
     * 0 turns the flash off, any other mode lights the torch.
     */
    public void setFlashMode(int mode) {
        CameraHelper.setFlashMode(mode == 0 ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Sets the orientation of the pushed picture; a local session has no streamer to tell.
     */
    public void setOrientation(EncoderSettings.Orientation orientation) {
        if (streamer != null) {
            streamer.setOrientation(orientation);
        }
    }
}
