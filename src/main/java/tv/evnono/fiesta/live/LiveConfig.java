/*
 * Keeps live-stream settings as process-wide static fields: the output URL, the shared Muxer and
 * EGL context, and video and audio encoding parameters with defaults. Callers set values one by
 * one through static setters or in bulk through applyPreset, and encoder code reads them back
 * through the getters, so every later reader sees a change. The values are neither validated nor
 * synchronized, and url, muxer and eglContext stay null until they are set.
 */
package tv.evnono.fiesta.live;

import android.media.MediaCodecInfo;
import android.opengl.EGLContext;

import tv.evnono.fiesta.live.encoder.Muxer;

public class LiveConfig {

    private static String url; // Stream Delivery URL
    /**
     * Each EncoderBase constructor replaces this with its own EncoderOptions, so it holds
     * whichever instance was built last.
     */
    private static Muxer muxer;
    private static EGLContext eglContext;

    /**
     * The defaults give a 540x960 picture at 800000 bit/s and 25 fps. applyPreset overwrites size,
     * bitrates and fps but leaves the key frame interval and the audio sample rate, channels and
     * profile as they are.
     */
    private static int width = 540;
    private static int height = 960;
    private static int videoBitrate = 800000;
    private static int fps = 25;
    private static int keyFrameInterval = 1;
    private static int audioSampleRate = 44100;
    private static int audioChannels = 2;
    /**
     * AAC Low Complexity profile constant from MediaCodecInfo, returned by getAudioProfile.
     */
    private static int audioProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    private static int audioBitrate = 96000;
    private static boolean adaptive = true;

    public static void setUrl(String url) {
        LiveConfig.url = url;
    }

    public static void setWidth(int width) {
        LiveConfig.width = width;
    }

    public static void setHeight(int height) {
        LiveConfig.height = height;
    }

    public static void setVideoBitrate(int videoBitrate) {
        LiveConfig.videoBitrate = videoBitrate;
    }

    public static void setFps(int fps) {
        LiveConfig.fps = fps;
    }

    public static void setKeyFrameInterval(int keyFrameInterval) {
        LiveConfig.keyFrameInterval = keyFrameInterval;
    }

    public static void setAudioChannels(int audioChannels) {
        LiveConfig.audioChannels = audioChannels;
    }

    public static void setAudioSampleRate(int audioSampleRate) {
        LiveConfig.audioSampleRate = audioSampleRate;
    }

    public static void setAudioProfile(int profile) {
        LiveConfig.audioProfile = profile;
    }

    public static void setAudioBitrate(int bitrate) {
        LiveConfig.audioBitrate = bitrate;
    }

    public static void setMuxer(Muxer muxer) {
        LiveConfig.muxer = muxer;
    }

    public static Muxer getMuxer() {
        return muxer;
    }

    public static String getUrl() {
        return url;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static int getVideoBitrate() {
        return videoBitrate;
    }

    public static int getFps() {
        return fps;
    }

    public static int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public static int getAudioSampleRate() {
        return audioSampleRate;
    }

    public static int getAudioChannels() {
        return audioChannels;
    }

    public static int getAudioProfile() {
        return audioProfile;
    }

    public static int getAudioBitrate() {
        return audioBitrate;
    }

    public static void setEglContext(EGLContext context) {
        LiveConfig.eglContext = context;
    }

    public static EGLContext getEglContext() {
        return eglContext;
    }

    public static boolean isAdaptive() {
        return adaptive;
    }

    public static void setAdaptive(boolean adaptive) {
        LiveConfig.adaptive = adaptive;
    }

    @Override
    public String toString() {
        return "XQLiveConfig: " + width + "x" + height + " @" + videoBitrate + " to '" + url + "' ";
    }

    /**
     * Mode 0 and mode 2 each have their own branch, and any other value, such as 1 or -1, takes
     * the default branch. In local mode every branch picks a 360x640 picture at 500000 bit/s and
     * sets a higher audio bitrate instead.
     */
    public static void applyPreset(boolean isLocalMode, int mode) {
        switch (mode) {
            case 0:
                // 360x640 @ 500 kbit/s
                width = 360;
                height = 640;
                videoBitrate = 500000;
                // Here only the audio bitrate depends on local mode: 128000 when local, 96000
                // otherwise.
                if (isLocalMode) {
                    audioBitrate = 128000;
                } else {
                    audioBitrate = 96000;
                }
                fps = 20;
                break;
            case 2:
                // 720x1280 @ 1.5 Mbit/s, or 360x640 in local mode
                if (isLocalMode) {
                    width = 360;
                    height = 640;
                    videoBitrate = 500000;
                    audioBitrate = 320000;
                } else {
                    width = 720;
                    height = 1280;
                    videoBitrate = 1500000;
                    audioBitrate = 96000;
                }
                fps = 30;
                break;
            default:
                // 480x854 @ 800 kbit/s, or 360x640 in local mode
                if (isLocalMode) {
                    width = 360;
                    height = 640;
                    videoBitrate = 500000;
                    audioBitrate = 256000;
                } else {
                    width = 480;
                    height = 854;
                    videoBitrate = 800000;
                    audioBitrate = 96000;
                }
                fps = 25;
                break;
        }
    }
}
