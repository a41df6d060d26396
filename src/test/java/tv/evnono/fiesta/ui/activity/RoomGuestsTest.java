package tv.evnono.fiesta.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.google.gson.Gson;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Predicate;

import de.hdodenhof.circleimageview.CircleImageView;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.LiveHostServer;
import tv.evnono.fiesta.AppTestBase;
import tv.evnono.fiesta.api.events.ActivityResumeEvent;
import tv.evnono.fiesta.api.models.EnterRoomEvent;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.*;
import tv.evnono.fiesta.data.login.LoginType;
import tv.evnono.fiesta.data.model.Phone;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.login.*;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.util.HexUtil;

/** Co-hosts, sources and association in the live room: the app plays one user, the others call the server. */
public class RoomGuestsTest extends AppTestBase {

    // ---------------------------------------------------------------- helpers (RoomBoardTest uses them too)

    /** Registers through LoginAPI: {uid, token, phone}. */
    static String[] account(String phone) {
        String token = ApiClient.getLoginApi().register(new Phone(phone)).blockingFirst().token;
        String uid = ApiClient.getLoginApi().register(token, new PwdWithCode(LiveHostServer.lastCode(phone), "secret12"))
                .blockingFirst().uid;
        return new String[]{uid, AccountManager.getInstance().getAuthorization(), phone};
    }

    /** Logs in as the login screen does and goes online (MQTT connects on the LoginEvent). */
    static void signIn(String[] user) throws Exception {
        ApiClient.getLoginApi().loginWithPassword(new PhoneLogin(user[2], HexUtil.hash("secret12"))).blockingFirst();
        AccountManager.getInstance().setLoginType(LoginType.PHONE);
        AccountManager.getInstance().setUid(user[0]);
        AccountManager.getInstance().setUser(ApiClient.getUserApi().getUser(user[0]).blockingFirst());
        EventBus.getInstance().post(new ActivityResumeEvent(null));
        waitFor(() -> LiveRoomState.getInstance().getUserStatus() != null);
    }

    static Room openOwnRoom() {
        String uid = AccountManager.getInstance().getUserId();
        ApiClient.getLiveApi().createRoom(uid, null, Collections.singletonMap("title",
                RequestBody.create(MediaType.parse("text/plain"), "room"))).blockingFirst();
        return ApiClient.getLiveApi().startLive(uid).blockingFirst();
    }

    /** EnterRoomEvent from a screen (as PrepareActivity and the web page post it); starts what it asks for. */
    static LivingActivity enter(boolean host, Room room) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getInstance().post(new EnterRoomEvent(host, from, room, false, false));
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        LivingActivity activity = Robolectric.buildActivity(LivingActivity.class, next[0]).setup().get();
        idle();
        return activity;
    }

    /** Another user's request to the server. */
    static String http(String[] user, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                + Integer.getInteger("stubs.http.port", 8080) + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", user[1]);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() >= 400) throw new IOException(path + " -> " + c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Another user's action in a room: live/room/{owner}/{action}. */
    static String act(String[] user, String[] owner, String action) throws IOException {
        return http(user, "live/room/" + owner[0] + "/" + action, "{}");
    }

    static Room otherRoom(String[] owner) throws IOException {
        act(owner, owner, "open?title=other");
        return new Gson().fromJson(act(owner, owner, "live"), Room.class);
    }

    /** What the broker passes on under a topic filter: "topic payload". */
    static List<String> watch(String filter) throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        MqttClient client = new MqttClient("tcp://127.0.0.1:80", "watch" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("MQTT_USERNAME");
        options.setPassword("MQTT_PASSWORD".toCharArray());
        client.connect(options);
        client.subscribe(filter, 1, (topic, m) -> seen.add(topic + " " + new String(m.getPayload(), StandardCharsets.UTF_8)));
        return seen;
    }

    static boolean seen(List<String> messages, String part) {
        synchronized (messages) {
            return messages.stream().anyMatch(m -> m.contains(part));
        }
    }

    /** A tap; ButterKnife takes the next one only after the main looper ran. */
    static void click(View view) {
        idle();
        assertTrue(view.performClick());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The viewer waits for the room's "live" message, then plays on the new surface. */
    static void play(LivingActivity a, String roomId) throws Exception {
        LiveHostServer.publish("/room/" + roomId + "/live", "{}");
        waitFor(() -> a.mSurfaceView != null);
        surfaceCreated(a);
        waitFor(() -> a.mPlayer != null);
    }

    /** Robolectric never creates surfaces: the system's part when the live view's surface appears. */
    static void surfaceCreated(LivingActivity a) {
        SurfaceHolder holder = a.mSurfaceView.getHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(a.mSurfaceView).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(holder);
        }
    }

    /** The address given to the player (the stand-in keeps it private). */
    static String playing(LivingActivity a) throws Exception {
        java.lang.reflect.Field f = a.mPlayer.getClass().getDeclaredField("dataSource");
        f.setAccessible(true);
        return String.valueOf(f.get(a.mPlayer));
    }

    static String lastComment(LivingActivity a) {
        RecyclerView.Adapter adapter = a.mListComment.getAdapter();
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
        return a.mLivingControl.getChildAt(1).getVisibility() == View.VISIBLE;
    }

    static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static String current(LivingActivity a) {
        return a.mLivingPresenter.getRoom().getGuestInfo().getCurrentGuest();
    }

    // ---------------------------------------------------------------- co-host

    @Test
    public void viewerAppliesIsInvitedAcceptsAndIsEnded() throws Exception {
        String[] owner = account("13800000001");
        String[] viewer = account("13800000002");
        signIn(viewer);
        LivingActivity a = enter(false, otherRoom(owner));
        List<String> broker = watch("/user/" + owner[0] + "/#");

        click(a.mBtnCameo);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_guest_apply_dialog));
        waitFor(() -> seen(broker, "/guest/apply"));

        act(owner, owner, "guest/invite/" + viewer[0]);
        waitFor(() -> alert() != null);
        click(alert().getButton(Dialog.BUTTON_POSITIVE));
        waitFor(() -> a.mLivingPresenter.isGuestMode() && a.mLivingStreamer != null && a.mLivingStreamer.isRunning());
        assertEquals(View.GONE, a.mBtnCameo.getVisibility());
        waitFor(() -> a.mLivingPresenter.getRoom().getGuestInfo() != null && viewer[0].equals(current(a)));
        assertTrue("still pushing", a.mLivingPresenter.isGuestMode());

        act(owner, owner, "guest/timeout/" + viewer[0]);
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
        waitFor(() -> a.mLivingStreamer != null && a.mLivingStreamer.isRunning());
        List<String> broker = watch("/room/" + owner[0] + "/#");
        act(viewer, owner, "access/" + viewer[0]);
        act(viewer, owner, "guest/apply/" + viewer[0]);

        RecyclerView.Adapter viewers = a.mListViewers.getAdapter();
        RecyclerView.ViewHolder card = viewers.onCreateViewHolder(a.mListViewers, 0);
        waitFor(() -> viewers.getItemCount() > 0);
        waitFor(() -> {
            viewers.onBindViewHolder(card, 0);
            return ((CircleImageView) card.itemView.findViewById(R.id.avatar_viewer)).getBorderColor()
                    == a.getResources().getColor(R.color.viewer_guest_ring);
        });
        click(card.itemView);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.invite_guest_user_info));
        waitFor(() -> seen(broker, "/guest/invite/" + viewer[0]));

        act(viewer, owner, "guest/accept/" + viewer[0]);
        waitFor(() -> a.mLivingStreamer == null && a.mSurfaceView != null);
        waitFor(() -> a.mLivingPresenter.getRoom().getGuestInfo() != null && viewer[0].equals(current(a)));
        assertTrue(lastComment(a).contains("用户0002"));

        act(viewer, owner, "guest/timeout/" + viewer[0]);
        waitFor(() -> a.mLivingStreamer != null && a.mLivingStreamer.isRunning() && a.mSurfaceView == null);
        assertTrue(seen(broker, "/guest/stop") && seen(broker, "/guest/end"));
    }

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
        waitFor(() -> seen(broker, "/guest/start"));
        // the system answers the stand-in's first request (code 1): camera refused
        a.getFragmentManager().findFragmentByTag("RxPermissions").onRequestPermissionsResult(1,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> seen(broker, "/guest/end") && alert() != null);
        assertEquals(a.getString(R.string.error_push_forbidden),
                ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
        assertFalse(a.mLivingPresenter.isGuestMode());
    }

    // ---------------------------------------------------------------- sources

    @Test
    public void viewerSwitchesSourcesFromTheListAndTheController() throws Exception {
        String[] owner = account("13800000001");
        String[] guest = account("13800000003");
        String[] viewer = account("13800000002");
        signIn(viewer);
        Room room = otherRoom(owner);
        act(guest, owner, "access/" + guest[0]);
        act(owner, owner, "guest/invite/" + guest[0]);
        act(guest, owner, "guest/accept/" + guest[0]);
        LivingActivity a = enter(false, room);
        assertEquals(View.VISIBLE, a.mBtnResource.getVisibility());
        assertEquals(View.VISIBLE, a.mLivingControl.getVisibility());
        play(a, owner[0]);
        assertTrue(playing(a).endsWith(owner[0] + "/" + guest[0] + ".flv"));

        click(a.mBtnResource);
        pick(a, a.mLivingPresenter.getGuestAdapter(), 0);
        assertEquals("0", current(a));
        surfaceCreated(a);
        waitFor(() -> a.mPlayer != null && playing(a).endsWith("/0.flv"));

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
        for (String[] g : new String[][]{first, second}) {
            act(g, owner, "access/" + g[0]);
            ApiClient.getLiveApi().guestInvite(owner[0], g[0]).blockingFirst();
            act(g, owner, "guest/accept/" + g[0]);
        }
        LivingActivity a = enter(true, ApiClient.getLiveApi().startLive(owner[0]).blockingFirst());
        List<String> broker = watch("/room/" + owner[0] + "/guestInfo");
        assertEquals(View.VISIBLE, a.mBtnResource.getVisibility());

        click(control(a, 3));
        waitFor(() -> seen(broker, "\"currentGuest\":\"" + first[0]));
        click(control(a, 2));
        waitFor(() -> seen(broker, "\"currentGuest\":\"" + owner[0]));
        click(a.mBtnResource);
        pick(a, a.mLivingPresenter.getGuestAdapter(), 1);
        waitFor(() -> seen(broker, "\"currentGuest\":\"" + second[0]));
        assertEquals(second[0], current(a));
    }

    // ---------------------------------------------------------------- association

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
        LiveHostServer.applyAssociation(owner[0], other[0]);
        Thread.sleep(300);
        idle();
        assertEquals("one request at a time", 1, ShadowDialog.getShownDialogs().size());
        click(alert().getButton(Dialog.BUTTON_POSITIVE));
        waitFor(() -> seen(room, "/association/ready") && a.mLivingControl.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, control(a, 2).getVisibility());
        assertEquals(pc[0], LiveRoomState.getInstance().getUser().getUserId());

        click(control(a, 2));
        waitFor(() -> seen(room, "/association/switch {\"uid\":\"" + owner[0]) && !swapping(a));
        assertFalse(LiveRoomState.getInstance().isPaused());
        click(control(a, 3));
        waitFor(() -> seen(room, "/association/switch {\"uid\":\"" + pc[0]) && !swapping(a));

        room.clear();
        click(control(a, 4));
        waitFor(() -> seen(room, "/association/switch {\"uid\":\"" + owner[0]));
        assertEquals(View.VISIBLE, control(a, 0).getVisibility());
        assertEquals(View.GONE, control(a, 2).getVisibility());
        click(control(a, 0));
        assertEquals(View.VISIBLE, control(a, 2).getVisibility());

        LiveHostServer.applyAssociation(owner[0], other[0]);
        waitFor(() -> alert() != null);
        click(alert().getButton(Dialog.BUTTON_NEGATIVE));
        waitFor(() -> seen(users, "/user/" + other[0] + "/access/reject"));
    }
}
