/*
 * Records up to ten seconds of microphone audio into a cache file while a sound-wave animation
 * plays, and on dismiss sends the clip as Base64 inside a JSON payload over MQTT to the live
 * room's voice path. onCreate starts the animation, the timer and the recorder, and dismiss,
 * whether it comes from the timer or from elsewhere, tears them down and publishes. cancel does
 * not close the dialog; it only swaps the icons to the cancel image.
 */
package tv.evnono.fiesta.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import tv.evnono.fiesta.util.FileUtils;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.MqttManager;
import tv.evnono.fiesta.data.model.message.VoicePlayload;

public class RecordVoiceDialog extends Dialog {

    @BindView(R.id.sonic_voice_dialog)
    ImageView mSonic;
    @BindView(R.id.mp_voice_dialog)
    ImageView mMp;
    @BindView(R.id.cancel_voice_dialog)
    ImageView mCancel;
    private Disposable subscription;
    AnimationDrawable animation;
    MediaRecorder recorder;
    /**
     * Field initializers run after the super constructor, so getContext is usable here; every
     * recording reuses this same cache file.
     */
    File voiceFile = new File(getContext().getCacheDir(), "voice.aac");

    public RecordVoiceDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0);
        setContentView(R.layout.dialog_record_voice);
        ButterKnife.bind(this);
        animation = (AnimationDrawable) mSonic.getDrawable();
        animation.start();
        // recording stops on its own after ten seconds
        subscription = Observable.timer(10L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long tick) throws Exception {
                // Cleared before dismiss so that dismiss does not dispose the subscription that is
                // running this callback.
                subscription = null;
                RecordVoiceDialog.this.dismiss();
            }
        });

        // Removes the previous clip; if the delete fails, no recorder is created, and the timer
        // later closes the dialog without publishing.
        if (voiceFile.exists()) {
            if (!voiceFile.delete()) {
                return;
            }
        }

        try {
            // MediaRecorder setters must follow this order: source, format, encoder and its
            // settings, output file, then prepare and start.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioChannels(1);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // On any setup failure the recorder is released and nulled, so dismiss skips stopping
            // and publishing.
            if (recorder != null) {
                recorder.release();
            }
            recorder = null;
            dismiss();
        }
    }

    /**
     * Does not call super.cancel, so a cancel request leaves the dialog open and only shows the
     * cancel icon.
     */
    @Override
    public void cancel() {
        if (animation != null && animation.isRunning()) {
            animation.stop();
        }
        mSonic.setVisibility(View.GONE);
        mMp.setVisibility(View.GONE);
        mCancel.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismiss() {
        // Teardown follows super.dismiss; a second dismiss finds recorder null and publishes
        // nothing again.
        super.dismiss();
        if (animation != null && animation.isRunning()) {
            animation.stop();
        }
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stopped before any audio was captured: there is no clip to send
                voiceFile.delete();
            }
            recorder.release();
            recorder = null;
            // True only when stop succeeded, since the catch deletes the file.
            if (voiceFile.exists()) {
                try {
                    byte[] voiceBytes = FileUtils.readBytes(voiceFile);
                    String json = new Gson().toJson(VoicePlayload.getPlayload(Base64.encodeToString(voiceBytes, Base64.DEFAULT)));
                    // The JSON text is sent as UTF-8 bytes; read or encoding errors are only
                    // printed.
                    MqttManager.getInstance().publish(LiveRoomState.getInstance().getVoicePath(), json.getBytes("UTF-8"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
