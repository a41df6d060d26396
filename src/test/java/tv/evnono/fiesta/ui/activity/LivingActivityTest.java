/*
 * Exercises the live room end to end against LiveHostServer. Each test registers users in turn,
 * and each new user becomes the app's user. A broadcaster opens a room, then the app's user goes
 * online and enters the room the way the plug-in does, by posting EnterRoomEvent. Results are
 * checked on the server, in the MQTT subscriptions, and in the activity's fields and views.
 * Private state is read by reflection: MqttManager's client and topic list, MqttAndroidClient's
 * pending tokens, DanmakuView's items, and the player's error hook. Asynchronous outcomes are
 * waited for with waitFor. The @After hook unsubscribes every topic, because the broker keeps the
 * session from one test to the next.
 */
package tv.evnono.fiesta.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LiveHostServer;
import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.evnono.fiesta.AppTestBase;
import tv.evnono.fiesta.api.events.ActivityResumeEvent;
import tv.evnono.fiesta.api.models.EnterRoomEvent;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.MqttManager;
import tv.evnono.fiesta.data.login.LoginType;
import tv.evnono.fiesta.data.model.Phone;
import tv.evnono.fiesta.data.model.live.EnterRoomRequest;
import tv.evnono.fiesta.data.model.live.OnlineRequest;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.login.PwdWithCode;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.live.LiveConfig;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.network.http.LiveAPI;
import tv.evnono.fiesta.network.http.LoginAPI;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.util.CameraHelper;

/** The live room (LivingActivity, LivingViewModel) with two users: a broadcaster and the app's user. */
public class LivingActivityTest extends AppTestBase {

    /**
     * A running counter, so each register() call uses a phone number not used before in this
     * class.
     */
    private static int phones;
    private final LiveAPI live = ApiClient.getLiveApi();
    /**
     * The plain activity that posted the most recent EnterRoomEvent. Intents started from the room
     * are read from its shadow.
     */
    private Activity from;

    /** The broker keeps this device's MQTT session (one client id, no clean session): drop its topics. */
    @After
    public void unsubscribeAll() throws Exception {
        // The MqttManager singleton's private client. If it is missing or disconnected, there is
        // nothing to drop.
        MqttAndroidClient client = (MqttAndroidClient) mqtt("mqttClient");
        if (client != null && client.isConnected()) {
            // Iterates over a copy, so changes to the manager's list during unsubscribing can't
            // disturb the loop.
            for (String topic : new ArrayList<>(subscribed())) {
                IMqttToken token = client.unsubscribe(topic);
                // Each unsubscribe is completed before the next one is sent.
                waitFor(token::isComplete);
            }
        }
    }

    // ---------------------------------------------------------------- users, rooms, screens

    /** Registers as the login screen's register mode does; the new user becomes the app's user. */
    private String register() throws Exception {
        // Zero-pads the counter to four digits: the first call gives "13900000001" and the twelfth
        // gives "13900000012".
        String phone = String.format("1390000%04d", ++phones);
        LoginAPI login = ApiClient.getLoginApi();
        String token = login.register(new Phone(phone)).blockingFirst().token;
        // LiveHostServer.lastCode returns the verification code the server issued for this phone,
        // standing in for the SMS.
        String uid = login.register(token, new PwdWithCode(LiveHostServer.lastCode(phone), "secret12")).blockingFirst().uid;
        AccountManager.getInstance().setLoginType(LoginType.PHONE);
        AccountManager.getInstance().setUid(uid);
        AccountManager.getInstance().setUser(ApiClient.getUserApi().getUser(uid).blockingFirst());
        // The next register() replaces the app's user, so each user's authorization is kept here
        // under its uid.
        sessions.put(uid, AccountManager.getInstance().getAuthorization());
        return uid;
    }

    /** Goes online as the app does on resume: online call, then MQTT connects. */
    private void online() throws Exception {
        // A resume event with no activity starts the app's going-online work.
        EventBus.getInstance().post(new ActivityResumeEvent(null));
        // Both must hold: the online call has set a user status, and MQTT is connected with no
        // pending actions.
        waitFor(() -> LiveRoomState.getInstance().getUserStatus() != null && mqttSettled());
    }

    private static Object mqtt(String name) throws Exception {
        // Looks the field up by name in MqttManager and opens it, since both fields read this way
        // are private.
        Field field = MqttManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(MqttManager.getInstance());
    }

    /** The app's MQTT client is connected and the broker acknowledged its subscriptions (no action pending). */
    static boolean mqttSettled() throws Exception {
        MqttAndroidClient client = (MqttAndroidClient) mqtt("mqttClient");
        if (client == null || !client.isConnected()) return false;
        Field tokens = MqttAndroidClient.class.getDeclaredField("tokenMap");
        tokens.setAccessible(true);
        // The client keeps an entry in tokenMap for each pending action, so an empty map means
        // every subscribe has been acknowledged.
        return ((android.util.SparseArray<?>) tokens.get(client)).size() == 0;
    }

    /** The broadcaster opens a room (and starts it) as PrepareActivity does. */
    private Room openRoom(String uid, int ticketPrice, boolean start) {
        // Each parameter becomes a text/plain multipart part. ticketPrice is sent as its decimal
        // text, for example "0".
        Map<String, RequestBody> params = new HashMap<>();
        params.put("title", RequestBody.create(MediaType.parse("text/plain"), "room " + uid));
        params.put("ticketPrice", RequestBody.create(MediaType.parse("text/plain"), String.valueOf(ticketPrice)));
        Room room = live.createRoom(uid, null, params).blockingFirst();
        // When start is true, the room comes from startLive's answer, not from createRoom's.
        return start ? live.startLive(uid).blockingFirst() : room;
    }

    /** Posts EnterRoomEvent from a screen (as the plug-in does) and returns the intent it starts. */
    private Intent enterIntent(boolean host, Room room) throws Exception {
        // A new plain activity for each call, so the intent read below can only come from this
        // event.
        from = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getInstance().post(new EnterRoomEvent(host, from, room, false, false));
        Intent[] started = new Intent[1];
        // The room intent is started asynchronously, so this polls for it. The array lets the
        // lambda hand the intent back.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    private LivingActivity enter(boolean host, Room room) throws Exception {
        // setup() takes the room activity through create, start and resume with that intent.
        return Robolectric.buildActivity(LivingActivity.class, enterIntent(host, room)).setup().get();
    }

    /** A viewer (the app's user, online) in the broadcaster's room; the room has only its id, as the plug-in sends. */
    private LivingActivity viewerIn(String host) throws Exception {
        register();
        online();
        Room room = new Room();
        // Only the id is set. Everything else about the room has to come from the server.
        room.mRoomId = host;
        return enter(false, room);
    }

    private static void playing(LivingActivity a) throws Exception {
        waitFor(() -> a.mSurfaceView != null);
        // Fires the surface callback by hand so the player can attach to the surface and start.
        surfaceCreated(a.mSurfaceView);
        waitFor(() -> a.mPlayer != null && a.mPlayer.isPlaying());
    }

    /** The player (a device) reports an error, as the stand-in does for a source it cannot open. */
    private static void playerError(IjkMediaPlayer player) throws Exception {
        // notifyError is not public, so it is reached by reflection and called with the codes 1
        // and 0.
        Method error = AbstractMediaPlayer.class.getDeclaredMethod("notifyError", int.class, int.class);
        error.setAccessible(true);
        error.invoke(player, 1, 0);
    }

    private static void publish(String roomId, String label) {
        // Publishes an empty JSON object on the room's sub-topic. For example, publish("42",
        // "break") goes to "/room/42/break".
        LiveHostServer.publish("/room/" + roomId + "/" + label, "{}");
    }

    private List<String> viewersOnServer(String roomId) {
        List<String> uids = new ArrayList<>();
        // Reads the room's users as the server records them, not as the screen shows them.
        for (User user : live.getRoomUser(roomId).blockingFirst().getUserList()) {
            uids.add(user.getUserId());
        }
        return uids;
    }

    @SuppressWarnings("unchecked")
    private static List<String> subscribed() throws Exception {
        return (List<String>) mqtt("subscribedTopics");
    }

    private static String lastComment(LivingActivity a) {
        RecyclerView.Adapter adapter = a.mListComment.getAdapter();
        // Creates one row view and binds the last position (item count minus one) to it, then
        // reads that row's comment text.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(a.mListComment, 0);
        adapter.onBindViewHolder(holder, adapter.getItemCount() - 1);
        return ((TextView) holder.itemView.findViewById(R.id.txt_comment_living)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static List<String> bulletComments(DanmakuView view) throws Exception {
        Field field = DanmakuView.class.getDeclaredField("items");
        field.setAccessible(true);
        List<String> texts = new ArrayList<>();
        // Reads DanmakuView's private items list. String.valueOf turns a null text into "null"
        // instead of failing.
        for (BaseDanmaku danmaku : (List<BaseDanmaku>) field.get(view)) {
            texts.add(String.valueOf(danmaku.text));
        }
        return texts;
    }

    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // A three-event swipe at y 500, with events 10 ms apart: down at fromX, move to the
        // midpoint, up at toX. For example, 100 to 400 passes through 250 and moves right.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 500, 0));
    }

    /** A tap, then the main looper runs (butterknife lets the next tap through once it has). */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void viewerEntersTheRoomThroughEnterRoomEvent() throws Exception {
        String host = register();
        Room room = openRoom(host, 0, true);
        String viewer = register();
        online();
        Room plugin = new Room();
        plugin.mRoomId = host;
        Intent intent = enterIntent(false, plugin);

        // The viewer is on the server's list before the room screen exists, so handling the event
        // itself enters the room.
        assertTrue(viewersOnServer(host).contains(viewer));
        assertTrue(subscribed().contains("/room/" + host + "/#"));
        // The bucket topic joins the host id and the room's bucket with a colon:
        // "/bucket/<host>:<bucket>/#".
        assertTrue(subscribed().contains("/bucket/" + host + ":" + room.getBucket() + "/#"));
        // The extra defaults to 0, so a missing extra fails this check just like a wrong value.
        assertEquals(1, intent.getIntExtra(LivingActivity.EXTRA_TYPE_ROOM, 0));
        LivingActivity a = Robolectric.buildActivity(LivingActivity.class, intent).setup().get();
        assertFalse(a.mLivingPresenter.isBroadcaster());
        // The plug-in's room carried only its id, so a matching round number shows that the
        // server's room data was loaded.
        assertEquals(room.getRroundNo(), a.mLivingPresenter.getRoom().getRroundNo());
        assertEquals(View.VISIBLE, a.mBtnCameo.getVisibility());
        assertEquals(View.GONE, a.mBtnSetting.getVisibility());
    }

    @Test
    public void viewerWatchesTheStreamAndFollowsTheRoomMessages() throws Exception {
        String host = register();
        openRoom(host, 0, true);
        LivingActivity a = viewerIn(host);
        playing(a);
        assertEquals(View.VISIBLE, a.mBtnVoice.getVisibility());

        publish(host, "break");
        // A "break" message on the room topic shows the living_break toast.
        waitFor(() -> app.getString(R.string.living_break).equals(ShadowToast.getTextOfLatestToast()));

        String viewer = AccountManager.getInstance().getUserId();
        // The host closes the room as the host, not as the viewer who is now the app's user.
        as(host, () -> live.closeRoom(host, "user").blockingGet());
        waitFor(() -> a.mLayoutEndLiving.getVisibility() == View.VISIBLE);
        assertNull(a.mPlayer);
        assertEquals("1", a.mTxtNumberEndLiving.getText().toString());
        // The duration is the living_duration text followed by a time under a minute, for example
        // 00:00:07.
        assertTrue(a.mTxtDurationEndLiving.getText().toString()
                .matches(Pattern.quote(app.getString(R.string.living_duration)) + "00:00:\\d\\d"));
        assertFalse(subscribed().contains("/room/" + host + "/#"));
        // Leaving the room on the server happens asynchronously, so this polls.
        waitFor(() -> !viewersOnServer(host).contains(viewer));
    }

    @Test
    public void broadcasterPushesWithTheSettingsMenuAndVoiceSwitch() throws Exception {
        // Camera and microphone are granted up front so the broadcaster path can open them without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String host = register();
        online();
        Room room = openRoom(host, 0, true);
        LivingActivity a = enter(true, room);
        waitFor(() -> a.mLivingStreamer != null && a.mLivingStreamer.isRunning());
        assertTrue(a.mLivingPresenter.isBroadcaster());
        // The push URL ends with the host id as both the path segment and the .flv file name.
        assertTrue(LiveConfig.getUrl().matches("http://[^/]+/" + host + "/" + host + "\\.flv"));
        assertEquals(View.VISIBLE, a.mBtnSetting.getVisibility());

        click(a.mBtnSetting);
        assertEquals(View.VISIBLE, a.mLayoutSettingMenu.getVisibility());
        boolean front = LiveRoomState.getInstance().getStreamStatus().isFront();
        click(a.mBtnCamera);
        assertEquals(!front, LiveRoomState.getInstance().getStreamStatus().isFront());
        // Switching the camera also closes the settings menu, so it is reopened before each next
        // choice.
        assertEquals(View.GONE, a.mLayoutSettingMenu.getVisibility());
        String flash = CameraHelper.getFlashMode();
        click(a.mBtnSetting);
        click(a.mBtnLight);
        assertNotEquals(flash, CameraHelper.getFlashMode());

        boolean video = a.mVideoMode;
        Object session = a.mLivingStreamer;
        click(a.mBtnSetting);
        click(a.mBtnType);
        // Changing the type replaces the streamer with a new instance. This waits for the new one
        // to run, then checks that the mode flipped.
        waitFor(() -> a.mLivingStreamer != session && a.mLivingStreamer.isRunning());
        assertEquals(!video, a.mVideoMode);

        boolean voice = LiveRoomState.getInstance().isEnabled();
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_UP, with no ACTION_DOWN before it, is enough to toggle the voice state.
        a.mBtnVoice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> LiveRoomState.getInstance().isEnabled() != voice);
    }

    @Test
    public void viewerListAndCountFollowAccessAndLeaveMessages() throws Exception {
        String host = register();
        openRoom(host, 0, true);
        String other = register();
        String name = AccountManager.getInstance().getUser().getNickName();
        // The second user enters through the API before the viewer does, so the room starts with
        // two viewers.
        live.enterRoom(host, other, new EnterRoomRequest(false, false)).blockingFirst();
        LivingActivity a = viewerIn(host);
        waitFor(() -> a.mListViewers.getAdapter().getItemCount() == 2);
        assertEquals("2", a.mNumViewers.getText().toString());

        as(other, () -> live.leaveRoom(host, other).blockingGet());
        waitFor(() -> a.mListViewers.getAdapter().getItemCount() == 1 && "1".equals(a.mNumViewers.getText().toString()));
        // The leave message also adds a comment ending with the living_comment_leave text for that
        // user's nickname.
        assertTrue(lastComment(a).endsWith(String.format(app.getString(R.string.living_comment_leave), name)));

        as(other, () -> live.enterRoom(host, other, new EnterRoomRequest(false, false)).blockingFirst());
        waitFor(() -> a.mListViewers.getAdapter().getItemCount() == 2 && "2".equals(a.mNumViewers.getText().toString()));
    }

    @Test
    public void commentsAreCheckedSentAndShown() throws Exception {
        String host = register();
        openRoom(host, 0, true);
        LivingActivity a = viewerIn(host);
        String viewer = AccountManager.getInstance().getUserId();
        String nickname = AccountManager.getInstance().getUser().getNickName();

        click(a.mBtnComment);
        assertEquals(View.VISIBLE, a.mLayoutInput.getVisibility());
        click(a.mBtnDanmaku);
        // With an empty field, the "too short" toast appears.
        assertEquals(app.getString(R.string.living_comment_too_short), ShadowToast.getTextOfLatestToast());
        a.mEditDanmaku.setText(new String(new char[71]).replace('\0', 'x'));
        click(a.mBtnDanmaku);
        // 71 characters gets the "too long" toast, and the input stays open.
        assertEquals(app.getString(R.string.living_comment_too_long), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.mLayoutInput.getVisibility());

        // 70 characters is accepted, so 70 is the inclusive upper limit.
        a.mEditDanmaku.setText(new String(new char[70]).replace('\0', 'y'));
        click(a.mBtnDanmaku);
        assertEquals(View.GONE, a.mLayoutInput.getVisibility());
        // The shown comment is the nickname, a colon, and the field's current text, with no space
        // in between.
        waitFor(() -> lastComment(a).equals(nickname + ":" + a.mEditDanmaku.getText()));

        // Credits 1000 to the viewer. A bullet comment sent with the switch on costs some of it,
        // as the final balance check shows.
        LiveHostServer.credit(viewer, 1000);
        click(a.mBtnComment);
        a.mSwitchDanmaku.setChecked(true);
        a.mEditDanmaku.setText("up on the screen");
        click(a.mBtnDanmaku);
        waitFor(() -> bulletComments(a.mDanmakuView).contains("up on the screen"));
        assertTrue(LiveHostServer.balance(viewer) < 1000);
    }

    @Test
    public void flingHidesAndShowsTheControlsAndTheViewerLeaves() throws Exception {
        String host = register();
        openRoom(host, 0, true);
        LivingActivity a = viewerIn(host);
        String viewer = AccountManager.getInstance().getUserId();

        fling(a.mLayoutControl, 100, 400);
        // A rightward swipe over the controls hides both the controls and the bullet layer.
        assertEquals(View.INVISIBLE, a.mLayoutControl.getVisibility());
        assertEquals(View.INVISIBLE, a.mDanmakuView.getVisibility());
        // A leftward swipe over the living view brings both back.
        fling(a.mViewLiving, 400, 100);
        assertEquals(View.VISIBLE, a.mLayoutControl.getVisibility());
        assertEquals(View.VISIBLE, a.mDanmakuView.getVisibility());

        a.onBackPressed();
        // As a viewer, back finishes the screen at once, with no confirmation.
        assertTrue(a.isFinishing());
        waitFor(() -> !viewersOnServer(host).contains(viewer));
        assertTrue(subscribed().stream().noneMatch(t -> t.startsWith("/room") || t.startsWith("/bucket")));
        // Leaving also clears the shared room state, besides the server list and the room and
        // bucket topics.
        assertNull(LiveRoomState.getInstance().getRoom());
    }

    @Test
    public void broadcasterConfirmsTheEndAndTheRoomCloses() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String host = register();
        online();
        LivingActivity a = enter(true, openRoom(host, 0, true));
        waitFor(() -> a.mLivingStreamer != null && a.mLivingStreamer.isRunning());

        a.onBackPressed();
        // As the broadcaster, back first asks for confirmation and the screen stays open. Only the
        // positive button ends the broadcast.
        AlertDialog confirm = alert();
        assertEquals(app.getString(R.string.prompt_end_living), message(confirm));
        assertFalse(a.isFinishing());
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(a.isFinishing());
        assertNull(a.mLivingStreamer);
        // After the end, the host's online call is polled until it reports status 0.
        waitFor(() -> live.online(host, new OnlineRequest(LoginType.PHONE.getValue())).blockingFirst().getStatus() == 0);
        assertTrue(subscribed().stream().noneMatch(t -> t.startsWith("/room") || t.startsWith("/bucket")));
    }

    // ---------------------------------------------------------------- the rules

    @Test
    public void roomStatusDecidesBetweenWaitingAndPlaying() throws Exception {
        String host = register();
        openRoom(host, 0, false);
        LivingActivity a = viewerIn(host);
        // The room was never started, so the viewer sees the waiting toast and no surface is made.
        assertEquals(app.getString(R.string.live_waiting_broadcaster_come), ShadowToast.getTextOfLatestToast());
        assertNull(a.mSurfaceView);

        // Starting the room later, as the host, is enough for playback to begin without
        // re-entering.
        as(host, () -> live.startLive(host).blockingFirst());
        playing(a);
    }

    @Test
    public void playerErrorAndRecoverMessageRestartPlayback() throws Exception {
        String host = register();
        openRoom(host, 0, true);
        LivingActivity a = viewerIn(host);
        playing(a);

        IjkMediaPlayer failed = a.mPlayer;
        SurfaceView surface = a.mSurfaceView;
        playerError(failed);
        // 400 ms after the error, the same player and surface are still in place. By 500 ms the
        // surface has been replaced, so the restart delay falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(failed == a.mPlayer && surface == a.mSurfaceView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotSame(surface, a.mSurfaceView);
        playing(a);

        IjkMediaPlayer stopped = a.mPlayer;
        playerError(stopped);
        // A "recover" message on the room topic also leads to a new player.
        publish(host, "recover");
        waitFor(() -> a.mPlayer != stopped);
        playing(a);
    }

    @Test
    public void pushFailuresAreRetriedThenTheBroadcasterIsAsked() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String host = register();
        online();
        Room room = openRoom(host, 0, true);
        // The room is closed before the broadcaster enters, so the push fails. After the retries,
        // the error_push_retry alert asks the broadcaster, and its negative button ends the
        // screen.
        live.closeRoom(host, "test").blockingGet();
        LivingActivity a = enter(true, room);
        waitFor(() -> alert() != null);
        assertEquals(app.getString(R.string.error_push_retry), message(alert()));
        assertFalse(a.mLivingStreamer.isRunning());

        click(alert().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(a.isFinishing());
    }

    @Test
    public void anIntentWithoutRoleAndRoomClosesTheScreen() {
        Intent intent = new Intent(app, LivingActivity.class);
        // With no extras at all, the screen ends up finishing. Here it is created and destroyed
        // before the check.
        assertTrue(Robolectric.buildActivity(LivingActivity.class, intent).create().destroy().get().isFinishing());
        intent.putExtra(LivingActivity.EXTRA_TYPE_ROOM, LivingActivity.TYPE_WATCH);
        intent.putExtra(LivingActivity.EXTRA_INFO_ROOM, "not a room");
        // The watch role with a room extra that is not a room finishes the screen during create
        // alone.
        assertTrue(Robolectric.buildActivity(LivingActivity.class, intent).create().get().isFinishing());
    }
}
