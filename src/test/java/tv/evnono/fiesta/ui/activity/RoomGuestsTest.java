/*
 * Robolectric tests of the live room: the app plays one signed-in user while the other accounts
 * act through raw HTTP (http, act, upload) against the local stub server. The broker's traffic is
 * observed through separate Paho MQTT clients (watch). A test usually registers accounts, signs
 * one in with signIn, which waits for MQTT, and opens a room with openOwnRoom or otherRoom. enter
 * then posts EnterRoomEvent and builds the LivingActivity it starts. After that, server-side
 * actions arrive as broker messages, and waitFor polls until the activity's state follows. The
 * AccountManager and LiveRoomState singletons and Album.rows are shared static state.
 */
package tv.evnono.fiesta.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.graphics.*;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import javax.imageio.ImageIO;

import de.hdodenhof.circleimageview.CircleImageView;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import okhttp3.*;
import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LiveHostServer;
import tv.evnono.fiesta.AppTestBase;
import tv.evnono.fiesta.api.events.ActivityResumeEvent;
import tv.evnono.fiesta.api.models.EnterRoomEvent;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.*;
import tv.evnono.fiesta.data.login.LoginType;
import tv.evnono.fiesta.data.model.Phone;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.live.danmaku.DanmakuEntry;
import tv.evnono.fiesta.data.model.login.*;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.ui.dialog.AnswerCardDialog;
import tv.evnono.fiesta.util.HexUtil;

/**
 * The live room's co-hosts, sources, association, picture board, answer cards and voice comments: the app
 * plays one user, the others call the server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomGuestsTest extends AppTestBase {

    // ---- helpers

    /** Registers through LoginAPI: {uid, token, phone}. */
    static String[] account(String phone) {
        // The first register call sends a code to the phone and returns a token. The second
        // completes registration with the code the stub server recorded.
        String token = ApiClient.getLoginApi().register(new Phone(phone)).blockingFirst().token;
        String uid = ApiClient.getLoginApi().register(token, new PwdWithCode(LiveHostServer.lastCode(phone), "secret12"))
                .blockingFirst().uid;
        // The array is read by index everywhere: [0] is the uid used in paths and topics, [1] the
        // Authorization header that http sends, and [2] the phone that signIn logs in with.
        return new String[]{uid, AccountManager.getInstance().getAuthorization(), phone};
    }

    /** Logs in as the login screen does and goes online (MQTT connects on the LoginEvent). */
    static void signIn(String[] user) throws Exception {
        ApiClient.getLoginApi().loginWithPassword(new PhoneLogin(user[2], HexUtil.hash("secret12"))).blockingFirst();
        AccountManager.getInstance().setLoginType(LoginType.PHONE);
        AccountManager.getInstance().setUid(user[0]);
        AccountManager.getInstance().setUser(ApiClient.getUserApi().getUser(user[0]).blockingFirst());
        // The wait needs both the user status in LiveRoomState and LivingActivityTest.mqttSettled,
        // so later broker messages find the app subscribed.
        EventBus.getInstance().post(new ActivityResumeEvent(null));
        waitFor(() -> LiveRoomState.getInstance().getUserStatus() != null && LivingActivityTest.mqttSettled());
    }

    static Room openOwnRoom() {
        String uid = AccountManager.getInstance().getUserId();
        // The room is created with only a text title part and no cover. startLive then returns the
        // Room with its live fields, which enter passes on.
        ApiClient.getLiveApi().createRoom(uid, null, Collections.singletonMap("title",
                RequestBody.create(MediaType.parse("text/plain"), "room"))).blockingFirst();
        return ApiClient.getLiveApi().startLive(uid).blockingFirst();
    }

    /** EnterRoomEvent from a screen (as PrepareActivity and the web page post it); starts what it asks for. */
    static LivingActivity enter(boolean host, Room room) throws Exception {
        // Camera and microphone are granted before the room opens. The refusal test later denies
        // the camera on purpose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getInstance().post(new EnterRoomEvent(host, from, room, false, false));
        Intent[] next = new Intent[1];
        // The event's handler may start the activity outside this call, so the intent is polled
        // for. The one-slot array carries it out of the lambda.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        LivingActivity activity = Robolectric.buildActivity(LivingActivity.class, next[0]).setup().get();
        idle();
        return activity;
    }

    /** Another user's request to the server. */
    static String http(String[] user, String path, String json) throws IOException {
        // The port comes from the stubs.http.port system property and defaults to 8080.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                + Integer.getInteger("stubs.http.port", 8080) + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", user[1]);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or more throws with the path and code, so a rejected step fails the test
        // where it happened.
        if (c.getResponseCode() >= 400) throw new IOException(path + " -> " + c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Another user's action in a room: live/room/{owner}/{action}. */
    static String act(String[] user, String[] owner, String action) throws IOException {
        // For example, act(viewer, owner, "guest/apply/" + viewer[0]) posts {} to live/room/{owner
        // uid}/guest/apply/{viewer uid} with the viewer's authorization.
        return http(user, "live/room/" + owner[0] + "/" + action, "{}");
    }

    static Room otherRoom(String[] owner) throws IOException {
        // The title rides in the query string of the open action. The live action's JSON answer is
        // read as the Room.
        act(owner, owner, "open?title=other");
        return new Gson().fromJson(act(owner, owner, "live"), Room.class);
    }

    /** What the broker passes on under a topic filter: "topic payload". */
    static List<String> watch(String filter) throws Exception {
        // Paho delivers messages on its own thread while the test polls, so the list is
        // synchronized and seen locks it while streaming.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // A fresh client id per call keeps several watchers connected at once, since an MQTT
        // broker drops an older connection that has the same id.
        MqttClient client = new MqttClient("ssl://127.0.0.1:80", "watch" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("MQTT_USERNAME");
        options.setPassword("MQTT_PASSWORD".toCharArray());
        client.connect(options);
        // Each message is stored as topic, space and UTF-8 payload, so a seen check can match
        // either part.
        client.subscribe(filter, 1, (topic, m) -> seen.add(topic + " " + new String(m.getPayload(), StandardCharsets.UTF_8)));
        return seen;
    }

    static boolean seen(List<String> messages, String part) {
        synchronized (messages) {
            // Matching is by substring. For example, "/guest/apply" hits a topic, while
            // "\"currentGuest\":\"" plus a uid hits a payload.
            return messages.stream().anyMatch(m -> m.contains(part));
        }
    }

    /** A tap; ButterKnife takes the next one only after the main looper ran. */
    static void click(View view) {
        idle();
        // assertTrue fails when the view has no click listener, which catches a tap on the wrong
        // view.
        assertTrue(view.performClick());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The viewer waits for the room's "live" message, then plays on the new surface. */
    static void play(LivingActivity a, String roomId) throws Exception {
        // The publish stands for the host going live. The activity then creates mSurfaceView, the
        // surface callbacks are fired, and the player appears. surfaceCreated needs mSurfaceView
        // to exist, so the wait comes first.
        LiveHostServer.publish("/room/" + roomId + "/live", "{}");
        waitFor(() -> a.mSurfaceView != null);
        surfaceCreated(a);
        waitFor(() -> a.mPlayer != null);
    }

    /** Robolectric never creates surfaces: the system's part when the live view's surface appears. */
    static void surfaceCreated(LivingActivity a) {
        SurfaceHolder holder = a.mSurfaceView.getHolder();
        // The callbacks are copied first, so a callback that registers or removes callbacks during
        // the loop does not disturb iteration.
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(a.mSurfaceView).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(holder);
        }
    }

    /** The address given to the player (the stand-in keeps it private). */
    static String playing(LivingActivity a) throws Exception {
        // The field is read by reflection. String.valueOf turns a null source into "null", so
        // endsWith checks fail instead of throwing.
        java.lang.reflect.Field f = a.mPlayer.getClass().getDeclaredField("dataSource");
        f.setAccessible(true);
        return String.valueOf(f.get(a.mPlayer));
    }

    static String lastComment(LivingActivity a) {
        RecyclerView.Adapter adapter = a.mListComment.getAdapter();
        // The last position is bound into a fresh holder of view type 0. This needs at least one
        // comment in the list.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(a.mListComment, 0);
        adapter.onBindViewHolder(holder, adapter.getItemCount() - 1);
        return ((TextView) holder.itemView.findViewById(R.id.txt_comment_living)).getText().toString();
    }

    /** Taps an item of the DialogPlus sheet that shows the adapter. */
    static void pick(LivingActivity a, Object adapter, int position) {
        idle();
        ((AbsListView) find(a.getWindow().getDecorView(), v -> v instanceof AbsListView
                && ((AbsListView) v).getAdapter() == adapter)).performItemClick(null, position, position);
        idle();
    }

    static View find(View view, Predicate<View> match) {
        // Depth-first and parent before children; it returns the first match or null. A predicate
        // that always answers false makes it visit the whole tree.
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The controller's buttons: 0 mode icon, 1 previous, 2 switch, 3 next, 4 close. */
    static View control(LivingActivity a, int index) {
        return ((ViewGroup) a.mLivingControl.getChildAt(0)).getChildAt(index);
    }

    static boolean swapping(LivingActivity a) {
        // The controller's second child is visible while a swap is running, so tests wait for
        // !swapping before the next step.
        return a.mLivingControl.getChildAt(1).getVisibility() == View.VISIBLE;
    }

    static String current(LivingActivity a) {
        // The current source as the presenter's room holds it. After the viewer picks list item 0
        // it reads "0".
        return a.mLivingPresenter.getRoom().getGuestInfo().getCurrentGuest();
    }

    // ---- co-host

    @Test
    public void viewerAppliesIsInvitedAcceptsAndIsEnded() throws Exception {
        String[] owner = account("13800000001");
        String[] viewer = account("13800000002");
        signIn(viewer);
        LivingActivity a = enter(false, otherRoom(owner));
        // The watcher subscribes before the viewer applies, so the apply on the owner's user topic
        // is caught.
        List<String> broker = watch("/user/" + owner[0] + "/#");

        click(a.mBtnCameo);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_guest_apply_dialog));
        waitFor(() -> seen(broker, "/guest/apply"));

        act(owner, owner, "guest/invite/" + viewer[0]);
        waitFor(() -> alert() != null);
        click(alert().getButton(Dialog.BUTTON_POSITIVE));
        // Accepting the invite turns on guest mode with a running streamer. The guest info arrives
        // in a separate message, hence the second wait.
        waitFor(() -> a.mLivingPresenter.isGuestMode() && a.mLivingStreamer != null && a.mLivingStreamer.isRunning());
        assertEquals(View.GONE, a.mBtnCameo.getVisibility());
        waitFor(() -> a.mLivingPresenter.getRoom().getGuestInfo() != null && viewer[0].equals(current(a)));
        assertTrue("still pushing", a.mLivingPresenter.isGuestMode());

        act(owner, owner, "guest/timeout/" + viewer[0]);
        // The owner's timeout ends guest mode, drops the streamer, brings back the cameo button
        // and empties the current guest list.
        waitFor(() -> !a.mLivingPresenter.isGuestMode() && a.mLivingStreamer == null);
        assertEquals(View.VISIBLE, a.mBtnCameo.getVisibility());
        assertTrue(a.mLivingPresenter.getRoom().getGuestInfo().getCurrentGuestList().isEmpty());
    }

    @Test
    public void broadcasterInvitesAnApplicantAndWatchesTheGuest() throws Exception {
        String[] owner = account("13800000001");
        String[] viewer = account("13800000002");
        signIn(owner);
        LivingActivity a = enter(true, openOwnRoom());
        // The host's own stream must be running before anything else, because the accept later
        // stops it.
        waitFor(() -> a.mLivingStreamer != null && a.mLivingStreamer.isRunning());
        List<String> broker = watch("/room/" + owner[0] + "/#");
        // The viewer enters the room and then applies, and the viewer list marks applicants.
        act(viewer, owner, "access/" + viewer[0]);
        act(viewer, owner, "guest/apply/" + viewer[0]);

        RecyclerView.Adapter viewers = a.mListViewers.getAdapter();
        RecyclerView.ViewHolder card = viewers.onCreateViewHolder(a.mListViewers, 0);
        waitFor(() -> viewers.getItemCount() > 0);
        // The card is rebound on each poll until its avatar ring shows viewer_guest_ring, the mark
        // of an applicant.
        waitFor(() -> {
            viewers.onBindViewHolder(card, 0);
            return ((CircleImageView) card.itemView.findViewById(R.id.avatar_viewer)).getBorderColor()
                    == a.getResources().getColor(R.color.viewer_guest_ring);
        });
        click(card.itemView);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.invite_guest_user_info));
        waitFor(() -> seen(broker, "/guest/invite/" + viewer[0]));

        act(viewer, owner, "guest/accept/" + viewer[0]);
        // Once the guest accepts, the host stops pushing and gets a surface to watch the guest,
        // and the comment list announces the guest.
        waitFor(() -> a.mLivingStreamer == null && a.mSurfaceView != null);
        waitFor(() -> a.mLivingPresenter.getRoom().getGuestInfo() != null && viewer[0].equals(current(a)));
        assertTrue(lastComment(a).contains("用户0002"));

        act(viewer, owner, "guest/timeout/" + viewer[0]);
        // The timeout reverses this: pushing runs again, the surface goes, and both stop and end
        // are published.
        waitFor(() -> a.mLivingStreamer != null && a.mLivingStreamer.isRunning() && a.mSurfaceView == null);
        assertTrue(seen(broker, "/guest/stop") && seen(broker, "/guest/end"));
    }

    /**
     * The camera is denied after the room opened, so only accepting the invite asks for it.
     */
    @Test
    public void viewerWithoutCameraRefusesTheInvitation() throws Exception {
        String[] owner = account("13800000001");
        String[] viewer = account("13800000002");
        signIn(viewer);
        LivingActivity a = enter(false, otherRoom(owner));
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        List<String> broker = watch("/room/" + owner[0] + "/#");

        act(owner, owner, "guest/invite/" + viewer[0]);
        waitFor(() -> alert() != null);
        click(alert().getButton(Dialog.BUTTON_POSITIVE));
        // (the app asks once the server's answer is handled on the main thread; the broker may be quicker)
        waitFor(() -> seen(broker, "/guest/start") && a.getFragmentManager().findFragmentByTag("RxPermissions") != null);
        // the system answers the stand-in's first request (code 1): camera refused
        a.getFragmentManager().findFragmentByTag("RxPermissions").onRequestPermissionsResult(1,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // The refusal ends the guest turn on the broker and shows error_push_forbidden, and guest
        // mode never starts.
        waitFor(() -> seen(broker, "/guest/end") && alert() != null);
        assertEquals(a.getString(R.string.error_push_forbidden),
                ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
        assertFalse(a.mLivingPresenter.isGuestMode());
    }

    // ---- sources

    @Test
    public void viewerSwitchesSourcesFromTheListAndTheController() throws Exception {
        String[] owner = account("13800000001");
        String[] guest = account("13800000003");
        String[] viewer = account("13800000002");
        signIn(viewer);
        Room room = otherRoom(owner);
        // The guest enters, is invited and accepts before the viewer arrives, so the room opens
        // with the source button and controller shown.
        act(guest, owner, "access/" + guest[0]);
        act(owner, owner, "guest/invite/" + guest[0]);
        act(guest, owner, "guest/accept/" + guest[0]);
        LivingActivity a = enter(false, room);
        assertEquals(View.VISIBLE, a.mBtnResource.getVisibility());
        assertEquals(View.VISIBLE, a.mLivingControl.getVisibility());
        play(a, owner[0]);
        // The first stream played is the current guest's, under the owner's room path.
        assertTrue(playing(a).endsWith(owner[0] + "/" + guest[0] + ".flv"));

        click(a.mBtnResource);
        // Picking list item 0 makes "0" current. A new surface must be created before the player
        // restarts on /0.flv.
        pick(a, a.mLivingPresenter.getGuestAdapter(), 0);
        assertEquals("0", current(a));
        surfaceCreated(a);
        waitFor(() -> a.mPlayer != null && playing(a).endsWith("/0.flv"));

        // A viewer switches sources only locally. With two sources, next and previous cycle: "0"
        // goes to the guest, back to "0", and previous returns to the guest.
        click(control(a, 3));
        assertEquals(guest[0], current(a));
        click(control(a, 3));
        assertEquals("0", current(a));
        click(control(a, 1));
        assertEquals(guest[0], current(a));
        surfaceCreated(a);
        waitFor(() -> a.mPlayer != null && playing(a).endsWith(guest[0] + ".flv"));
    }

    @Test
    public void broadcasterSwitchesTheSourceOnTheServer() throws Exception {
        String[] owner = account("13800000001");
        String[] first = account("13800000002");
        String[] second = account("13800000003");
        signIn(owner);
        openOwnRoom();
        // Each guest enters and accepts an invite sent through the app's API as the owner.
        // startLive then returns the room with both guests.
        for (String[] g : new String[][]{first, second}) {
            act(g, owner, "access/" + g[0]);
            ApiClient.getLiveApi().guestInvite(owner[0], g[0]).blockingFirst();
            act(g, owner, "guest/accept/" + g[0]);
        }
        LivingActivity a = enter(true, ApiClient.getLiveApi().startLive(owner[0]).blockingFirst());
        List<String> broker = watch("/room/" + owner[0] + "/guestInfo");
        assertEquals(View.VISIBLE, a.mBtnResource.getVisibility());

        // A broadcaster's choice goes to the server and comes back on guestInfo. Next selects the
        // first guest, switch returns to the owner, and list item 1 selects the second guest.
        click(control(a, 3));
        waitFor(() -> seen(broker, "\"currentGuest\":\"" + first[0]));
        click(control(a, 2));
        waitFor(() -> seen(broker, "\"currentGuest\":\"" + owner[0]));
        click(a.mBtnResource);
        pick(a, a.mLivingPresenter.getGuestAdapter(), 1);
        waitFor(() -> seen(broker, "\"currentGuest\":\"" + second[0]));
        assertEquals(second[0], current(a));
    }

    // ---- association

    @Test
    public void associationIsAllowedSwitchedClosedOrRejected() throws Exception {
        String[] owner = account("13800000001");
        String[] pc = account("13800000004");
        String[] other = account("13800000005");
        signIn(owner);
        LivingActivity a = enter(true, openOwnRoom());
        List<String> room = watch("/room/" + owner[0] + "/association/#");
        List<String> users = watch("/user/+/access/#");

        LiveHostServer.applyAssociation(owner[0], pc[0]);
        waitFor(() -> alert() != null);
        // A second application while the first alert is open must not stack a dialog. The sleep
        // and idle give it time to arrive.
        LiveHostServer.applyAssociation(owner[0], other[0]);
        Thread.sleep(300);
        idle();
        assertEquals("one request at a time", 1, ShadowDialog.getShownDialogs().size());
        // Allowing it publishes ready and shows the controller with its switch. LiveRoomState's
        // user then has the applicant's uid.
        click(alert().getButton(Dialog.BUTTON_POSITIVE));
        waitFor(() -> seen(room, "/association/ready") && a.mLivingControl.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, control(a, 2).getVisibility());
        assertEquals(pc[0], LiveRoomState.getInstance().getUser().getUserId());

        // Switch publishes the owner's uid and next the applicant's. Each wait also needs the swap
        // to have finished.
        click(control(a, 2));
        waitFor(() -> seen(room, "/association/switch {\"uid\":\"" + owner[0]) && !swapping(a));
        assertFalse(LiveRoomState.getInstance().isPaused());
        click(control(a, 3));
        waitFor(() -> seen(room, "/association/switch {\"uid\":\"" + pc[0]) && !swapping(a));

        // Clearing the list makes the next check see only messages sent after the close.
        room.clear();
        // Close switches back to the owner, hides the switch and shows the mode icon. Tapping the
        // icon brings the switch back.
        click(control(a, 4));
        waitFor(() -> seen(room, "/association/switch {\"uid\":\"" + owner[0]));
        assertEquals(View.VISIBLE, control(a, 0).getVisibility());
        assertEquals(View.GONE, control(a, 2).getVisibility());
        click(control(a, 0));
        assertEquals(View.VISIBLE, control(a, 2).getVisibility());

        LiveHostServer.applyAssociation(owner[0], other[0]);
        waitFor(() -> alert() != null);
        // A refused application is answered on that user's access/reject topic.
        click(alert().getButton(Dialog.BUTTON_NEGATIVE));
        waitFor(() -> seen(users, "/user/" + other[0] + "/access/reject"));
    }


    /** At 360dp x 640dp the broadcaster's buttons, the association controller and the comments lie side by side. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void roomControlsLieSideBySideOnASmallScreen() throws Exception {
        String[] owner = account("13800000001");
        String[] pc = account("13800000004");
        signIn(owner);
        LivingActivity a = enter(true, openOwnRoom());
        LiveHostServer.applyAssociation(owner[0], pc[0]);
        waitFor(() -> alert() != null);
        click(alert().getButton(Dialog.BUTTON_POSITIVE));
        waitFor(() -> a.mLivingControl.getVisibility() == View.VISIBLE);
        idle();
        // The comment list joins every visible, clickable ImageView. The predicate records and
        // answers false, so find walks the whole tree.
        List<View> shown = new ArrayList<>(Collections.singletonList(a.mListComment));
        find(a.mLivingControl.getRootView(), v -> {
            if (v instanceof ImageView && v.isShown() && v.isClickable()) shown.add(v);
            return false;
        });
        // More than ten views keeps the overlap check from passing with too few views.
        assertTrue(shown.size() > 10);
        for (View one : shown) {
            for (View other : shown) {
                // Rect.intersects needs a true overlap, so views that only share an edge pass. For
                // example, 0..40 and 40..80 on x do not intersect.
                assertTrue(one == other || !Rect.intersects(bounds(one), bounds(other)));
            }
        }
    }

    static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates, so views in different parents compare on one plane.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The device's media store, holding the album the picker lists. */
    public static class Album extends ContentProvider {
        /**
         * Set by the test before the provider is created. Every query returns this same cursor
         * whatever its arguments, and the other operations change nothing.
         */
        static MatrixCursor rows;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A one-colour PNG, as a camera would have taken it. */
    static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // One index walks all 3072 pixels: x % 64 is the column and x / 64 the row, so index 65 is
        // pixel (1, 1).
        for (int x = 0; x < 64 * 48; x++) image.setRGB(x % 64, x / 64, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static int colour(byte[] png) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        // The centre pixel with alpha masked off, so a red picture yields 0xff0000.
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xffffff;
    }

    static byte[] rc4(String hexKey, byte[] data) throws Exception {
        // RC4 is a stream cipher, so encrypt mode also decrypts. The tests use it both to undo a
        // download and to encrypt an upload.
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexUtil.hexToBytes(hexKey), "RC4"));
        return cipher.update(data);
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Another broadcaster's upload, encrypted as the app does it: XOR with the session key, then RC4 with it. */
    static void upload(String[] owner, String sessionKey, Room room, String name, byte[] png) throws Exception {
        byte[] key = HexUtil.hexToBytes(sessionKey);
        // The caller's array is changed in place, and key bytes repeat: byte i is XORed with key[i
        // % key.length].
        for (int i = 0; i < png.length; i++) png[i] ^= key[i % key.length];
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("roundNo", room.getRroundNo()).addFormDataPart("roundSeq", room.getRroundSeq())
                .addFormDataPart("pic", name, RequestBody.create(null, rc4(sessionKey, png))).build();
        // The picture goes to the owner's pic path with the room's round number and sequence, and
        // must be answered 200.
        assertEquals(200, new OkHttpClient().newCall(new Request.Builder().header("Authorization", owner[1]).post(body)
                .url("http://127.0.0.1:" + Integer.getInteger("stubs.http.port", 8080) + "/live/room/" + owner[0] + "/pic/" + owner[0]).build()).execute().code());
    }

    static void touch(View view, int action, float x, float y, long time) {
        // Down time and event time are the same, and no meta state is set.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    static void doubleTap(View view) {
        // Waiting 500 ms first keeps an earlier tap from pairing with this one. Then down, up,
        // down and up follow 50 ms apart at (20, 20), so the second down comes 100 ms after the
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) touch(view, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 20, 20, t + 50 * i);
        idle();
    }

    // ---- picture board

    @Test
    public void broadcasterPicksUploadsAndPointsPictures() throws Exception {
        String[] owner = account("13800000001");
        signIn(owner);
        File red = new File(app.getCacheDir(), "red.png");
        File blue = new File(app.getCacheDir(), "blue.png");
        File green = new File(app.getCacheDir(), "green.png");
        File broken = new File(app.getCacheDir(), "broken.png");
        Files.write(red.toPath(), png(0xff0000));
        Files.write(blue.toPath(), png(0x0000ff));
        Files.write(green.toPath(), png(0x00ff00));
        Files.write(broken.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
        // Four rows in one bucket: red is newest by date taken, then blue, then green and the
        // non-picture file.
        Album.rows = new MatrixCursor(new String[]{"_id", "bucket_id", "bucket_display_name", "_data", "datetaken"});
        Album.rows.addRow(new Object[]{1, 7, "Camera", red.getPath(), 2L});
        Album.rows.addRow(new Object[]{2, 7, "Camera", blue.getPath(), 1L});
        Album.rows.addRow(new Object[]{3, 7, "Camera", green.getPath(), 0L});
        Album.rows.addRow(new Object[]{4, 7, "Camera", broken.getPath(), 0L});
        // The provider is registered under the media store's authority, so the gallery's queries
        // reach Album.
        Robolectric.buildContentProvider(Album.class).create(MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The host enters through PrepareActivity's submit, and the LivingActivity it starts gets
        // the picture button.
        PrepareActivity prepare = Robolectric.buildActivity(PrepareActivity.class,
                new Intent().putExtra("BroadcastType", "Broadcaster")).setup().get();
        surfaceCreated(prepare.mViewCamera);
        click(prepare.findViewById(R.id.btn_submit_prepare));
        waitFor(() -> shadowOf(prepare).peekNextStartedActivityForResult() != null);
        LivingActivity a = Robolectric.buildActivity(LivingActivity.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
        List<String> broker = watch("/room/" + owner[0] + "/pic/#");
        assertEquals(View.VISIBLE, a.mBtnPictures.getVisibility());

        click(a.mBtnPictures);
        pick(a, a.mLivingPresenter.getCardAdapter(), 0);
        waitFor(() -> a.mLayoutGallery.getVisibility() == View.VISIBLE);
        RecyclerView photos = a.findViewById(R.id.recycler_picture_select);
        // The picker's items bind asynchronously, so the wait is for the last position tapped.
        waitFor(() -> photos.findViewHolderForAdapterPosition(2) != null);
        click(photos.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image));
        click(photos.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image));
        click(a.findViewById(R.id.btn_select_pictures_live));
        assertEquals(View.GONE, a.mLayoutGallery.getVisibility());
        // After the selection the gallery closes, the card list holds three entries, and the
        // controller hides its switch.
        assertEquals(3, a.mLivingPresenter.getCardAdapter().getCount());
        assertEquals("blackboard mode", View.GONE, control(a, 2).getVisibility());
        waitFor(() -> seen(broker, "/pic/upload"));

        // the server keeps what was picked: the app's encryption undone
        Room room = a.mLivingPresenter.getRoom();
        JsonObject first = new Gson().toJsonTree(ApiClient.getKmApi().downloadPictures(owner[0], room.getRroundNo(),
                room.getRroundSeq()).blockingFirst().get(0)).getAsJsonObject();
        URL url = new URL(first.get("url").getAsString());
        try (InputStream in = url.openStream()) {
            assertEquals(0xff0000, colour(rc4(first.get("key").getAsString(), in.readAllBytes())));
        }

        click(a.mBtnPictures);
        pick(a, a.mLivingPresenter.getCardAdapter(), 1);
        // Pointing at card 1 publishes red.png's name hex-encoded. Next moves to blue and wraps
        // back to red, and close publishes an empty name.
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

        // a file that is no picture is left out; the others picked (red and blue still, green) go up
        click(a.mBtnPictures);
        pick(a, a.mLivingPresenter.getCardAdapter(), 0);
        // The two further picks include the non-picture file, and the count of 3 shows it was
        // dropped.
        waitFor(() -> photos.findViewHolderForAdapterPosition(4) != null);
        click(photos.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.image));
        click(photos.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.image));
        click(a.findViewById(R.id.btn_select_pictures_live));
        waitFor(() -> seen(broker, "\"count\":3"));
    }

    @Test
    public void viewerDownloadsShowsDragsSwapsAndZoomsThePointedPicture() throws Exception {
        String[] owner = account("13800000001");
        String[] viewer = account("13800000002");
        signIn(viewer);
        Room room = otherRoom(owner);
        // The owner goes online with loginType 1 to get the session key its upload is encrypted
        // with.
        JsonObject status = new Gson().fromJson(http(owner, "live/user/online/" + owner[0], "{\"loginType\":1}"), JsonObject.class);
        LivingActivity a = enter(false, room);

        upload(owner, status.get("sessionKey").getAsString(), room, "green.png", png(0x00ff00));
        waitFor(() -> LiveRoomState.getInstance().getPictures() != null && !LiveRoomState.getInstance().getPictures().isEmpty());
        http(owner, "live/room/" + owner[0] + "/pic/" + owner[0] + "/point", "{\"name\":\"" + HexUtil.encode("green.png") + "\"}");
        // Each poll advances the looper by 20 ms, so the image loader's layout-bound work can
        // finish.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // frames: Picasso's fit() waits for layout
            return a.mBroad.getVisibility() == View.VISIBLE && a.mBroad.getDrawable() != null;
        });
        // The cached file decodes to green, so the app undid both layers of the upload's
        // encryption.
        assertEquals(0x00ff00, colour(Files.readAllBytes(a.mLivingPresenter.getCachedFile().toPath())));

        long t = SystemClock.uptimeMillis();
        // A drag from (10, 10) to (60, 90) within 60 ms moves the board right and down.
        touch(a.mBroad, MotionEvent.ACTION_DOWN, 10, 10, t);
        touch(a.mBroad, MotionEvent.ACTION_MOVE, 60, 90, t + 50);
        touch(a.mBroad, MotionEvent.ACTION_UP, 60, 90, t + 60);
        assertTrue(a.mBroad.getTranslationX() > 0 && a.mBroad.getTranslationY() > 0);
        // The first double tap swaps: the board takes MATCH_PARENT width and the video a fixed
        // width. A second double tap on the board zooms, and one on the video swaps back and drops
        // the gesture helper.
        doubleTap(a.mBroad);
        assertTrue(a.mBroadSwapped);
        assertEquals("the board takes the video's place", -1, a.mBroad.getLayoutParams().width);
        assertTrue(a.mViewLiving.getLayoutParams().width > 0);
        doubleTap(a.mBroad);
        waitFor(() -> a.mBroadGestureHelper.getScale() > 1f);
        doubleTap(a.mViewLiving);
        assertFalse(a.mBroadSwapped);
        assertNull(a.mBroadGestureHelper);

        // Pointing at an empty name hides the board.
        http(owner, "live/room/" + owner[0] + "/pic/" + owner[0] + "/point", "{\"name\":\"\"}");
        waitFor(() -> a.mBroad.getVisibility() == View.GONE);
    }

    // ---- answer cards

    static String page(android.app.Dialog dialog) {
        // The URL last loaded into the first WebView found in the dialog.
        return shadowOf((WebView) find(dialog.getWindow().getDecorView(), v -> v instanceof WebView)).getLastLoadedUrl();
    }

    @Test
    public void broadcasterOpensTheTeacherCardFromThePagesHost() throws Exception {
        String[] owner = account("13800000001");
        signIn(owner);
        LivingActivity a = enter(true, openOwnRoom());
        click(a.mBtnAnswer);
        String url = page(ShadowDialog.getLatestDialog());
        assertEquals("https://app.liveshow.example//sns/biz/answersheet/teacher?roomid=" + owner[0]
                + "&cardId=card-1,card-2,card-3", url);
        // a nickname with a quote and a backslash: the user's JSON reaches the page whole, as a script
        // string, in what the page's load end runs first
        AccountManager.getInstance().getUser().mNickName = "say \"hi\" \\o/";
        // The dialog's private injectStorage runs again after the nickname changes, so the script
        // under test carries the new name.
        Method inject = AnswerCardDialog.class.getDeclaredMethod("injectStorage");
        inject.setAccessible(true);
        inject.invoke(ShadowDialog.getLatestDialog());
        String script = shadowOf((WebView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof WebView)).getLastEvaluatedJavascript();
        // The 11 characters skipped are the user key, its comma and the space. The argument up to
        // the next setItem is a JSON string literal, and Gson must read it back to exactly the
        // user's JSON.
        String user = script.substring(script.indexOf("\"xq.user\", ") + 11, script.indexOf(");window.localStorage.setItem(\"xq.a\""));
        assertEquals(new Gson().toJson(AccountManager.getInstance().getUser()), new Gson().fromJson(user, String.class));
        assertTrue(get(url).contains("/sns/biz/answersheet/publish?roomid=" + owner[0]));
        assertTrue(get("https://app.liveshow.example/commerce/").contains("xq.god"));
    }

    @Test
    public void viewerGetsTheStudentCardUntilItCloses() throws Exception {
        String[] owner = account("13800000001");
        String[] viewer = account("13800000002");
        signIn(viewer);
        enter(false, otherRoom(owner));
        // The server publishes the card and returns its instance id. The student page URL must
        // carry the room, the card and that instance.
        String instance = LiveHostServer.publishAnswerCard(owner[0], "card-2");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog card = ShadowDialog.getLatestDialog();
        String url = page(card);
        assertTrue(url, url.endsWith("/sns/biz/answersheet/student?roomid=" + owner[0] + "&cardId=card-2&instanceId=" + instance));
        assertTrue(get(url).contains("name=answer"));
        // Closing the card on the server closes the dialog.
        LiveHostServer.closeAnswerCard(owner[0]);
        waitFor(() -> !card.isShowing());
    }

    // ---- voice comments

    /** A second passes, on the app's clock and on the looper's. */
    static void elapse() throws Exception {
        // The app's own elapsed-time measure needs real time to pass, and its posted delays need
        // the looper's time. Both run 1100 ms, so a press followed by elapse is long enough to
        // send.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    static void voice(LivingActivity a, int action, int at) {
        // Both coordinates equal at. The tests use 5 as inside the button and 500 as slid off.
        touch(a.mBtnVoice, action, at, at, SystemClock.uptimeMillis());
    }

    /** The viewer's app in another's room, with money for voice comments. */
    static LivingActivity voiceRoom(String[] owner, String[] viewer) throws Exception {
        signIn(viewer);
        LivingActivity a = enter(false, otherRoom(owner));
        LiveHostServer.credit(viewer[0], 1000);
        // The type 3 item must be cached before sending, because its amount is what one voice
        // comment costs.
        waitFor(() -> PropsCache.getInstance().findItemByType(3) != null);
        return a;
    }

    /** Holds the voice button until recording runs; the microphone's bytes land in the recorder's file. */
    static void press(LivingActivity a, byte[] sound) throws Exception {
        voice(a, MotionEvent.ACTION_DOWN, 5);
        // Recording starts only after a delay. The 300 ms lets it start, while a slide within that
        // time leaves no recorder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> a.mRecorder != null);
        assertEquals(View.VISIBLE, a.mLayoutVoice.getVisibility());
        // The bytes written to the recorder's output path are what the app sends.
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
        voice(a, MotionEvent.ACTION_UP, 5);
        waitFor(() -> seen(broker, "/voice/" + viewer[0]));
        // Releasing sends the clip, charges the item's amount and hides the recording overlay.
        assertEquals(1000 - PropsCache.getInstance().findItemByType(3).getAmount(), LiveHostServer.balance(viewer[0]));
        assertEquals(View.GONE, a.mLayoutVoice.getVisibility());

        waitFor(() -> lastComment(a).contains(String.format(a.getString(R.string.living_comment_voice), "用户0002")));
        // A 720 x 1280 canvas drawn on each poll lets the danmaku view advance. Its private items
        // list gives the first entry's tag.
        Canvas screen = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        Field items = a.mDanmakuView.getClass().getDeclaredField("items");
        items.setAccessible(true);
        DanmakuEntry[] entry = new DanmakuEntry[1];
        waitFor(() -> {
            a.mDanmakuView.draw(screen);
            List<?> shown = (List<?>) items.get(a.mDanmakuView);
            entry[0] = shown.isEmpty() ? null : (DanmakuEntry) ((BaseDanmaku) shown.get(0)).tag;
            return entry[0] != null && entry[0].isVoicePlayed();
        });
        // The played file holds exactly the recorded bytes.
        assertArrayEquals(sound, Files.readAllBytes(entry[0].getVoiceFile().toPath()));
    }

    @Test
    public void recordingLimits() throws Exception {
        String[] owner = account("13800000001");
        String[] viewer = account("13800000002");
        LivingActivity a = voiceRoom(owner, viewer);
        List<String> broker = watch("/room/" + owner[0] + "/voice/#");
        byte[] sound = new byte[]{1, 2, 3};

        press(a, sound);
        MediaRecorder recorder = a.mRecorder;
        // An immediate release is rejected as too short, and the recorder is released.
        voice(a, MotionEvent.ACTION_UP, 5);
        idle();
        assertEquals(a.getString(R.string.living_voice_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals("the microphone is let go", ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        // Sliding off after a second cancels and releases the recording. The following up ends the
        // gesture and sends nothing.
        press(a, sound);
        MediaRecorder cancelled = a.mRecorder;
        elapse();
        voice(a, MotionEvent.ACTION_MOVE, 500);
        idle();
        assertEquals("slid off", a.getString(R.string.living_voice_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(cancelled).getState());
        assertEquals(View.GONE, a.mLayoutVoice.getVisibility());
        voice(a, MotionEvent.ACTION_UP, 5);

        // Sliding off before the recording delay creates no recorder and leaves the balance as it
        // was.
        long balance = LiveHostServer.balance(viewer[0]);
        voice(a, MotionEvent.ACTION_DOWN, 5);
        voice(a, MotionEvent.ACTION_MOVE, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull("slid off before recording", a.mRecorder);
        assertEquals(balance, LiveHostServer.balance(viewer[0]));

        // Computation timers run on a TestScheduler, so the ten-second limit passes at once. The
        // finally restores the normal scheduler for later code.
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
        // Base64.DEFAULT ends with a newline, hence the trim. Only the clip stopped by the limit
        // reaches the broker, because the short and cancelled ones sent nothing.
        waitFor(() -> seen(broker, Base64.encodeToString(sound, Base64.DEFAULT).trim()));
        assertEquals("only the ten seconds' clip went out", 1, broker.size());
    }
}
