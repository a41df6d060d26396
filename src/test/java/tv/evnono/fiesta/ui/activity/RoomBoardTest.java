package tv.evnono.fiesta.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.evnono.fiesta.ui.activity.RoomGuestsTest.*;

import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LiveHostServer;
import tv.evnono.fiesta.AppTestBase;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.PropsCache;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.live.danmaku.DanmakuEntry;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.ui.dialog.AnswerCardDialog;
import tv.evnono.fiesta.util.HexUtil;

/** The picture board, answer cards and voice comments of the live room. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomBoardTest extends AppTestBase {

    /** A one-colour PNG as a camera or an album would hold it. */
    static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static int colour(byte[] png) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xffffff;
    }

    static byte[] rc4(String hexKey, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexUtil.hexToBytes(hexKey), "RC4"));
        return cipher.update(data);
    }

    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** An upload as the broadcaster's app makes it (XOR with the session key, then RC4 with it), multipart. */
    static void upload(String[] owner, String sessionKey, Room room, String name, byte[] png) throws Exception {
        byte[] key = HexUtil.hexToBytes(sessionKey);
        byte[] data = png.clone();
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
        data = rc4(sessionKey, data);
        String b = "b0undary";
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Integer.getInteger("stubs.http.port", 8080)
                + "/live/room/" + owner[0] + "/pic/" + owner[0]).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", owner[1]);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"roundNo\"\r\n\r\n" + room.getRroundNo() + "\r\n--" + b
                    + "\r\nContent-Disposition: form-data; name=\"roundSeq\"\r\n\r\n" + room.getRroundSeq() + "\r\n--" + b
                    + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"" + name
                    + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** The device's media store, holding the album the picker lists. */
    public static class Album extends android.content.ContentProvider {
        static MatrixCursor rows;

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return rows; }
        @Override public String getType(android.net.Uri u) { return null; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    static void touch(View view, int action, float x, float y, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    static void doubleTap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 20, 20, t);
        touch(view, MotionEvent.ACTION_UP, 20, 20, t + 20);
        touch(view, MotionEvent.ACTION_DOWN, 20, 20, t + 100);
        touch(view, MotionEvent.ACTION_UP, 20, 20, t + 120);
        idle();
    }

    // ---------------------------------------------------------------- picture board

    @Test
    public void broadcasterPicksUploadsAndPointsPictures() throws Exception {
        String[] owner = account("13800000001");
        String[] pc = account("13800000004");
        signIn(owner);
        openOwnRoom();
        LiveHostServer.applyAssociation(owner[0], pc[0]);
        ApiClient.getLiveApi().allowAssociation(owner[0], pc[0]).blockingAwait();
        File dir = new File(app.getCacheDir(), "DCIM");
        dir.mkdirs();
        File red = new File(dir, "red.png");
        File blue = new File(dir, "blue.png");
        Files.write(red.toPath(), png(0xff0000));
        Files.write(blue.toPath(), png(0x0000ff));
        MatrixCursor album = new MatrixCursor(new String[]{"_id", "bucket_id", "bucket_display_name", "_data", "datetaken"});
        album.addRow(new Object[]{1, 7, "Camera", red.getPath(), 2L});
        album.addRow(new Object[]{2, 7, "Camera", blue.getPath(), 1L});
        Album.rows = album;
        org.robolectric.Robolectric.buildContentProvider(Album.class).create(MediaStore.AUTHORITY);
        LivingActivity a = enter(true, ApiClient.getLiveApi().startLive(owner[0]).blockingFirst());
        List<String> broker = watch("/room/" + owner[0] + "/pic/#");
        assertEquals(View.VISIBLE, a.mBtnPictures.getVisibility());
        assertEquals("association first", View.VISIBLE, control(a, 2).getVisibility());

        click(a.mBtnPictures);
        pick(a, a.mLivingPresenter.getCardAdapter(), 0);
        waitFor(() -> a.mLayoutGallery.getVisibility() == View.VISIBLE);
        RecyclerView photos = a.findViewById(R.id.recycler_picture_select);
        waitFor(() -> photos.findViewHolderForAdapterPosition(2) != null);
        click(photos.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image));
        click(photos.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image));
        click(a.findViewById(R.id.btn_select_pictures_live));
        assertEquals(View.GONE, a.mLayoutGallery.getVisibility());
        assertEquals(3, a.mLivingPresenter.getCardAdapter().getCount());
        assertEquals("blackboard now", View.GONE, control(a, 2).getVisibility());
        waitFor(() -> seen(broker, "/pic/upload"));

        // what the server keeps is what was picked: the app's encryption undone
        Room room = a.mLivingPresenter.getRoom();
        JsonObject first = new Gson().toJsonTree(ApiClient.getKmApi().downloadPictures(owner[0], room.getRroundNo(),
                room.getRroundSeq()).blockingFirst().get(0)).getAsJsonObject();
        byte[] kept = rc4(first.get("key").getAsString(), get(first.get("url").getAsString()));
        assertEquals(0xff0000, colour(kept));

        click(a.mBtnPictures);
        pick(a, a.mLivingPresenter.getCardAdapter(), 1);
        waitFor(() -> seen(broker, "\"name\":\"" + HexUtil.encode("red.png")));
        assertEquals(View.VISIBLE, a.mBroad.getVisibility());
        click(control(a, 3));
        waitFor(() -> seen(broker, "\"name\":\"" + HexUtil.encode("blue.png")));
        assertEquals(blue, a.mLivingPresenter.getCachedFile());
        click(control(a, 3));
        assertEquals("wraps to the first", red, a.mLivingPresenter.getCachedFile());
        click(control(a, 4));
        waitFor(() -> seen(broker, "\"name\":\"\""));
        assertEquals(View.GONE, a.mBroad.getVisibility());
    }

    @Test
    public void viewerDownloadsShowsDragsSwapsAndZoomsThePointedPicture() throws Exception {
        String[] owner = account("13800000001");
        String[] viewer = account("13800000002");
        signIn(viewer);
        Room room = otherRoom(owner);
        JsonObject status = new Gson().fromJson(http(owner, "live/user/online/" + owner[0], "{\"loginType\":1}"), JsonObject.class);
        LivingActivity a = enter(false, room);

        upload(owner, status.get("sessionKey").getAsString(), room, "green.png", png(0x00ff00));
        waitFor(() -> LiveRoomState.getInstance().getPictures() != null && !LiveRoomState.getInstance().getPictures().isEmpty());
        http(owner, "live/room/" + owner[0] + "/pic/" + owner[0] + "/point", "{\"name\":\"" + HexUtil.encode("green.png") + "\"}");
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // frames: Picasso's fit() waits for layout
            return a.mBroad.getVisibility() == View.VISIBLE && a.mBroad.getDrawable() != null;
        });
        assertEquals(0x00ff00, colour(Files.readAllBytes(a.mLivingPresenter.getCachedFile().toPath())));

        long t = SystemClock.uptimeMillis();
        touch(a.mBroad, MotionEvent.ACTION_DOWN, 10, 10, t);
        touch(a.mBroad, MotionEvent.ACTION_MOVE, 60, 90, t + 50);
        touch(a.mBroad, MotionEvent.ACTION_UP, 60, 90, t + 60);
        assertTrue(a.mBroad.getTranslationX() > 0 && a.mBroad.getTranslationY() > 0);
        doubleTap(a.mBroad);
        assertTrue(a.mBroadSwapped);
        assertEquals("the board takes the video's place", -1, a.mBroad.getLayoutParams().width);
        assertTrue(a.mViewLiving.getLayoutParams().width > 0);
        doubleTap(a.mBroad);
        waitFor(() -> a.mBroadGestureHelper.getScale() > 1f);
        doubleTap(a.mViewLiving);
        assertFalse(a.mBroadSwapped);
        assertNull(a.mBroadGestureHelper);

        http(owner, "live/room/" + owner[0] + "/pic/" + owner[0] + "/point", "{\"name\":\"\"}");
        waitFor(() -> a.mBroad.getVisibility() == View.GONE);
    }

    // ---------------------------------------------------------------- answer cards

    @Test
    public void broadcasterOpensTheTeacherCardFromThePagesHost() throws Exception {
        String[] owner = account("13800000001");
        signIn(owner);
        LivingActivity a = enter(true, openOwnRoom());
        assertEquals(View.VISIBLE, a.mBtnAnswer.getVisibility());
        click(a.mBtnAnswer);
        AnswerCardDialog dialog = (AnswerCardDialog) ShadowDialog.getLatestDialog();
        String url = shadowOf((WebView) find(dialog.getWindow().getDecorView(), v -> v instanceof WebView)).getLastLoadedUrl();
        assertEquals("http://app.liveshow.example//sns/biz/answersheet/teacher?roomid=" + owner[0]
                + "&cardId=card-1,card-2,card-3", url);
        assertTrue(new String(get(url), StandardCharsets.UTF_8).contains("/sns/biz/answersheet/publish?roomid=" + owner[0]));
        assertTrue(new String(get("http://app.liveshow.example/commerce/"), StandardCharsets.UTF_8).contains("xq.god"));
    }

    @Test
    public void viewerGetsTheStudentCardUntilItCloses() throws Exception {
        String[] owner = account("13800000001");
        String[] viewer = account("13800000002");
        signIn(viewer);
        LivingActivity a = enter(false, otherRoom(owner));
        String instance = LiveHostServer.publishAnswerCard(owner[0], "card-2");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AnswerCardDialog && ShadowDialog.getLatestDialog().isShowing());
        AnswerCardDialog dialog = (AnswerCardDialog) ShadowDialog.getLatestDialog();
        String url = shadowOf((WebView) find(dialog.getWindow().getDecorView(), v -> v instanceof WebView)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/sns/biz/answersheet/student?roomid=" + owner[0] + "&cardId=card-2&instanceId=" + instance));
        assertTrue(new String(get(url), StandardCharsets.UTF_8).contains("name=answer"));
        LiveHostServer.closeAnswerCard(owner[0]);
        waitFor(() -> !dialog.isShowing());
    }

    // ---------------------------------------------------------------- voice comments

    /** A second passes, on the app's clock and on the looper's. */
    static void elapse() throws Exception {
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The viewer's app in another's room, with money for voice comments. */
    static LivingActivity voiceRoom(String[] owner, String[] viewer) throws Exception {
        signIn(viewer);
        LivingActivity a = enter(false, otherRoom(owner));
        LiveHostServer.credit(viewer[0], 1000);
        waitFor(() -> PropsCache.getInstance().findItemByType(3) != null);
        return a;
    }

    /** Presses the voice button until recording runs; the microphone's bytes land in the recorder's file. */
    static void press(LivingActivity a, byte[] sound) throws Exception {
        touch(a.mBtnVoice, MotionEvent.ACTION_DOWN, 5, 5, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> a.mRecorder != null);
        assertEquals(View.VISIBLE, a.mLayoutVoice.getVisibility());
        Files.write(new File(shadowOf(a.mRecorder).getOutputPath()).toPath(), sound);
    }

    @Test
    public void heldVoiceIsPaidSentReceivedAndPlayed() throws Exception {
        String[] owner = account("13800000001");
        String[] viewer = account("13800000002");
        LivingActivity a = voiceRoom(owner, viewer);
        List<String> broker = watch("/room/" + owner[0] + "/voice/#");
        byte[] sound = "a voice of about a second".getBytes(StandardCharsets.UTF_8);

        press(a, sound);
        elapse();
        touch(a.mBtnVoice, MotionEvent.ACTION_UP, 5, 5, SystemClock.uptimeMillis());
        waitFor(() -> seen(broker, "/voice/" + viewer[0]));
        assertEquals(1000 - PropsCache.getInstance().findItemByType(3).getAmount(), LiveHostServer.balance(viewer[0]));
        assertEquals(View.GONE, a.mLayoutVoice.getVisibility());

        waitFor(() -> lastComment(a).contains(String.format(a.getString(R.string.living_comment_voice), "用户0002")));
        Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        DanmakuEntry[] entry = new DanmakuEntry[1];
        waitFor(() -> {
            a.mDanmakuView.draw(new Canvas(screen));
            java.lang.reflect.Field items = a.mDanmakuView.getClass().getDeclaredField("items");
            items.setAccessible(true);
            List<?> shown = (List<?>) items.get(a.mDanmakuView);
            if (shown.isEmpty()) return false;
            entry[0] = (DanmakuEntry) ((master.flame.danmaku.danmaku.model.BaseDanmaku) shown.get(0)).tag;
            return entry[0].isVoicePlayed();
        });
        assertArrayEquals(sound, Files.readAllBytes(entry[0].getVoiceFile().toPath()));
    }

    @Test
    public void recordingLimits() throws Exception {
        String[] owner = account("13800000001");
        String[] viewer = account("13800000002");
        LivingActivity a = voiceRoom(owner, viewer);
        List<String> broker = watch("/room/" + owner[0] + "/voice/#");
        byte[] sound = new byte[]{1, 2, 3};

        // too short: refused
        press(a, sound);
        touch(a.mBtnVoice, MotionEvent.ACTION_UP, 5, 5, SystemClock.uptimeMillis());
        idle();
        assertEquals(a.getString(R.string.living_voice_too_short), ShadowToast.getTextOfLatestToast());
        // slid off while recording: cancelled
        press(a, sound);
        elapse();
        touch(a.mBtnVoice, MotionEvent.ACTION_MOVE, 500, 500, SystemClock.uptimeMillis());
        idle();
        assertEquals(a.getString(R.string.living_voice_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.mLayoutVoice.getVisibility());
        touch(a.mBtnVoice, MotionEvent.ACTION_UP, 5, 5, SystemClock.uptimeMillis());
        // slid off before recording starts: nothing is paid
        long balance = LiveHostServer.balance(viewer[0]);
        touch(a.mBtnVoice, MotionEvent.ACTION_DOWN, 5, 5, SystemClock.uptimeMillis());
        touch(a.mBtnVoice, MotionEvent.ACTION_MOVE, 500, 500, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(a.mRecorder);
        assertEquals(balance, LiveHostServer.balance(viewer[0]));
        // held past ten seconds: sent by itself
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        try {
            press(a, sound);
            elapse();
            clock.advanceTimeBy(10, TimeUnit.SECONDS);
            waitFor(() -> a.mLayoutVoice.getVisibility() == View.GONE);
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
        waitFor(() -> seen(broker, Base64.encodeToString(sound, Base64.DEFAULT).trim()));
        assertEquals(1, broker.size());
    }
}
