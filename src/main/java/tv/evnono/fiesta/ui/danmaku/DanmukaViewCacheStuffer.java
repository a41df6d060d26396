/*
 * Draws each danmaku from the layout_danmuka view for the danmaku library's ViewCacheStuffer. The
 * library asks for holders through onCreateViewHolder, which inflates the layout, and binds them
 * through onBindViewHolder, which reads the DanmakuEntry stored in the danmaku tag. A text entry
 * shows avatar, nickname and ellipsized text. A voice entry hides the text, shows the voice icon,
 * and on its first bind plays the file on an IO thread. Playback uses a new media player that the
 * shared listeners start and later release. releaseResource drops the entry's bitmap and the tag.
 */
package tv.evnono.fiesta.ui.danmaku;

import android.content.Context;
import android.media.SoundPool;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.AndroidDisplayer;
import master.flame.danmaku.danmaku.model.android.ViewCacheStuffer;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.model.live.danmaku.DanmakuEntry;
import tv.evnono.fiesta.init.DensityUtils;
import de.hdodenhof.circleimageview.CircleImageView;

class DanmukaViewCacheStuffer extends ViewCacheStuffer<DanmukaViewCacheStuffer.DanmukaViewHolder> {

    private final String logTag = "Danmaku";

    private static final float DEFAULT_SPEED = 1.0f;
    private static final float DEFAULT_ALPHA = 1.0f;

    final Object lock=new Object();
    int voicePlayCount=0;

    SoundPool soundPool;
    /**
     * Shared by every player created in playVoice. prepareAsync leads here, and playback starts
     * once the source is ready.
     */
    IMediaPlayer.OnPreparedListener preparedListener =new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {

            iMediaPlayer.start();
        }
    };
    /**
     * Stops and releases the finished player. Any exception from this is caught and ignored so it
     * does not escape the callback.
     */
    IMediaPlayer.OnCompletionListener completionListener =new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            try {
                iMediaPlayer.stop();
                iMediaPlayer.release();
            } catch (Exception e){

            }
        }
    };

    private Context context;

    /**
     * Its fields are filled by ButterKnife.bind through the matching view-binding class and must
     * hold views from layout_danmuka.
     */
    static class DanmukaViewHolder extends ViewCacheStuffer.ViewHolder {
        @BindView(R.id.avatar_danmuka) CircleImageView mAvatar;
        @BindView(R.id.name_danmuka) TextView mName;
        @BindView(R.id.text_danmuka) TextView mText;
        @BindView(R.id.voice_danmuka) ImageView mImageView;

        public DanmukaViewHolder(View view) {
            super(view);
            ButterKnife.bind(this,view);
        }
    }

    @Override
    public DanmukaViewHolder onCreateViewHolder(int viewType) {
        return createHolder(viewType);
    }

    @Override
    public void onBindViewHolder(int viewType, DanmukaViewHolder viewHolder, BaseDanmaku danmaku,
                                 AndroidDisplayer.DisplayerConfig displayerConfig, TextPaint paint) {
        bindDanmaku(viewType, viewHolder, danmaku, displayerConfig, paint);
    }

    /**
     * The view type is ignored; every holder inflates the same layout with no parent.
     */
    public DanmukaViewHolder createHolder(int viewType) {
        View view =  View.inflate(context, R.layout.layout_danmuka,null);
        return new DanmukaViewHolder(view);
    }

    DanmukaViewCacheStuffer(Context context) {
        this.context=context;
    }

    public void bindDanmaku(int viewType, DanmukaViewCacheStuffer.DanmukaViewHolder holder,
                            BaseDanmaku danmaku, AndroidDisplayer.DisplayerConfig displayerConfig,
                            TextPaint paint) {

        // Copies the displayer's paint into the TextView so the text is drawn with the library's
        // style. A null paint leaves the view's own.
        if (paint != null) {
            holder.mText.getPaint().set(paint);
        }

        // The cast expects the tag set by DanmakuManager.showDanmaku, and a tag of another type
        // throws ClassCastException. With a null tag, for example after releaseResource, none of
        // the holder's views are changed.
        DanmakuEntry entry = (DanmakuEntry) danmaku.tag;

        if (entry != null){

            if (entry.getBitmap() == null){
                // A null bitmap means the avatar load failed.
                holder.mAvatar.setImageResource(R.drawable.placeholder_picture);
            } else {
                holder.mAvatar.setImageBitmap(entry.getBitmap());
            }

            holder.mName.setText(entry.getUser().getNickName());

            if (null == entry.getVoiceFile()) {

                holder.mText.setVisibility(View.VISIBLE);
                holder.mText.setText(danmaku.text);
                holder.mText.setEllipsize(TextUtils.TruncateAt.END);
                // Long comments are cut at 150 dp with an ellipsis at the end.
                holder.mText.setMaxWidth(DensityUtils.dpToPx(context,150));
                // danmaku.textSize is already in pixels, so it is applied as PX to avoid scaling
                // it again.
                holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, danmaku.textSize);
                holder.mImageView.setVisibility(View.GONE);

            } else {

                holder.mText.setVisibility(View.GONE);
                holder.mImageView.setVisibility(View.VISIBLE);

                // The flag is set before playback, so binding the same entry again does not replay
                // the voice.
                if (!entry.isVoicePlayed()){

                    entry.setVoicePlayed(true);

                    playVoice(entry.getVoiceFile());
                }

            }
        }
    }

    @Override
    public void releaseResource(BaseDanmaku danmaku) {
        // After the library's own release, the entry's bitmap reference is dropped, and so is the
        // tag.
        super.releaseResource(danmaku);
        if (danmaku.tag != null) {
            if (danmaku.tag instanceof DanmakuEntry) {
                ((DanmakuEntry) danmaku.tag).setBitmap(null);
            }
            danmaku.setTag(null);
        }
    }

    /**
     * Both subscription and delivery run on the IO scheduler, so file opening and player setup
     * stay off the calling thread. Failures are caught inside accept.
     */
    private void playVoice(final File voiceFile){
        Observable.just(voiceFile)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) throws Exception {

                        // The player takes its own copy of the descriptor, so the file is closed here.
                        try (FileInputStream fis = new FileInputStream(voiceFile)) {
                            // A new player is created for each playback, and completionListener
                            // releases it when the clip ends.
                            AndroidMediaPlayer mediaPlayer = new AndroidMediaPlayer();
                            mediaPlayer.setDataSource(fis.getFD());
                            mediaPlayer.setOnPreparedListener(preparedListener);
                            mediaPlayer.setOnCompletionListener(completionListener);
                            // prepareAsync returns at once, and preparedListener starts playback
                            // later.
                            mediaPlayer.prepareAsync();

                        } catch (Exception e){

                            e.printStackTrace();

                        }
                    }
                });
    }
}
