/*
 * Shows live comments as right-to-left scrolling danmaku over a DanmakuView. The constructor
 * builds a shared DanmakuContext, gives the view an empty parser and callbacks, and prepares it.
 * The view starts itself once it reports prepared. sendComment loads the sender's avatar
 * asynchronously, then calls showDanmaku with a DanmakuEntry, whether or not the bitmap arrived.
 * showDanmaku tags a new danmaku with that entry, and DanmukaViewCacheStuffer reads the tag to
 * draw it. buildCommentText offers a span-based text form with an inline avatar.
 */
package tv.evnono.fiesta.ui.danmaku;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.model.live.danmaku.DanmakuEntry;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.ui.widget.AvatarDrawable;
import tv.evnono.fiesta.ui.widget.AvatarSpan;
import tv.evnono.fiesta.init.DensityUtils;
import tv.evnono.fiesta.init.ImageLoader;

public class DanmakuManager {

    private Context context;
    private DanmakuView danmakuView;
    private BaseDanmakuParser danmakuParser;
    private DanmakuContext danmakuContext;
    /**
     * Pixel size read at the end of the constructor and used as the resize target for avatars in
     * sendComment.
     */
    int avatarSize;

    public DanmakuManager(@NonNull Context context, @NonNull DanmakuView danmakuView){
        this.context=context;
        this.danmakuView=danmakuView;

        // Limits right-to-left scrolling danmaku to 3 lines on screen.
        HashMap<Integer, Integer> maxLinesPair = new HashMap<>();
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 3);

        // Overlap prevention is turned on only for scrolling and fixed-top danmaku.
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<>();
        overlappingEnablePair.put(BaseDanmaku.TYPE_SCROLL_RL, true);
        overlappingEnablePair.put(BaseDanmaku.TYPE_FIX_TOP, true);

        // Configures style 0, turns off merging of repeated text, sets scroll speed ×1.5 and text
        // scale ×1.2, and caps visible items at 6. The cache stuffer draws each item from an
        // inflated layout instead of plain text.
        danmakuContext = DanmakuContext.create();
        danmakuContext.setDanmakuStyle(0)
                .setDuplicateMergingEnabled(false)
                .setScrollSpeedFactor(1.5f)
                .setScaleTextSize(1.2f)
                .setCacheStuffer(new DanmukaViewCacheStuffer(this.context), null)
                .setMaximumLines(maxLinesPair)
                .preventOverlapping(overlappingEnablePair)
                .setMaximumVisibleSizeInScreen(6);

        // When danmakuView is null, the parser, callbacks and prepare are skipped, but avatarSize
        // is still read below.
        if (this.danmakuView != null) {
            // parse() returns an empty Danmakus, so the view starts with nothing queued and every
            // item arrives later through addDanmaku.
            danmakuParser = new BaseDanmakuParser() {

                @Override
                protected IDanmakus parse() {

                    return createDanmakus();
                }

                protected Danmakus createDanmakus(){

                    return new Danmakus();

                }
            };

            this.danmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void updateTimer(DanmakuTimer danmakuTimer) {

                }

                @Override
                public void drawingFinished() {

                }

                @Override
                public void danmakuShown(BaseDanmaku baseDanmaku) {

                    if (AppConfig.logEnabled){

                        Log.d("DFM", "danmakuShown(): text=" + baseDanmaku.text);

                    }

                }

                // The view is started from this callback rather than right after prepare(), so
                // playback begins only once preparation finishes.
                @Override
                public void prepared() {

                    danmakuView.start();

                }
            });

            this.danmakuView.setOnDanmakuClickListener(new IDanmakuView.OnDanmakuClickListener() {

                @Override
                public boolean onDanmakuClick(IDanmakus iDanmakus) {

                    if (AppConfig.logEnabled){

                        Log.d("DFM", "onDanmakuClick danmakus size:" + iDanmakus.size());

                    }

                    // Both click handlers only log when logging is enabled and return false.
                    return false;
                }

                @Override
                public boolean onViewClick(IDanmakuView iDanmakuView) {

                    if (AppConfig.logEnabled){

                        Log.d("DFM", "onViewClick");

                    }

                    return false;
                }
            });

            // The callback is registered before prepare() so that prepared() reaches it and starts
            // the view.
            this.danmakuView.prepare(danmakuParser, danmakuContext);
            this.danmakuView.enableDanmakuDrawingCache(true);
        }

        avatarSize=context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
    }

    /**
     * Creates the entry first, then finishes asynchronously in the image target. Both the loaded
     * and the failed paths call showDanmaku, so a missing avatar never stops the comment from
     * appearing.
     */
    public void sendComment(User user,String comment,File voiceFile){
        final DanmakuEntry entry = new DanmakuEntry(user,comment,voiceFile);
        ImageLoader.getUrlRequest(context, user.getAvatar())
                .resize(avatarSize,avatarSize)
                .into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

                        // The bitmap is stored before showDanmaku so the cache stuffer can bind it
                        // when the item is drawn.
                        entry.setBitmap(bitmap);
                        showDanmaku(entry);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // The entry keeps a null bitmap here, and the stuffer shows
                        // placeholder_picture instead.
                        showDanmaku(entry);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
    }

    private void showDanmaku(DanmakuEntry entry) {
        // Uses the context's factory with the scrolling right-to-left type, so the 3-line cap and
        // overlap rule above apply.
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);

        danmaku.text = entry.getComment();
        // The tag carries the entry to DanmukaViewCacheStuffer.bindDanmaku, which casts it back.
        // releaseResource clears it.
        danmaku.setTag(entry);
        danmaku.padding = 5;
        danmaku.priority = 1;  // 一定会显示, 一般用于本机发送的弹幕
        danmaku.isLive = false;
        // The stuffer applies this value with COMPLEX_UNIT_PX, so it must already be in pixels.
        danmaku.textSize = DensityUtils.spToPx(context,16);
        danmaku.textColor = Color.RED;
        danmaku.textShadowColor = Color.TRANSPARENT;

        // Timestamped at the view's current playback time so the item enters right away.
        danmaku.setTime(danmakuView.getCurrentTime());
        danmakuView.addDanmaku(danmaku);
    }

    /**
     * Produces the six-character text "avatar" covered by an AvatarSpan, followed by the nickname.
     * ":" and the trimmed comment are added only when the comment is non-empty. For nickname "Ann"
     * and comment " hi ", the visible text is the avatar image, then "Ann:hi". For an empty
     * comment it is the image, then "Ann".
     */
    private SpannableStringBuilder buildCommentText(Bitmap bitmap,
                                                    User user,
                                                    String comment) {

        // Uses its own dimension, separate from avatarSize.
        int danmakuAvatarSize = context.getResources().getDimensionPixelSize(R.dimen.danmaku_avatar_size);

        AvatarDrawable avatarDrawable = new AvatarDrawable(context, bitmap);
        avatarDrawable.setBounds(0, 0, danmakuAvatarSize, danmakuAvatarSize);
        SpannableStringBuilder stringBuilder =  new SpannableStringBuilder("avatar");
        stringBuilder.setSpan(new AvatarSpan(avatarDrawable), 0, "avatar".length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.append(user.getNickName());
        if (!TextUtils.isEmpty(comment)){
            stringBuilder.append(":");
            stringBuilder.append(comment.trim());
        }
        return stringBuilder;
    }
}
