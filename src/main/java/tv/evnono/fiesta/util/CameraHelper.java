package tv.evnono.fiesta.util;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.List;

/**
 * Camera 工具类
 */
public final class CameraHelper {
    /**
     * tag
     */
    public static String TAG = "CameraUtils";

    /**
     * All camera state is static and shared by every caller in the process.
     */
    private static Camera camera;
    private static Camera.Size previewSize;
    private static Camera.Size pictureSize;
    private static int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private static int displayOrientation = 90;
    private static String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    private static String requestedFlash = null;

    // Used to synchronize camera release
    private static final Object lock = new Object();



    /**
     * displayOrientation: 自动添加旋转角度
     *
     * @param activity contain
     */
    public static void setDisplayOrientation(Activity activity) {
        // Needs an open camera, because the last line calls camera.setDisplayOrientation.
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break; // Natural orientation
            case Surface.ROTATION_90:
                degrees = 90;
                break; // Landscape left
            case Surface.ROTATION_180:
                degrees = 180;
                break;// Upside down
            case Surface.ROTATION_270:
                degrees = 270;
                break;// Landscape right
        }
        // Front camera, sensor 270, display rotated 0: (270 + 0) % 360 = 270, mirrored to 90. Back
        // camera, sensor 90, display rotated 90: (90 - 90 + 360) % 360 = 0.
        int result;
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (camInfo.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else {
            // back-facing
            result = (camInfo.orientation - degrees + 360) % 360;
        }
        // Stored for configureParameters, which passes it to setRotation.
        displayOrientation = result;
        camera.setDisplayOrientation(result);
    }

    /**
     * open camera
     *
     * @param id the camera id
     * @return camera current camera
     */
    public static synchronized Camera openCamera(int id) {
        // The id is kept even when opening fails, so the next openCamera() tries it again.
        cameraId = id;
        Camera result = null;

        try {
            if (null != camera) {
                releaseCamera();
            }
            camera = Camera.open(cameraId);
            result = camera;
        } catch (Exception e) {
            Log.w(TAG, "Unable to open camera " + id, e);
        }
        return result;
    }

    /**
     * open camera
     *
     * @return camera current camera
     */
    public static Camera openCamera() {
        return openCamera(cameraId);
    }

    /**
     * 开启 camera 预览
     *
     * @param activity   activity
     * @param previewHolder SurfaceHolder
     * @return camera instanse
     */
    @SuppressWarnings("deprecation")
    public static synchronized Camera startPreview(Activity activity, SurfaceHolder previewHolder) {
        Camera result = null;
        try {
            // A failed open leaves camera null. The next call then throws, and the catch below
            // returns null.
            camera = openCamera(cameraId);
            // The picture's rotation is taken from this camera's orientation, so it comes first.
            setDisplayOrientation(activity);
            Camera.Parameters parameters = configureParameters(camera);
            camera.setParameters(parameters);

            // With no holder, the camera is opened and configured but no preview runs.
            if (null != previewHolder) {
                camera.setPreviewDisplay(previewHolder);
                camera.startPreview();
            }
            result = camera;
        } catch (Exception e) {
            Log.w(TAG, "Unable to start the preview", e);
            // Frees a half-set-up camera so the next open does not find it still held here.
            releaseCamera();
        }
        return result;
    }


    /**
     * 释放 camera 资源
     */
    public static void releaseCamera() {
        synchronized (lock) {
            if (null != camera) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * swith front and back camera
     *
     * @param activity contain
     * @param holder   SurfaceHolder
     * @return current camera id
     */
    @SuppressWarnings("deprecation")
    public static int switchCamera(Activity activity, SurfaceHolder holder) {
        // Toggles only between the front and back ids. The new id is returned even if startPreview
        // failed.
        releaseCamera();
        if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraId) {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else {
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        startPreview(activity, holder);
        return cameraId;
    }

    /**
     * Configure Camera Parameters
     *
     * @param camera current camera instance
     * @return parameters instance
     */
    static Camera.Parameters configureParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();

        // Continuous picture focus is set only where the camera lists it; otherwise the default
        // mode stays.
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // Kept in the static fields for getPreviewSize.
        previewSize = choosePreviewSize(camera);
        parameters.setPreviewSize(previewSize.width, previewSize.height);

        pictureSize = choosePictureSize(camera);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        parameters.setRotation(displayOrientation);
        return parameters;
    }

    /**
     * Configure the picture size for takePicture
     *
     * @param camera the current camera instance
     * @return selected size object
     */
    public static Camera.Size choosePictureSize(Camera camera) {
        Camera.Size result = null;

        if (null != camera) {
            // choose the widest picture size with a height/width ratio between 0.5 and 0.6
            List<Camera.Size> supportedPictureSizes = camera.getParameters().getSupportedPictureSizes();
            Camera.Size size = null;
            for (int i = 0; i < supportedPictureSizes.size(); i++) {
                // 1920x1080 gives 0.5625 and qualifies; 640x480 gives 0.75 and does not. Both
                // bounds are strict.
                float ratio = (float) supportedPictureSizes.get(i).height / (float) supportedPictureSizes.get(i).width;

                if ((size == null || size.width < supportedPictureSizes.get(i).width) && ratio < 0.6f && ratio > 0.5f) {
                    size = supportedPictureSizes.get(i);
                }
            }
            // none in that ratio: the first one
            result = size != null ? size : supportedPictureSizes.get(0);
        }

        return result;
    }

    /**
     * Configure the preview size for video
     *
     * @param camera the current camera instance
     * @return selected object
     */
    public static Camera.Size choosePreviewSize(Camera camera) {
        Camera.Size result = null;

        if (null != camera) {
            // 选择预览大小
            List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
            // Picks the widest size, and a tie keeps the earlier one. An empty list throws here.
            Camera.Size size = supportedPreviewSizes.get(0);
            for (int i = 1; i < supportedPreviewSizes.size(); i++) {
                if (size.width < supportedPreviewSizes.get(i).width) {
                    size = supportedPreviewSizes.get(i);
                }
            }
            result = size;
        }

        return result;
    }

    public static Camera.Size getPreviewSize() {
        return previewSize;
    }

    public static int getDisplayOrientation() {
        return displayOrientation;
    }

    public static Camera getCamera() {
        return camera;
    }

    /**
     * Request new flash mode. Ignored while no camera is open.
     *
     * @param flashMode
     *            which can be one of the constants defined in {@link Camera.Parameters}, e.g.
     *            {@link Camera.Parameters#FLASH_MODE_TORCH}
     */
    public static void setFlashMode(String flashMode) {
        // The request stays pending while no camera is open, while the mode is unsupported, or
        // while it equals the current mode. getFlashMode reports it until then.
        requestedFlash = flashMode;

        if (camera == null) {
            Log.w(TAG, "Ignoring requestFlash: Camera isn't available now.");
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        List<String> availableFlash = parameters.getSupportedFlashModes();

        if (isSupported(availableFlash, requestedFlash) && !requestedFlash.equals(CameraHelper.flashMode)) {
            CameraHelper.flashMode = requestedFlash;
            requestedFlash = null; // no more needed
            try {
                parameters.setFlashMode(CameraHelper.flashMode);
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                Log.d(TAG, "Unable to set flash" + e);
            }
        }
    }

    /**
     * @param mode
     *            checking mode found in {@link Camera.Parameters}
     * @param list
     *            list of available modes
     * @return true if list contains mode
     */
    public static boolean isSupported(List<String> list, String mode) {
        // A null list counts as unsupported.
        return list != null && list.contains(mode);
    }

    /**
     * @return the pending flash mode from {@link #setFlashMode(String)} if any, otherwise
     *         the mode currently set on the camera
     */
    public static String getFlashMode() {
        return requestedFlash != null ? requestedFlash : CameraHelper.flashMode;
    }

    /**
     * Turns the torch on or off.
     *
     * @param lighten
     *            true - for on, false - for off.
     */
    public static void setTorch(boolean lighten) {
        setFlashMode(lighten ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Switches device flash led to light in opposite mode - on/off.
     */
    public static void toggleTorch() {
        // Decides from the mode last applied, not from a pending request.
        setFlashMode(flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH) ?
                Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
    }
}
