package tv.evnono.fiesta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LiveHostServer;
import tv.evnono.fiesta.api.events.ActivityResumeEvent;
import tv.evnono.fiesta.api.events.FriendsChangedEvent;
import tv.evnono.fiesta.api.events.HeartbeatEvent;
import tv.evnono.fiesta.api.events.LoginEvent;
import tv.evnono.fiesta.api.events.LoginFailedEvent;
import tv.evnono.fiesta.api.events.LogoutEvent;
import tv.evnono.fiesta.api.events.OfflineEvent;
import tv.evnono.fiesta.api.events.OnlineRetryEvent;
import tv.evnono.fiesta.api.models.AnswerCardEvent;
import tv.evnono.fiesta.api.models.EnterRoomEvent;
import tv.evnono.fiesta.api.models.EventUtils;
import tv.evnono.fiesta.api.models.InviteEvent;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.MqttManager;
import tv.evnono.fiesta.data.login.LoginType;
import tv.evnono.fiesta.data.login.OnlineState;
import tv.evnono.fiesta.data.model.CodeToken;
import tv.evnono.fiesta.data.model.Phone;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.live.UserStatus;
import tv.evnono.fiesta.data.model.login.CodeLogin;
import tv.evnono.fiesta.data.model.message.CommentPlayload;
import tv.evnono.fiesta.data.model.user.req.FriendRequest;
import tv.evnono.fiesta.event.EventManager;
import tv.evnono.fiesta.event.RxEventBus;
import tv.evnono.fiesta.event.room.*;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.receiver.NotificationReceiver;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.rx.SchedulerProvider;
import tv.evnono.fiesta.ui.activity.LivingActivity;
import tv.evnono.fiesta.ui.activity.LoginActivity;

/** XQApp's services, the online chain, MQTT and the REST client's error handling. */
public class CoreServicesTest extends AppTestBase {

    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<Object> notices = new CopyOnWriteArrayList<>();

    @Before
    public void listen() throws Exception {
        EventBus.getInstance().getObservable().subscribe(events::add);
        RxEventBus.getInstance().getObservable().subscribe(notices::add);
    }

    /** Signs in by code as LoginViewModel does (CODE_MODE), without the screen. */
    private String signIn(String phone) {
        AccountManager account = AccountManager.getInstance();
        CodeToken token = ApiClient.getLoginApi().loginWithCode(new Phone(phone)).blockingFirst();
        account.setLoginType(LoginType.PHONE);
        String uid = ApiClient.getLoginApi().loginWithCode(token.token, new CodeLogin(LiveHostServer.lastCode(phone)))
                .blockingFirst().uid;
        account.setUid(uid);
        account.setUser(ApiClient.getUserApi().getUser(uid).blockingFirst());
        return uid;
    }

    /** The resume that LoginViewModel posts after a login, up to the LoginEvent. */
    private void goOnline() throws Exception {
        EventBus.getInstance().post(new ActivityResumeEvent(null));
        waitFor(() -> count(LoginEvent.class) == 1);
    }

    private int count(Class<?> type) {
        int n = 0;
        for (Object e : events) n += type.isInstance(e) ? 1 : 0;
        return n;
    }

    private <T> T notice(Class<T> type) {
        for (Object n : notices) if (type.isInstance(n)) return type.cast(n);
        return null;
    }

    /** Publishes through the broker until the app has it (its subscription may still be on the way). */
    private void publishUntil(String topic, String payload, Callable<Boolean> arrived) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!arrived.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("nothing arrived on " + topic);
            LiveHostServer.publish(topic, payload);
            for (int i = 0; i < 25 && !arrived.call(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }

    /** The class of the next activity started from outside an activity. */
    private String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String invite(String roomId, String nickname) {
        String user = "{\"uid\":\"" + roomId + "\",\"nickname\":\"" + nickname + "\"}";
        return "{\"event\":\"invite\",\"roomid\":\"" + roomId + "\",\"suid\":\"" + roomId + "\",\"room\":{\"roomid\":\""
                + roomId + "\",\"bucket\":\"1\",\"title\":\"夜场\",\"info\":" + user + "},\"user\":" + user + "}";
    }

    // ------------------------------------------------------------------ one test a job

    @Test
    public void startUpInstallsTheRxErrorHandler() {
        assertSame(SchedulerProvider.getInstance(), RxJavaPlugins.getErrorHandler());
        Observable.error(new IllegalStateException("no callback")).subscribe(); // reaches the handler, not the thread
    }

    @Test
    public void resumeGoesOnlineStartsTheHeartbeatAndPostsLogin() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> clock);
        try {
            signIn("13800000001");
            goOnline();
            assertEquals(OnlineState.ONLINE, LiveRoomState.getInstance().getConnectionState());
            UserStatus status = LiveRoomState.getInstance().getUserStatus();
            assertNotNull(status.getSessionKey());
            assertNotNull(EventManager.getInstance().getSubscription());

            status.mExpirationTime = 0;
            clock.advanceTimeBy(5, TimeUnit.MINUTES);
            waitFor(() -> status.getExpirationTime() > 0);
        } finally {
            RxJavaPlugins.setNewThreadSchedulerHandler(null);
        }
    }

    @Test
    public void loginEventLoadsUserAccountsFriendsAndSubscribesTheUserTopics() throws Exception {
        String friend = signIn("13800000002");
        String uid = signIn("13800000003");
        LiveHostServer.credit(uid, 30);
        ApiClient.getUserApi().addFriend(uid, new FriendRequest(friend, "hi")).blockingAwait();
        AccountManager.getInstance().setUser(null);

        goOnline();
        AccountManager account = AccountManager.getInstance();
        waitFor(() -> account.getUser() != null && account.getFriends().size() == 1
                && account.getPrimaryAccount().getBalance() == 30);
        assertEquals(friend, account.getFriends().get(0).getUid());

        // the server's friend change on /user/{uid}/friend reloads the friends
        ApiClient.getUserApi().deleteFriend(uid, friend).blockingAwait();
        publishUntil("/user/" + uid + "/friend", "{}", () -> account.getFriends().isEmpty());
    }

    @Test
    public void userTopicsReachTheAppAndAnInviteInFrontGivesADialog() throws Exception {
        String host = signIn("13800000014");
        RequestBody title = RequestBody.create(MediaType.parse("text/plain"), "夜场");
        ApiClient.getLiveApi().createRoom(host, null, Collections.singletonMap("title", title)).blockingFirst();
        String uid = signIn("13800000004");
        goOnline();
        UserStatus status = LiveRoomState.getInstance().getUserStatus();
        status.mExpirationTime = 0;
        publishUntil("/user/" + uid + "/heartbeat", "{}", () -> status.getExpirationTime() > 0);

        String user = "{\"uid\":\"77\",\"nickname\":\"嘉宾\"}";
        publishUntil("/user/" + uid + "/guest", "{\"user\":" + user + "}", () -> notice(JoinNotice.class) != null);
        assertEquals("77", notice(JoinNotice.class).getUser().getUserId());
        publishUntil("/user/" + uid + "/association/apply", user, () -> notice(AssociationApplyNotice.class) != null);

        Robolectric.buildActivity(MainActivity.class).setup();
        publishUntil("/user/" + uid + "/android/message/push/xq", invite(host, "主播甲"),
                () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("主播甲 邀请你"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // enters the room as a viewer
        waitFor(() -> LiveRoomState.getInstance().getRoom() != null);
        assertEquals(host, LiveRoomState.getInstance().getRoom().getRoomId());
        assertEquals(LivingActivity.class.getName(), started());
    }

    @Test
    public void roomTopicsReachTheRoomBusAndACommentGoesOutThroughTheServer() throws Exception {
        String uid = signIn("13800000005");
        goOnline();
        RequestBody title = RequestBody.create(MediaType.parse("text/plain"), "开播");
        Room room = ApiClient.getLiveApi().createRoom(uid, null, Collections.singletonMap("title", title)).blockingFirst();
        EventBus.getInstance().post(new EnterRoomEvent(true, app, room, false, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(room, LiveRoomState.getInstance().getRoom());

        // as LivingViewModel.sendComment publishes a plain comment; the server passes it on to the bucket
        byte[] comment = new Gson().toJson(CommentPlayload.getPlayload("你好")).getBytes(StandardCharsets.UTF_8);
        long end = System.currentTimeMillis() + 15000;
        while (notice(FlaggedNotice.class) == null && System.currentTimeMillis() < end) {
            MqttManager.getInstance().publish(LiveRoomState.getInstance().getCommentPath(), comment);
            for (int i = 0; i < 25 && notice(FlaggedNotice.class) == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        FlaggedNotice notice = notice(FlaggedNotice.class);
        assertEquals("你好", notice.getText());
        assertEquals(uid, notice.getUser().getUserId());
        assertFalse(notice.isEnabled());

        ApiClient.getLiveApi().startLive(uid).blockingFirst(); // the server tells the room it is live
        waitFor(() -> notice(EmptyPayload.class) != null);
    }

    @Test
    public void offlineStopsTheHeartbeatAndLogoutClearsTheAccountAndOpensTheLogin() throws Exception {
        signIn("13800000006");
        goOnline();
        Disposable heartbeat = EventManager.getInstance().getSubscription();
        EventBus.getInstance().post(new OfflineEvent());
        waitFor(() -> LiveRoomState.getInstance().getUserStatus() == null);
        assertTrue(heartbeat.isDisposed());
        assertNull(EventManager.getInstance().getSubscription());

        waitFor(() -> MqttManager.getInstance().isConnected());
        EventBus.getInstance().post(new LogoutEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MqttManager.getInstance().isConnected());
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertNull(AccountManager.getInstance().getAuthorization());
        assertNull(app.getSharedPreferences("account", Context.MODE_PRIVATE).getString("uid", null));
        assertEquals(LoginActivity.class.getName(), started());
    }

    @Test
    public void networkBackReconnectsTheBrokerAndResubscribes() throws Exception {
        String uid = signIn("13800000007");
        assertFalse(MqttManager.getInstance().isConnected());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MqttManager.getInstance().isConnected());
        publishUntil("/user/" + uid + "/friend", "{}", () -> count(FriendsChangedEvent.class) > 0);
    }

    @Test
    public void aTappedInviteNotificationOpensTheAppWithTheInvite() throws Exception {
        String uid = signIn("13800000008");
        goOnline();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        publishUntil("/user/" + uid + "/android/message/push/xq", invite("901", "主播乙"),
                () -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("901", ((InviteEvent) started.getSerializableExtra("key_push_event")).getRoom().getRoomId());

        // the app in the background with a room open: the tap brings the room back
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        LiveRoomState.getInstance().setRoom(((InviteEvent) started.getSerializableExtra("key_push_event")).getRoom());
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LivingActivity.class.getName(), started());
    }

    @Test
    public void anErrorBodyMakesTheClientGoOnlineAgainAndTheAuthorizationIsStored() throws Exception {
        String uid = signIn("13800000009");
        assertNotNull(AccountManager.getInstance().getAuthorization());
        goOnline();
        UserStatus status = LiveRoomState.getInstance().getUserStatus();
        String sessionKey = status.getSessionKey();

        ApiClient.getLiveApi().offline(uid).blockingAwait();
        EventBus.getInstance().post(new HeartbeatEvent()); // refused: {errCode 1070001, "用户不在线"}
        waitFor(() -> count(OnlineRetryEvent.class) == 1 && !sessionKey.equals(status.getSessionKey()));
        assertEquals(OnlineState.ONLINE, LiveRoomState.getInstance().getConnectionState());
        assertEquals("1070001:用户不在线", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(LoginEvent.class));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void theErrorCodesTheClientReactsTo() throws Exception {
        final String[] answer = new String[3]; // status, body, Authorization header
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            if (answer[2] != null) ex.getResponseHeaders().set("Authorization", answer[2]);
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        Field field = ApiClient.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(null);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Object[][] cases = {
                    {"400", 1010006, LogoutEvent.class}, {"400", 1090003, LogoutEvent.class},
                    {"400", 1070001, OnlineRetryEvent.class}, {"200", 1090004, OnlineRetryEvent.class},
                    {"400", 1060005, null}, {"400", 1000000, null}};
            for (Object[] c : cases) {
                events.clear();
                answer[0] = (String) c[0];
                answer[1] = "{\"errCode\":" + c[1] + ",\"errDesc\":\"说明\",\"showInClient\":false}";
                client.newCall(new Request.Builder().url(url).build()).execute().close();
                waitFor(() -> (c[1] + ":说明").equals(ShadowToast.getTextOfLatestToast()));
                assertEquals(String.valueOf(c[1]), c[2] == null ? 0 : 1, c[2] == null ? 0 : count((Class<?>) c[2]));
                assertEquals(0, count(c[2] == LogoutEvent.class ? OnlineRetryEvent.class : LogoutEvent.class));
            }

            events.clear();
            answer[0] = "401";
            answer[1] = "unauthorized";
            answer[2] = "token-2";
            client.newCall(new Request.Builder().url(url).build()).execute().close();
            assertEquals(1, count(OnlineRetryEvent.class));
            assertEquals(0, count(LogoutEvent.class));
            assertEquals("token-2", AccountManager.getInstance().getAuthorization());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void topicParsingInOnMessageArrived() throws Exception {
        Room room = new Room();
        room.mRoomId = "7";
        room.mBucket = "3";
        LiveRoomState.getInstance().setRoom(room);
        String user = "{\"user\":{\"uid\":\"42\",\"nickname\":\"n\"}";

        // room and bucket topics of the current room, by label
        assertEquals(RoomEvent.RoomEventType.EVENT_ENTER_ROOM, ((RoomEvent) arrive("/room/7/access", user + "}")).getEventType());
        assertTrue(arrive("/room/7/break", "{}") instanceof EmptyToken);
        assertTrue(arrive("/room/7/recover", "{}") instanceof EmptyAck);
        assertTrue(arrive("/room/7/end", "{}") instanceof FlagWrapper);
        FlaggedNotice comment = (FlaggedNotice) arrive("/bucket/7:3/comment/42", user + ",\"comment\":\"c\"}");
        assertEquals("c", comment.getText());
        assertFalse(comment.isEnabled());
        assertTrue(((FlaggedNotice) arrive("/bucket/7:3/props/comment/42", user + ",\"comment\":\"c\"}")).isEnabled());
        assertEquals(1, ((PresentNotice) arrive("/room/7/props/redpackge", user + "}")).getType());
        assertEquals(RoomEvent.RoomEventType.EVENT_LEAVE_ROOM, ((RoomEvent) arrive("/room/7/leave", user + "}")).getEventType());
        assertEquals("42", ((KickNotice) arrive("/room/7/kickoff/42", user + "}")).getUser().getUserId());
        assertEquals("hi", ((TextUserNotice) arrive("/room/7/guest/invite/hi", user + "}")).getText());
        assertEquals("42", ((BanNotice) arrive("/room/7/guest/start", user + "}")).getUserId());
        assertEquals("42", ((TitleNotice) arrive("/room/7/guest/success", user + "}")).getUserId());
        assertTrue(arrive("/room/7/guest/stop", user + "}") instanceof MuteNotice);
        assertTrue(arrive("/room/7/guest/end", user + "}") instanceof LeaveNotice);
        assertTrue(arrive("/room/7/live", "{}") instanceof EmptyPayload);
        assertTrue(arrive("/room/7/voiceswitch/true", "{}") instanceof FlagBase);
        assertEquals("p", ((TextHolder) arrive("/room/7/pic/point", "{\"name\":\"p\"}")).getText());
        assertTrue(arrive("/room/7/pic/upload", "{}") instanceof EmptyMarker);
        assertTrue(arrive("/room/7/association/switch", "{\"uid\":\"42\"}") instanceof AssociationSwitchNotice);
        assertTrue(arrive("/room/7/answercard", "{\"cardId\":\"c\",\"instanceId\":\"i\",\"roomid\":\"7\"}") instanceof AnswerCardEvent);
        assertTrue(arrive("/room/7/answercard/close", "{}") instanceof EventUtils);
        assertTrue(arrive("/room/7/goods/close", "{}") instanceof EmptySignal);
        assertTrue(arrive("/room/7/goods", "{\"name\":\"g\"}") instanceof ProductHolder);
        // another room, a malformed bucket, a message without its user, another root: dropped
        assertNull(arrive("/room/8/break", "{}"));
        assertNull(arrive("/bucket/7/break", "{}"));
        assertNull(arrive("/room/7/comment/42", "{\"comment\":\"c\"}"));
        assertNull(arrive("/other/7/break", "{}"));

        // user topics
        assertEquals(RoomEvent.RoomEventType.EVENT_INVITE_PRIVATE_ROOM,
                ((RoomEvent) arrive("/user/1/access/invite/private", "{\"uid\":\"42\"}")).getEventType());
        assertEquals(RoomEvent.RoomEventType.EVENT_INVITE_ROOM,
                ((RoomEvent) arrive("/user/1/access/invite", "{\"uid\":\"42\"}")).getEventType());
        assertEquals(RoomEvent.RoomEventType.EVENT_REJECT_ROOM,
                ((RoomEvent) arrive("/user/1/access/reject", "{\"uid\":\"42\"}")).getEventType());
        events.clear();
        arrive("/user/1/friend", "{}");
        arrive("/user/1/heartbeat", "{}");
        arrive("/user/1/android/message/push/other", invite("9", "x"));
        assertEquals(0, count(InviteEvent.class));
        arrive("/user/1/android/message/push/xq", invite("9", "x"));
        assertEquals(1, count(FriendsChangedEvent.class));
        assertEquals(1, count(HeartbeatEvent.class));
        assertEquals(1, count(InviteEvent.class));
    }

    private Object arrive(String topic, String payload) throws Exception {
        notices.clear();
        MqttManager.getInstance().onMessageArrived(topic, new MqttMessage(payload.getBytes(StandardCharsets.UTF_8)));
        return notices.isEmpty() ? null : notices.get(notices.size() - 1);
    }

    @Test
    public void theOnlineStateMachine() throws Exception {
        String other = signIn("13800000010");
        String uid = signIn("13800000011");

        // two resumes at once: one request, one heartbeat, one LoginEvent; a later retry goes online again
        // without a second LoginEvent
        EventBus.getInstance().post(new ActivityResumeEvent(null));
        assertEquals(OnlineState.ONLINE_REQUESTING, LiveRoomState.getInstance().getConnectionState());
        EventBus.getInstance().post(new ActivityResumeEvent(null));
        waitFor(() -> LiveRoomState.getInstance().getConnectionState() == OnlineState.ONLINE);
        Disposable heartbeat = EventManager.getInstance().getSubscription();
        EventBus.getInstance().post(new ActivityResumeEvent(null));
        waitFor(() -> LiveRoomState.getInstance().getConnectionState() == OnlineState.ONLINE);
        EventBus.getInstance().post(new OnlineRetryEvent());
        waitFor(() -> LiveRoomState.getInstance().getConnectionState() == OnlineState.ONLINE);
        assertEquals(1, count(LoginEvent.class));
        assertSame(heartbeat, EventManager.getInstance().getSubscription());

        // refused (another's uid: 403): a resume fails the login, a retry logs out; both end OFFLINE
        AccountManager.getInstance().setUid(other);
        EventBus.getInstance().post(new ActivityResumeEvent(null));
        waitFor(() -> count(LoginFailedEvent.class) == 1);
        assertEquals(OnlineState.OFFLINE, LiveRoomState.getInstance().getConnectionState());
        assertEquals(0, count(LogoutEvent.class));
        EventBus.getInstance().post(new OnlineRetryEvent());
        waitFor(() -> count(LogoutEvent.class) == 1);
        assertEquals(OnlineState.OFFLINE, LiveRoomState.getInstance().getConnectionState());
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertEquals(1, count(LoginFailedEvent.class));
    }
}
