package tv.evnono.fiesta.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LiveHostServer;
import tv.evnono.fiesta.AppTestBase;
import tv.evnono.fiesta.api.events.ActivityResumeEvent;
import tv.evnono.fiesta.api.models.EnterRoomEvent;
import tv.evnono.fiesta.config.AppResources;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.MqttManager;
import tv.evnono.fiesta.data.PropsCache;
import tv.evnono.fiesta.data.login.LoginType;
import tv.evnono.fiesta.data.model.Phone;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.live.props.GiftRequest;
import tv.evnono.fiesta.data.model.login.PwdWithCode;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.network.http.LoginAPI;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.ui.activity.LivingActivity;

/**
 * The live room's gifts, recharge, shop, user card, share and friends, each driven from the room's
 * buttons and sheets against the replacement server and mosquitto. One JVM holds one app: another
 * user's part is played by switching the app's session to that user for one call (as another phone).
 */
public class RoomFeaturesTest extends AppTestBase {

    private static long phones = 13900000000L;

    // ------------------------------------------------------------------ setup through the code's own chain

    /** Registers through LoginAPI (the code from the server) and returns {uid, authorization}. */
    private String[] register() {
        String phone = String.valueOf(++phones);
        LoginAPI api = ApiClient.getLoginApi();
        String token = api.register(new Phone(phone)).blockingFirst().token;
        String uid = api.register(token, new PwdWithCode(LiveHostServer.lastCode(phone), "31323334")).blockingFirst().uid;
        return new String[]{uid, AccountManager.getInstance().getAuthorization()};
    }

    private static void as(String[] user) {
        AccountManager.getInstance().setUid(user[0]);
        AccountManager.getInstance().setAuthorization(user[1]);
    }

    /** Goes online as the login screen does (ActivityResumeEvent), with the given balance. */
    private String[] login(long balance) throws Exception {
        String[] user = register();
        LiveHostServer.credit(user[0], balance);
        as(user);
        AccountManager.getInstance().setLoginType(LoginType.PHONE);
        EventBus.getInstance().post(new ActivityResumeEvent(null));
        waitFor(() -> AccountManager.getInstance().getPrimaryAccount() != null && AccountManager.getInstance().getUser() != null
                && AccountManager.getInstance().getFriends() != null && MqttManager.getInstance().isConnected()
                && !PropsCache.getInstance().getItemsByType(1).isEmpty());
        return user;
    }

    /** The owner opens the room and starts the show (LiveAPI createRoom, startLive). */
    private Room openRoom(String[] owner) {
        as(owner);
        Map<String, RequestBody> params = new HashMap<>();
        params.put("title", RequestBody.create(MediaType.parse("text/plain"), "show"));
        Room room = ApiClient.getLiveApi().createRoom(owner[0], null, params).blockingFirst();
        return ApiClient.getLiveApi().startLive(room.getRoomId()).blockingFirst();
    }

    /** Enters the room through EnterRoomEvent, as the app does, and builds the activity it starts. */
    private LivingActivity enter(boolean host, Room room) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        EventBus.getInstance().post(new EnterRoomEvent(host, app, room, false, false));
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        LivingActivity activity = Robolectric.buildActivity(LivingActivity.class, started[0]).setup().get();
        waitFor(() -> ((android.support.v7.widget.RecyclerView) activity.findViewById(AppResources.id.list_living_viewers))
                .getAdapter().getItemCount() > (host ? -1 : 0));
        return activity;
    }

    /** A viewer in a live room of another user. */
    private LivingActivity viewerInRoom(String[] owner, long balance) throws Exception {
        Room room = openRoom(owner);
        login(balance);
        return enter(false, room);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    // ------------------------------------------------------------------ 1. gifts

    @Test
    public void viewerSendsGiftFromSheetAndBannerAndBalanceFollow() throws Exception {
        String[] owner = register();
        LivingActivity room = viewerInRoom(owner, 100);
        String me = AccountManager.getInstance().getUserId();
        click(room.findViewById(AppResources.id.btn_gift_live));
        View decor = room.getWindow().getDecorView();
        GridView grid = find(decor, GridView.class);
        assertEquals(PropsCache.getInstance().getItemsByType(1).size(), grid.getAdapter().getCount());
        Button send = (Button) decor.findViewById(AppResources.id.send_gift);
        assertFalse(send.isEnabled());
        assertEquals("10" + room.getString(AppResources.string.money_unit), text(decor, AppResources.id.balance_gift).getText().toString());

        grid.performItemClick(grid.getChildAt(0), 0, 0);   // the rose, 10
        assertTrue(send.isEnabled());
        click(send);
        waitFor(() -> LiveHostServer.balance(me) == 90);
        waitFor(() -> text(decor, AppResources.id.balance_gift).getText().toString().startsWith("9"));
        assertEquals(90, AccountManager.getInstance().getAccount().getBalance());
        View banner = room.findViewById(AppResources.id.item2_gift_live);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(AccountManager.getInstance().getUser().getNickName(), text(banner, AppResources.id.nickname_left_gift).getText().toString());
        // shown for its time, then hidden
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void anotherUsersGiftArrivesOverMqtt() throws Exception {
        String[] owner = register();
        String[] other = register();
        LiveHostServer.credit(other[0], 100);
        LivingActivity room = viewerInRoom(owner, 0);
        String[] me = {AccountManager.getInstance().getUserId(), AccountManager.getInstance().getAuthorization()};
        Room info = LiveRoomState.getInstance().getRoom();
        as(other);
        ApiClient.getPropsApi().sendGift(new GiftRequest(other[0], owner[0], info.getRroundNo(), "1002")).blockingAwait();
        as(me);
        View banner = room.findViewById(AppResources.id.item2_gift_live);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertTrue(text(banner, AppResources.id.name_left_gift).getText().toString().contains("棒棒糖"));
        assertEquals(50, LiveHostServer.balance(other[0]));
    }

    @Test
    public void notEnoughBalanceOffersRecharge() throws Exception {
        LivingActivity room = viewerInRoom(register(), 5);
        String me = AccountManager.getInstance().getUserId();
        click(room.findViewById(AppResources.id.btn_gift_live));
        GridView grid = find(room.getWindow().getDecorView(), GridView.class);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        click(room.getWindow().getDecorView().findViewById(AppResources.id.send_gift));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((android.support.v7.app.AlertDialog) prompt).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RechargeDialog);
        assertEquals(5, LiveHostServer.balance(me));
    }
}
