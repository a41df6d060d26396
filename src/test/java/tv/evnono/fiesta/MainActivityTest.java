/*
 * Robolectric tests of the app's start, the plugin's actions and the SDK's entry points, run
 * against the stub live-host server. Activities built through start or launch are kept in
 * controllers so they are torn down after each test, and an EventBus subscription copies every
 * post into bus for later filtering by seen. Users and rooms are created through the app's own API
 * clients. The flows advance by waiting on MainActivity flags, started intents, dialogs, toasts
 * and log lines. call stands in for Cordova's dispatch and turns the PluginResult into a short
 * string that the tests compare.
 */
package tv.evnono.fiesta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import stubs.server.LiveHostServer;
import tv.evnono.fiesta.api.events.LoginEvent;
import tv.evnono.fiesta.api.events.LoginFailedEvent;
import tv.evnono.fiesta.api.models.InviteEvent;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.PropsCache;
import tv.evnono.fiesta.data.login.OnlineState;
import tv.evnono.fiesta.data.model.CodeToken;
import tv.evnono.fiesta.data.model.Phone;
import tv.evnono.fiesta.data.model.live.InviteFriendsRequest;
import tv.evnono.fiesta.data.model.live.InviteToRoom;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.login.PwdWithCode;
import tv.evnono.fiesta.data.model.user.req.FriendRequest;
import tv.evnono.fiesta.event.EventManager;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.sdk.XQLiveSDK;
import tv.evnono.fiesta.social.data.event.SocialPayCompletedEvent;
import tv.evnono.fiesta.social.data.event.SocialShareCompletedEvent;
import tv.evnono.fiesta.ui.activity.LivingActivity;
import tv.evnono.fiesta.ui.activity.LoginActivity;
import tv.evnono.fiesta.ui.activity.PrepareActivity;

/** The start (MainActivity from the launch intent), PluginBridge's rules, XQLivePlugin's actions and XQLiveSDK. */
public class MainActivityTest extends AppTestBase {
    /**
     * PHONE is the user under test and HOST_PHONE opens rooms for others; every account uses
     * PASSWORD, which register sets and both login paths type in.
     */
    static final String PHONE = "13800000001", HOST_PHONE = "13900000002", PASSWORD = "secret1";

    /**
     * destroyActivities tears down every controller collected here; logInOnLoginScreen builds its
     * own controller outside this list and destroys it itself.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Copy-on-write, because posts can be added from other threads while seen iterates the list.
     */
    private final List<Object> bus = new CopyOnWriteArrayList<>();

    @Before
    public void newProcess() throws Exception {
        ShadowLog.clear();
        // Every post from here on is kept in bus; sessionFromEarlierRun subscribes again after
        // startApp.
        EventBus.getInstance().getObservable().subscribe(bus::add);
    }

    @After
    public void destroyActivities() {
        // The lifecycle order is pause, then stop, then destroy.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
    }

    // ------------------------------------------------------------------ helpers

    Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() leaves the activity resumed, the state a user sees after launch.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    MainActivity launch(Serializable pushEvent) {
        Intent intent = launchIntent();
        // The push event goes in under "key_push_event", the extra MainActivity reads for a tapped
        // notification.
        if (pushEvent != null) intent.putExtra("key_push_event", pushEvent);
        return start(MainActivity.class, intent);
    }

    /** Answers the pending permission request with a grant, as the system's dialog does. */
    void answerPermission(Activity activity) {
        // This consumes the next started intent, so it must be the permission request; call this
        // before anything else is started.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // Only READ_PHONE_STATE is granted; the result 0 is PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_PHONE_STATE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
    }

    Intent next(Activity from, Class<?> type) throws Exception {
        // The peek waits without consuming; the get that follows consumes, so the next call sees
        // the intent after this one.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A user registered through the app's LoginAPI (the app then holds its session); returns the uid. */
    static String register(String phone) {
        // Registration takes two steps: the phone number yields a token, then the code the server
        // last issued for that phone plus PASSWORD completes it and returns the uid.
        CodeToken token = ApiClient.getLoginApi().register(new Phone(phone)).blockingFirst();
        return ApiClient.getLoginApi().register(token.token,
                new PwdWithCode(LiveHostServer.lastCode(phone), PASSWORD)).blockingFirst().uid;
    }

    /** Another user who has opened a room with PrepareActivity's fields (name, value, ...); returns the room id. */
    String openRoom(String phone, String... fields) {
        String uid = register(phone);
        // The authorization is stored under the uid before the next register replaces the session
        // the app holds.
        sessions.put(uid, AccountManager.getInstance().getAuthorization());
        Map<String, RequestBody> params = new HashMap<>();
        params.put("title", RequestBody.create(MediaType.parse("text/plain"), "Host live"));
        // Extra fields come in name/value pairs, so ("type","2","permission","1") adds type=2 and
        // permission=1; an odd count throws ArrayIndexOutOfBoundsException. The tests compare the
        // returned uid with room ids.
        for (int i = 0; i < fields.length; i += 2) params.put(fields[i], RequestBody.create(MediaType.parse("text/plain"), fields[i + 1]));
        ApiClient.getLiveApi().createRoom(uid, null, params).blockingFirst();
        return uid;
    }

    static String live(String master) {
        // For example, live("7") gives "[{projectId:1,master:{uid:'7'}}]"; org.json accepts the
        // unquoted keys and single quotes.
        return "[{projectId:1,master:{uid:'" + master + "'}}]";
    }

    static void sdkLogin(String phone, List<Object> results) throws Exception {
        XQLiveSDK.login(phone, PASSWORD, results::add);
        // The wait holds until the SDK's callback has delivered at least one result.
        waitFor(() -> !results.isEmpty());
    }

    /** Logs in through the SDK, then starts a new process that finds the stored session. */
    String sessionFromEarlierRun() throws Exception {
        String uid = register(PHONE);
        sdkLogin(PHONE, new ArrayList<>());
        // The restart waits until the login has set up EventManager's subscription.
        waitFor(() -> EventManager.getInstance().getSubscription() != null);
        startApp();
        EventBus.getInstance().getObservable().subscribe(bus::add);
        return uid;
    }

    /** The start without a session, then a phone login on the login screen that opens. */
    MainActivity loggedIn() throws Exception {
        // Registering first gives the password login a known account.
        register(PHONE);
        MainActivity main = launch(null);
        // The permission request is answered only once updateHandled is true.
        waitFor(() -> main.updateHandled);
        answerPermission(main);
        logInOnLoginScreen(main);
        return main;
    }

    void logInOnLoginScreen(MainActivity main) throws Exception {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, next(main, LoginActivity.class)).setup();
        LoginActivity login = c.get();
        // Password mode must be chosen before the phone and password fields are filled.
        login.findViewById(R.id.login_mode_password).performClick();
        ((EditText) login.findViewById(R.id.login_phone)).setText(PHONE);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_submit).performClick();
        // Done once the page in MainActivity has loaded and the login screen is finishing.
        waitFor(() -> main.pageLoaded && login.isFinishing());
        c.pause().stop().destroy();
    }

    static List<String> webLogs(String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CordovaWebView")) {
            // Only CordovaWebView messages with the given prefix count, such as "load: " or "js:
            // ".
            if (item.msg.startsWith(prefix)) found.add(item.msg);
        }
        return found;
    }

    /** The broker has taken the app's subscription (MqttManager logs it). */
    static boolean subscribed(String topic) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The null check skips log items that have no message.
            if (item.msg != null && item.msg.startsWith("success to subscribe") && item.msg.contains(topic)) return true;
        }
        return false;
    }

    <T> List<T> seen(Class<T> type) {
        List<T> found = new ArrayList<>();
        // isInstance also counts subclasses, and the order of posting is kept.
        for (Object o : bus) if (type.isInstance(o)) found.add(type.cast(o));
        return found;
    }

    /** Does Cordova's part: runs the action with JSON arguments; the answer as "ok|error message" or "none". */
    static String call(String action, String args) throws Exception {
        CallbackContext callback = new CallbackContext("XQLivePlugin1", null);
        boolean known = new XQLivePlugin().execute(action, new JSONArray(args), callback);
        // Work the action posts to the main thread runs before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        PluginResult r = callback.getResult();
        // For example, false with no result gives "invalid none"; OK with a null message gives "ok
        // null"; an error string message gives error "no activity" with the quotes.
        return (known ? "" : "invalid ") + (r == null ? "none"
                : (r.getStatus() == PluginResult.Status.OK.ordinal() ? "ok " : "error ") + r.getMessage());
    }

    // ------------------------------------------------------------------ the start

    @Test
    public void startWithoutSessionOpensTheLoginScreen() throws Exception {
        MainActivity main = launch(null);
        waitFor(() -> main.updateHandled);
        // statusKnown stays false when there is no stored session.
        assertFalse(main.statusKnown);
        answerPermission(main);
        LoginActivity login = start(LoginActivity.class, next(main, LoginActivity.class));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_mode_password).getVisibility());
        // Exactly one page load, even though no one is logged in.
        assertEquals(1, webLogs("load: ").size());
    }

    @Test
    public void startWithSessionLoadsThePageOnceSendsTheUserDataAndHandsOnThePushEvent() throws Exception {
        String uid = sessionFromEarlierRun();
        InviteToRoom invite = new Gson().fromJson("{room:{roomid:'77'},user:{nickname:'Bob'}}", InviteToRoom.class);
        MainActivity main = launch(new InviteEvent(invite));
        waitFor(() -> main.updateHandled);
        answerPermission(main);
        waitFor(() -> main.pageLoaded && ShadowDialog.getLatestDialog() != null);
        assertEquals(Arrays.asList("load: file:///android_asset/www/index.html", "load: file:///android_asset/www/index.html"),
                webLogs("load: "));
        List<String> js = webLogs("js: ");
        // The first script call sets "xq.a" to the authorization; the second sets "xq.uid" to a
        // JSON string that starts with the uid.
        assertTrue(js.get(0), js.get(0).contains("\"xq.a\"") && js.get(0).contains(AccountManager.getInstance().getAuthorization()));
        assertTrue(js.get(1), js.get(1).contains("\"xq.uid\", \"\\\"" + uid) && js.get(1).contains("用户0001"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Bob"));
        // The invite appears as a dialog, not as a started activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** With the app in the background, a tapped invite comes to the front with it (new intent, then resume). */
    @Test
    public void aTappedInviteInTheBackgroundShowsTheInviteDialogOnceAndItsOkEntersTheRoom() throws Exception {
        String host = openRoom(HOST_PHONE);
        MainActivity main = loggedIn();
        String me = AccountManager.getInstance().getUserId();
        waitFor(() -> subscribed("/user/" + me + "/#"));
        // The first controller is the MainActivity from loggedIn, because the login screen's
        // controller is not in the list.
        ActivityController<?> home = controllers.get(0);
        // Pausing and stopping puts the app in the background, so the invite arrives as a
        // notification.
        home.pause().stop();
        as(host, () -> ApiClient.getLiveApi().invite(host, host, new InviteFriendsRequest(Collections.singletonList(me))).blockingGet());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        // Clearing the queue means the peek below sees only the intent sent by the notification's
        // contentIntent.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // newIntent, then restart and resume, stands in for the tap bringing the task to the
        // front.
        home.newIntent(shadowOf(app).getNextStartedActivity()).restart().resume();
        waitFor(() -> alert() != null);
        assertTrue(message(alert()).contains("邀请你进入直播间"));
        // One dialog and one notification: the push and the resume together must not show the
        // invite twice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(host, ((Room) shadowOf(app).getNextStartedActivity().getSerializableExtra("info_room")).getRoomId());
        // A later pause and resume must not show the dialog again.
        home.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** Events wait until online (the latest one, once); a login result before or after the update check loads the page once. */
    @Test
    public void bridgeHoldsTheLatestEventUntilOnlineAndLoadsThePageOnceInEitherOrder() throws Exception {
        register(PHONE);
        // Granted before create, so MainActivity does not request the permission; the controller
        // stops at create, so the update check has not run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE); // granted in an earlier run
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launchIntent()).create();
        controllers.add(c);
        MainActivity main = c.get();
        assertTrue(main.permissionGranted && !main.updateHandled);
        XQApp.sendEvent("first");
        XQApp.sendEvent("second");
        sdkLogin(PHONE, new ArrayList<>());
        waitFor(() -> main.pageLoaded);
        // Two events sent while offline: only the latest, "second", is delivered, and only once.
        assertEquals(Collections.singletonList("second"), seen(String.class));

        // Starting and resuming lets the update check finish, the second of the two orders.
        c.start().resume();
        waitFor(() -> main.updateHandled && LiveRoomState.getInstance().getConnectionState() == OnlineState.ONLINE);
        EventBus.getInstance().post(new LoginEvent());
        shadowOf(Looper.getMainLooper()).idle();
        // The extra LoginEvent after both steps loads no page: two loads and four script calls in
        // all.
        assertEquals(2, webLogs("load: ").size());
        assertEquals(4, webLogs("js: ").size());
        XQApp.sendEvent("third");
        // Now that the app is online, "third" is delivered at once.
        assertEquals(Arrays.asList("second", "third"), seen(String.class));

        EventBus.getInstance().post(new LoginFailedEvent());
        // A failed login opens the login screen.
        next(main, LoginActivity.class);
    }

    // ------------------------------------------------------------------ XQLivePlugin

    @Test
    public void pluginLogoutClearsTheSessionAndLoginOpensTheLoginScreen() throws Exception {
        MainActivity main = loggedIn();
        // Logout clears the user and resets pageLoaded, so the next login loads the page again.
        assertEquals("ok null", call("logout", "[]"));
        assertNull(AccountManager.getInstance().getUserId());
        assertFalse(main.pageLoaded);
        logInOnLoginScreen(main);
        // The page has been loaded three times over the whole test.
        assertEquals(3, webLogs("load: ").size());

        // The plugin's login action opens the login screen without signing anyone in.
        assertEquals("ok null", call("login", "[]"));
        next(main, LoginActivity.class);
        assertNull(AccountManager.getInstance().getUserId());
    }

    @Test
    public void pluginLiveEntersAnotherRoomAsViewerAndOpensPrepareForTheOwnRoom() throws Exception {
        String host = openRoom(HOST_PHONE);
        MainActivity main = loggedIn();
        String json = "{projectId:1,master:{uid:'" + host + "'}}";
        assertEquals("ok null", call("live", "[" + json + "]"));
        Intent living = next(main, LivingActivity.class);
        // type_room 1 means a viewer entry into another user's room.
        assertEquals(1, living.getIntExtra("type_room", 0));
        assertEquals(host, ((Room) living.getSerializableExtra("info_room")).getRoomId());
        // LiveRoomState keeps the JSON the page passed in.
        assertEquals(host, LiveRoomState.getInstance().getJson().getJSONObject("master").getString("uid"));

        String me = AccountManager.getInstance().getUserId();
        // The user's own uid as master leads to PrepareActivity as broadcaster instead of
        // LivingActivity.
        assertEquals("ok null", call("live", "[{projectId:1,master:{uid:'" + me + "'}}]"));
        Intent prepare = next(main, PrepareActivity.class);
        assertEquals("Broadcaster", prepare.getStringExtra("BroadcastType"));
        assertEquals(View.VISIBLE, start(PrepareActivity.class, prepare).findViewById(R.id.edit_title_prepare).getVisibility());
    }

    /** Private rooms (PrepareActivity's type 2): friends only lets in the owner's friends, invited only the invited. */
    @Test
    public void pluginLiveIntoAPrivateRoomNeedsFriendshipOrAnInvite() throws Exception {
        // Both rooms are type 2; permission 1 is used for friends only and 2 for invited only.
        String friendsOnly = openRoom(HOST_PHONE, "type", "2", "permission", "1");
        String invitedOnly = openRoom("13900000003", "type", "2", "permission", "2");
        MainActivity main = loggedIn();
        String me = AccountManager.getInstance().getUserId();
        // Cleared so that the null check below covers only the two refused entries.
        shadowOf(main).clearNextStartedActivities();
        assertEquals("ok null", call("live", live(friendsOnly)));
        // A refused entry shows a toast whose text starts with the server's error code and starts
        // no activity.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("1070009:"));
        assertEquals("ok null", call("live", live(invitedOnly)));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("1070010:"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // as runs the request with the room owner's stored session.
        as(friendsOnly, () -> ApiClient.getUserApi().addFriend(friendsOnly, new FriendRequest(me, "f")).blockingGet());
        as(invitedOnly, () -> ApiClient.getLiveApi().invite(invitedOnly, invitedOnly,
                new InviteFriendsRequest(Collections.singletonList(me))).blockingGet());
        assertEquals("ok null", call("live", live(friendsOnly)));
        assertEquals(friendsOnly, ((Room) next(main, LivingActivity.class).getSerializableExtra("info_room")).getRoomId());
        assertEquals("ok null", call("live", live(invitedOnly)));
        assertEquals(invitedOnly, ((Room) next(main, LivingActivity.class).getSerializableExtra("info_room")).getRoomId());
    }

    /** A ticket room entered from the page (its master only) and from an invite (the whole room): pay, then enter. */
    @Test
    public void ticketRoomFromThePageOrAnInviteAsksForTheTicketAndOpensOnceBought() throws Exception {
        String invited = openRoom("13900000003", "ticketPrice", "30");
        String page = openRoom(HOST_PHONE, "ticketPrice", "30");
        MainActivity main = loggedIn();
        String me = AccountManager.getInstance().getUserId();
        // Balance trace: credit 100, buy the invite room's ticket at 30 to reach 70, then buy the
        // page room's ticket at 30 to reach 40.
        LiveHostServer.credit(me, 100);
        waitFor(() -> subscribed("/user/" + me + "/#"));
        shadowOf(app).clearNextStartedActivities();

        as(invited, () -> ApiClient.getLiveApi().invite(invited, invited,
                new InviteFriendsRequest(Collections.singletonList(me))).blockingGet());
        waitFor(() -> alert() != null && message(alert()).contains("邀请你进入直播间"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first dialog is the invite; accepting it brings a second dialog asking to pay 30.
        waitFor(() -> alert() != null && message(alert()).contains("付费30个"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(invited, ((Room) shadowOf(app).getNextStartedActivity().getSerializableExtra("info_room")).getRoomId());
        assertEquals(70, LiveHostServer.balance(me));

        assertEquals("ok null", call("live", live(page)));
        waitFor(() -> alert() != null && message(alert()).contains("付费"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Entered from the page, the room opens in LivingActivity once the payment is confirmed.
        assertEquals(page, ((Room) next(main, LivingActivity.class).getSerializableExtra("info_room")).getRoomId());
        assertEquals(40, LiveHostServer.balance(me));
    }

    @Test
    public void pluginStreamAndGuestOpenPrepare() throws Exception {
        MainActivity main = launch(null);
        // Cleared so that the next started intent is the one the stream action starts.
        shadowOf(main).clearNextStartedActivities();
        assertEquals("ok null", call("stream", "[{projectId:1,master:{uid:'42'}}]"));
        Intent stream = next(main, PrepareActivity.class);
        assertEquals("42", stream.getStringExtra("RoomId"));
        assertEquals("Broadcaster", stream.getStringExtra("BroadcastType"));

        // The second argument lists the guests; this starts PrepareActivity in guest mode.
        assertEquals("ok null", call("guest", "[{projectId:1,master:{uid:'43'}},{enableGuestList:['a','b']}]"));
        Intent guest = next(main, PrepareActivity.class);
        assertEquals("43", guest.getStringExtra("RoomId"));
        assertTrue(guest.getBooleanExtra("GuestMode", false));
        // In guest mode the title field is hidden.
        assertEquals(View.GONE, start(PrepareActivity.class, guest).findViewById(R.id.edit_title_prepare).getVisibility());
    }

    @Test
    public void pluginAnswersEachErrorItChecks() throws Exception {
        // With no activity launched yet, every action is refused.
        assertEquals("error \"no activity\"", call("token", "[]"));
        launch(null);
        assertEquals("error \"no room info\"", call("live", "[]"));
        assertEquals("error \"missing parameters\"", call("live", "[{}]"));
        assertEquals("error \"no room info\"", call("stream", "[]"));
        assertEquals("error \"missing parameters\"", call("stream", "[{}]"));
        // This call answers with an error but execute returns false, hence the "invalid" prefix.
        assertEquals("invalid error \"missing parameters\"", call("guest", "[{},{}]"));
        assertEquals("error \"no guest info\"", call("guest", "[{projectId:1},{enableGuestList:['a']}]"));
        assertEquals("error \"no such key\"", call("getProperty", "['nothing']"));
        // A null value and a non-integer number are both refused.
        assertEquals("error \"value error\"", call("setProperty", "['k',null]"));
        assertEquals("error \"value error\"", call("setProperty", "['k',1.5]"));
        assertEquals("error \"missing param\"", call("pay", "[]"));
        assertEquals("error \"missing param\"", call("pay", "[{}]"));
        // An unknown action returns false and sets no result.
        assertEquals("invalid none", call("fly", "[]"));
    }

    @Test
    public void pluginShareHandsTheLinkToWechat() throws Exception {
        launch(null);
        // Type 1 is a supported share type and type 2 is refused; the format call fills in the
        // type.
        String share = "{title:'Live',desc:'come',link:'https://h5.livehost.example/r/1',type:%d,"
                + "imgUrl:'http://lb.livehost.example:8080/static/avatar/1.png'}";
        assertEquals("ok null", call("share", "[" + String.format(share, 1) + "]"));
        waitFor(() -> !seen(SocialShareCompletedEvent.class).isEmpty());
        // WeChat is not installed under Robolectric, so the share completes with that string as
        // its description.
        assertEquals(app.getString(R.string.social_wechat_not_installed),
                seen(SocialShareCompletedEvent.class).get(0).getDesc());
        assertEquals("error \"unsupported share type\"", call("share", "[" + String.format(share, 2) + "]"));
    }

    @Test
    public void pluginLocationAndToken() throws Exception {
        launch(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.25);
        here.setLongitude(121.5);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        // Latitude and longitude come back as JSON strings, not numbers.
        assertEquals("ok {\"latitude\":\"31.25\",\"longitude\":\"121.5\"}", call("location", "[]"));

        assertEquals("ok null", call("token", "['tok-1']"));
        assertEquals("tok-1", AccountManager.getInstance().getAuthorization());
    }

    @Test
    public void pluginPropertiesReadBackEachJsonType() throws Exception {
        launch(null);
        // 42 comes back as a number, while 12345678901, beyond int range, comes back as a string;
        // true, arrays and objects come back as their text.
        String[][] cases = {{"'text'", "ok \"text\""}, {"42", "ok 42"}, {"12345678901", "ok \"12345678901\""},
                {"true", "ok \"true\""}, {"[1,'a']", "ok \"[1,\\\"a\\\"]\""}, {"{a:1}", "ok \"{\\\"a\\\":1}\""}};
        for (String[] c : cases) {
            assertEquals("ok null", call("setProperty", "['k'," + c[0] + "]"));
            assertEquals(c[0], c[1], call("getProperty", "['k']"));
        }
    }

    @Test
    public void pluginPayHandsTheOrderToWechatAndLeavesTheCallbackOpen() throws Exception {
        launch(null);
        // "none": pay leaves the callback open, with no result until the payment completes.
        assertEquals("none", call("pay", "[{wxInvokeInfo:{partnerid:'p',prepayid:'wx1',noncestr:'n',sign:'s',timestamp:1}}]"));
        waitFor(() -> !seen(SocialPayCompletedEvent.class).isEmpty());
        assertEquals("wx1", seen(SocialPayCompletedEvent.class).get(0).getPayResult().prepayid);
        assertEquals(app.getString(R.string.social_wechat_not_installed),
                seen(SocialPayCompletedEvent.class).get(0).getDesc());
    }

    // ------------------------------------------------------------------ XQLiveSDK

    @Test
    public void sdkInitAndLogin() throws Exception {
        // The app's startup loads the props first; emptying the cache makes init reload them.
        waitFor(() -> !PropsCache.getInstance().getItemsByType(1).isEmpty());
        PropsCache.getInstance().setItems(Collections.emptyList());
        // With no application set, init has to install the one it is given.
        XQApp.sApplication = null; // a host app's process: the SDK sets the app up
        Field picasso = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        // Picasso's setSingletonInstance throws if a singleton already exists, so the field is
        // cleared first.
        picasso.set(null, null);
        XQLiveSDK.init(app);
        assertSame(app, XQApp.getApplication());
        waitFor(() -> !PropsCache.getInstance().getItemsByType(1).isEmpty());

        String uid = register(PHONE);
        List<Object> results = new ArrayList<>();
        XQLiveSDK.login(PHONE, "wrong", results::add);
        waitFor(() -> !results.isEmpty());
        // A wrong password reports state -1 with the HTTP error text; the login that follows
        // reports state 0.
        assertEquals("{\"type\":1,\"state\":-1,\"msg\":\"HTTP 400 Bad Request\"}", results.get(0).toString());
        results.clear();
        sdkLogin(PHONE, results);
        assertEquals("{\"type\":1,\"state\":0}", results.get(0).toString());
        assertEquals(uid, AccountManager.getInstance().getUser().getUserId());
        waitFor(() -> !seen(LoginEvent.class).isEmpty());
    }

    @Test
    public void sdkBroadcastOpensPrepareAndStopEndsItsReports() throws Exception {
        // A bare Activity stands in for a host app's screen.
        Activity host = start(Activity.class, null);
        List<Object> results = new ArrayList<>();
        XQLiveSDK.broadcast(host, results::add);
        Intent prepare = next(host, PrepareActivity.class);
        assertTrue(prepare.getBooleanExtra("CreateRoom", false));
        start(PrepareActivity.class, prepare).findViewById(R.id.btn_close_prepare).performClick();
        // Closing Prepare reports type 3 twice: state 0, then state 2.
        assertEquals("[{\"type\":3,\"state\":0}, {\"type\":3,\"state\":2}]", results.toString());

        XQLiveSDK.stop();
        assertNull(XQLiveSDK.getBroadcastCallback());
        start(PrepareActivity.class, prepare).findViewById(R.id.btn_close_prepare).performClick();
        // After stop the callback is gone, so closing again adds no result.
        assertEquals(2, results.size());
    }

    @Test
    public void sdkWatchEntersTheRoomAsViewerAndAPaidOneOnceTheTicketIsBought() throws Exception {
        String room = openRoom(HOST_PHONE);
        String paid = openRoom("13900000003", "ticketPrice", "30");
        register(PHONE);
        sdkLogin(PHONE, new ArrayList<>());
        Activity host = start(Activity.class, null);
        XQLiveSDK.watch(host, room, result -> { });
        Intent living = next(host, LivingActivity.class);
        assertEquals(1, living.getIntExtra("type_room", 0));
        assertEquals(room, ((Room) living.getSerializableExtra("info_room")).getRoomId());
        // watch keeps its callback for as long as the room runs.
        assertTrue(XQLiveSDK.getWatchCallback() != null);

        String me = AccountManager.getInstance().getUserId();
        LiveHostServer.credit(me, 100);
        XQLiveSDK.watch(host, paid, result -> { });
        waitFor(() -> alert() != null && message(alert()).contains("付费"));
        // Declining the ticket leaves the balance at 100.
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(100, LiveHostServer.balance(me));
        XQLiveSDK.watch(host, paid, result -> { });
        // Watching again brings the payment dialog back; accepting it charges 30, leaving 70.
        waitFor(() -> alert() != null && alert().isShowing());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(paid, ((Room) next(host, LivingActivity.class).getSerializableExtra("info_room")).getRoomId());
        assertEquals(70, LiveHostServer.balance(me));
    }
}
