package tv.evnono.fiesta.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.LiveHostServer;
import tv.evnono.fiesta.AppTestBase;
import tv.evnono.fiesta.XQApp;
import tv.evnono.fiesta.api.events.ActivityResumeEvent;
import tv.evnono.fiesta.api.models.EnterRoomEvent;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.login.LoginType;
import tv.evnono.fiesta.data.model.Phone;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.login.PhoneLogin;
import tv.evnono.fiesta.data.model.login.PwdWithCode;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.util.HexUtil;

/** Co-hosts, sources and association in the live room, one party played by the app, the others over HTTP. */
public class RoomGuestsTest extends AppTestBase {
    static final String PWD = "secret12";

    // ---------------------------------------------------------------- helpers (also used by RoomBoardTest)

    /** Registers through LoginAPI; returns {uid, token, phone}. */
    static String[] account(String phone) {
        String token = ApiClient.getLoginApi().register(new Phone(phone)).blockingFirst().token;
        String uid = ApiClient.getLoginApi().register(token, new PwdWithCode(LiveHostServer.lastCode(phone), PWD))
                .blockingFirst().uid;
        return new String[]{uid, AccountManager.getInstance().getAuthorization(), phone};
    }

    /** Logs the app in as the login screen does and goes online (MQTT connects on the LoginEvent). */
    static void signIn(String[] user) throws Exception {
        AccountManager am = AccountManager.getInstance();
        ApiClient.getLoginApi().loginWithPassword(new PhoneLogin(user[2], HexUtil.hash(PWD))).blockingFirst();
        am.setLoginType(LoginType.PHONE);
        am.setUid(user[0]);
        am.setUser(ApiClient.getUserApi().getUser(user[0]).blockingFirst());
        LiveRoomState.getInstance().setUserStatus(null);
        EventBus.getInstance().post(new ActivityResumeEvent(null));
        waitFor(() -> LiveRoomState.getInstance().getUserStatus() != null);
    }

    /** The app opens its own room (LiveAPI createRoom then startLive). */
    static Room openOwnRoom() {
        String uid = AccountManager.getInstance().getUserId();
        ApiClient.getLiveApi().createRoom(uid, null, Collections.singletonMap("title",
                RequestBody.create(MediaType.parse("text/plain"), "room"))).blockingFirst();
        return ApiClient.getLiveApi().startLive(uid).blockingFirst();
    }

    /** Enters the room through EnterRoomEvent from a screen (as PrepareActivity and the web page do). */
    static LivingActivity enter(boolean host, Room room) throws Exception {
        shadowOf(XQApp.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        EventBus.getInstance().post(new EnterRoomEvent(host, from, room, false, false));
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        LivingActivity activity = Robolectric.buildActivity(LivingActivity.class, next[0]).setup().get();
        idle();
        return activity;
    }

    /** A request of another user (not the app's) to the replacement server. */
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

    /** Another user opens and starts a room; returns it as the app reads it. */
    static Room otherRoom(String[] owner) throws IOException {
        http(owner, "live/room/" + owner[0] + "/open?title=other", "{}");
        return new Gson().fromJson(http(owner, "live/room/" + owner[0] + "/live", "{}"), Room.class);
    }

    /** Messages seen on the broker under a topic filter. */
    static List<String> watch(String filter) throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        MqttClient client = new MqttClient("tcp://127.0.0.1:80", "watch" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("MQTT_USERNAME");
        options.setPassword("MQTT_PASSWORD".toCharArray());
        client.connect(options);
        client.subscribe(filter, 1, (topic, message) -> seen.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));
        return seen;
    }

    static boolean seen(List<String> messages, String part) {
        synchronized (messages) {
            for (String m : messages) if (m.contains(part)) return true;
        }
        return false;
    }

    /** A tap; ButterKnife takes the next one only after the main looper ran. */
    static void click(View view) {
        idle();
        assertTrue(view.performClick());
        idle();
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A viewer entering a room waits for its "live" message, then plays the stream on the new surface. */
    static void play(LivingActivity a, String roomId) throws Exception {
        LiveHostServer.publish("/room/" + roomId + "/live", "{}");
        waitFor(() -> a.mSurfaceView != null);
        surfaceCreated(a);
        waitFor(() -> a.mPlayer != null);
    }

    /** Robolectric never creates surfaces: do what the system does when the live view's surface appears. */
    static void surfaceCreated(LivingActivity a) {
        SurfaceHolder holder = a.mSurfaceView.getHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(a.mSurfaceView).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(holder);
        }
    }

    static String lastComment(LivingActivity a) {
        RecyclerView.Adapter adapter = a.mListComment.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(a.mListComment, 0);
        adapter.onBindViewHolder(holder, adapter.getItemCount() - 1);
        return ((TextView) holder.itemView.findViewById(R.id.txt_comment_living)).getText().toString();
    }

    /** Taps an item of a DialogPlus sheet showing the adapter. */
    static void pick(LivingActivity a, Object adapter, int position) {
        idle();
        android.widget.AbsListView grid = (android.widget.AbsListView) find(a.getWindow().getDecorView(),
                v -> v instanceof android.widget.AbsListView && ((android.widget.AbsListView) v).getAdapter() == adapter);
        grid.performItemClick(null, position, position);
        idle();
    }

    static View find(View view, java.util.function.Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The controller's buttons: 0 mode icon, 1 previous, 2 switch, 3 next, 4 close. */
    static View control(LivingActivity a, int index) {
        return ((android.view.ViewGroup) a.mLivingControl.getChildAt(0)).getChildAt(index);
    }

    /** The address the player was given (the player stand-in keeps it private). */
    static String playing(LivingActivity a) throws Exception {
        java.lang.reflect.Field f = a.mPlayer.getClass().getDeclaredField("dataSource");
        f.setAccessible(true);
        return String.valueOf(f.get(a.mPlayer));
    }

    static android.support.v7.app.AlertDialog alert() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.support.v7.app.AlertDialog && d.isShowing() ? (android.support.v7.app.AlertDialog) d : null;
    }

    // ---------------------------------------------------------------- co-host

    @Test
    public void viewerAppliesIsInvitedAcceptsAndIsEnded() throws Exception {
        String[] owner = account("13800000001");
        String[] viewer = account("13800000002");
        signIn(viewer);
        Room room = otherRoom(owner);
        LivingActivity a = enter(false, room);
        List<String> broker = watch("/user/" + owner[0] + "/#");

        click(a.mBtnCameo);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_guest_apply_dialog));
        waitFor(() -> seen(broker, "/guest/apply"));

        http(owner, "live/room/" + owner[0] + "/guest/invite/" + viewer[0], "{}");
        waitFor(() -> alert() != null);
        click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> a.mLivingPresenter.isGuestMode() && a.mLivingStreamer != null && a.mLivingStreamer.isRunning());
        assertEquals(View.GONE, a.mBtnCameo.getVisibility());
        waitFor(() -> a.mLivingPresenter.getRoom().getGuestInfo() != null
                && viewer[0].equals(a.mLivingPresenter.getRoom().getGuestInfo().getCurrentGuest()));

        http(owner, "live/room/" + owner[0] + "/guest/timeout/" + viewer[0], "{}");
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
        http(viewer, "live/room/" + owner[0] + "/access/" + viewer[0], "{}");
        http(viewer, "live/room/" + owner[0] + "/guest/apply/" + viewer[0], "{}");

        RecyclerView.Adapter viewers = a.mListViewers.getAdapter();
        RecyclerView.ViewHolder[] card = new RecyclerView.ViewHolder[1];
        waitFor(() -> {
            if (viewers.getItemCount() == 0) return false;
            card[0] = viewers.onCreateViewHolder(a.mListViewers, 0);
            viewers.onBindViewHolder(card[0], 0);
            return ((de.hdodenhof.circleimageview.CircleImageView) card[0].itemView.findViewById(R.id.avatar_viewer))
                    .getBorderColor() == a.getResources().getColor(R.color.viewer_guest_ring);
        });
        click(card[0].itemView);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.invite_guest_user_info));
        waitFor(() -> seen(broker, "/guest/invite/" + viewer[0]));

        http(viewer, "live/room/" + owner[0] + "/guest/accept/" + viewer[0], "{}");
        waitFor(() -> a.mLivingStreamer == null && a.mSurfaceView != null);
        waitFor(() -> a.mLivingPresenter.getRoom().getGuestInfo() != null
                && a.mLivingPresenter.getRoom().getGuestInfo().getCurrentGuestList().size() == 1);
        assertTrue(lastComment(a).contains("用户0002"));

        http(viewer, "live/room/" + owner[0] + "/guest/timeout/" + viewer[0], "{}");
        waitFor(() -> a.mLivingStreamer != null && a.mLivingStreamer.isRunning() && a.mSurfaceView == null);
        assertTrue(seen(broker, "/guest/stop") && seen(broker, "/guest/end"));
    }

    @Test
    public void viewerWithoutCameraRefusesTheInvitation() throws Exception {
        String[] owner = account("13800000001");
        String[] viewer = account("13800000002");
        signIn(viewer);
        LivingActivity a = enter(false, otherRoom(owner));
        shadowOf(a.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        List<String> broker = watch("/room/" + owner[0] + "/#");

        http(owner, "live/room/" + owner[0] + "/guest/invite/" + viewer[0], "{}");
        waitFor(() -> alert() != null);
        click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> seen(broker, "/guest/start"));
        android.app.Fragment asking = a.getFragmentManager().findFragmentByTag("RxPermissions");
        // the system's answer to the stand-in's first request (code 1): camera refused
        asking.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        waitFor(() -> seen(broker, "/guest/end"));
        waitFor(() -> alert() != null);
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
        http(guest, "live/room/" + owner[0] + "/access/" + guest[0], "{}");
        http(owner, "live/room/" + owner[0] + "/guest/invite/" + guest[0], "{}");
        http(guest, "live/room/" + owner[0] + "/guest/accept/" + guest[0], "{}");
        LivingActivity a = enter(false, room);
        assertEquals(View.VISIBLE, a.mBtnResource.getVisibility());
        assertEquals(View.VISIBLE, a.mLivingControl.getVisibility());
        play(a, owner[0]);
        assertTrue(playing(a).endsWith(owner[0] + "/" + guest[0] + ".flv"));

        click(a.mBtnResource);
        pick(a, a.mLivingPresenter.getGuestAdapter(), 0);
        assertEquals("0", a.mLivingPresenter.getRoom().getGuestInfo().getCurrentGuest());
        surfaceCreated(a);
        waitFor(() -> a.mPlayer != null && playing(a).endsWith("/0.flv"));

        click(control(a, 3));
        assertEquals(guest[0], a.mLivingPresenter.getRoom().getGuestInfo().getCurrentGuest());
        click(control(a, 3));
        assertEquals("0", a.mLivingPresenter.getRoom().getGuestInfo().getCurrentGuest());
        click(control(a, 1));
        assertEquals(guest[0], a.mLivingPresenter.getRoom().getGuestInfo().getCurrentGuest());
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
            http(g, "live/room/" + owner[0] + "/access/" + g[0], "{}");
            ApiClient.getLiveApi().guestInvite(owner[0], g[0]).blockingFirst();
            http(g, "live/room/" + owner[0] + "/guest/accept/" + g[0], "{}");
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
        assertEquals(second[0], a.mLivingPresenter.getRoom().getGuestInfo().getCurrentGuest());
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
        click(alert().getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> seen(room, "/association/ready") && a.mLivingControl.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, control(a, 2).getVisibility());
        assertEquals(pc[0], LiveRoomState.getInstance().getUser().getUserId());

        click(control(a, 2));
        waitFor(() -> seen(room, "/association/switch {\"uid\":\"" + owner[0]));
        waitFor(() -> a.mLivingControl.getChildAt(1).getVisibility() == View.GONE);
        assertFalse(LiveRoomState.getInstance().isPaused());
        click(control(a, 3));
        waitFor(() -> seen(room, "/association/switch {\"uid\":\"" + pc[0]));
        waitFor(() -> a.mLivingControl.getChildAt(1).getVisibility() == View.GONE);

        room.clear();
        click(control(a, 4));
        waitFor(() -> seen(room, "/association/switch {\"uid\":\"" + owner[0]));
        assertEquals(View.VISIBLE, control(a, 0).getVisibility());
        assertEquals(View.GONE, control(a, 2).getVisibility());
        click(control(a, 0));
        assertEquals(View.VISIBLE, control(a, 2).getVisibility());

        LiveHostServer.applyAssociation(owner[0], other[0]);
        waitFor(() -> alert() != null);
        click(alert().getButton(DialogInterface.BUTTON_NEGATIVE));
        waitFor(() -> seen(users, "/user/" + other[0] + "/access/reject"));
    }
}
