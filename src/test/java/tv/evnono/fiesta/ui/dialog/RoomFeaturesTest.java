/*
 * Integration tests that drive a live room's gifts, recharge, shop, user card, share, friend
 * invites and gift banner through the real activity, dialogs and API clients. Each test registers
 * users with register(), goes online with login() and enters a room with enter() or
 * viewerInRoom(). It then switches the shared AccountManager session with as() before any call
 * that must be made as another user. All tests share one app and its singletons, so helpers wait
 * for events and views rather than assume a fresh state. Helpers that touch RecyclerViews,
 * ListViews or GridViews measure and lay them out by hand so rows exist to click.
 */
package tv.evnono.fiesta.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

import io.reactivex.disposables.Disposable;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LiveHostServer;

import tv.evnono.fiesta.AppTestBase;
import tv.evnono.fiesta.api.events.ActivityResumeEvent;
import tv.evnono.fiesta.api.events.HeartbeatEvent;
import tv.evnono.fiesta.api.events.LoginEvent;
import tv.evnono.fiesta.api.models.EnterRoomEvent;
import tv.evnono.fiesta.api.models.InviteEvent;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.MqttManager;
import tv.evnono.fiesta.data.PropsCache;
import tv.evnono.fiesta.data.login.LoginType;
import tv.evnono.fiesta.data.login.OnlineState;
import tv.evnono.fiesta.data.model.Phone;
import tv.evnono.fiesta.data.model.app.Item;
import tv.evnono.fiesta.data.model.live.EnterRoomRequest;
import tv.evnono.fiesta.data.model.live.InviteFriendsRequest;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.live.props.CommentRequest;
import tv.evnono.fiesta.data.model.live.props.Gift;
import tv.evnono.fiesta.data.model.live.props.GiftRequest;
import tv.evnono.fiesta.data.model.live.shop.Product;
import tv.evnono.fiesta.data.model.live.shop.RecommendRequest;
import tv.evnono.fiesta.data.model.login.PwdWithCode;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.data.model.user.req.FriendRequest;
import tv.evnono.fiesta.event.RxEventBus;
import tv.evnono.fiesta.event.room.NamedNotice;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.network.http.LoginAPI;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.social.data.event.SocialPayCompletedEvent;
import tv.evnono.fiesta.social.data.event.SocialShareCompletedEvent;
import tv.evnono.fiesta.social.data.pay.PayResult;
import tv.evnono.fiesta.ui.activity.LivingActivity;
import tv.evnono.fiesta.ui.adapter.ProductAdapter;
import tv.evnono.fiesta.ui.widget.ProductView;

/**
 * The live room's gifts, recharge, shop, user card, share and friends, each driven from the room's
 * buttons and sheets against the replacement server and mosquitto. One JVM holds one app: another
 * user's part is played by switching the app's session to that user for one call (as another phone).
 */
public class RoomFeaturesTest extends AppTestBase {

    /**
     * Phone-number counter shared by every test in the JVM. It is pre-incremented, so the first
     * registration uses 13900000001, and no two registrations reuse a number.
     */
    private static long phones = 13900000000L;

    // ------------------------------------------------------------------ setup through the code's own chain

    /** Registers through LoginAPI (the code from the server) and returns {uid, authorization}. */
    private String[] register() {
        // Each call takes a new number, so the server never sees a duplicate phone.
        String phone = String.valueOf(++phones);
        LoginAPI api = ApiClient.getLoginApi();
        // Registration takes two steps: the first call returns a token, and the second sends that
        // token with the verification code the stub server last issued for this phone.
        String token = api.register(new Phone(phone)).blockingFirst().token;
        String uid = api.register(token, new PwdWithCode(LiveHostServer.lastCode(phone), "31323334")).blockingFirst().uid;
        // The authorization is read back from AccountManager, which holds it after the second
        // register call; it is not returned by the API.
        return new String[]{uid, AccountManager.getInstance().getAuthorization()};
    }

    /**
     * Only rewrites the app's session fields with no server call, so the next API call is made as
     * this user; callers must switch back before acting as themselves.
     */
    private static void as(String[] user) {
        AccountManager.getInstance().setUid(user[0]);
        AccountManager.getInstance().setAuthorization(user[1]);
    }

    /** Goes online as the login screen does (ActivityResumeEvent), with the given balance. */
    private String[] login(long balance) throws Exception {
        // The server balance is credited before the session switch and the resume event, so the
        // login sees the balance already in place.
        String[] user = register();
        LiveHostServer.credit(user[0], balance);
        as(user);
        AccountManager.getInstance().setLoginType(LoginType.PHONE);
        // seen[0] records a LoginEvent and seen[1] a HeartbeatEvent; subscribing before posting
        // keeps the first event from being missed.
        boolean[] seen = new boolean[2];                     // LoginEvent; a heartbeat on the user's topics
        Disposable d = EventBus.getInstance().getObservable().subscribe(o -> {
            seen[0] |= o instanceof LoginEvent;
            seen[1] |= o instanceof HeartbeatEvent;
        });
        int[] tries = new int[1];
        // The retry fires when tries is 0, 50, 100 and so on. Each retry forces the state back to
        // offline so the resume handler tries the login again instead of treating the app as
        // already online.
        waitFor(() -> {     // again if the previous app's late offline call (its 401, a retry) held the online state
            if (!seen[0] && tries[0]++ % 50 == 0) {
                LiveRoomState.getInstance().setConnectionState(OnlineState.OFFLINE);
                EventBus.getInstance().post(new ActivityResumeEvent(null));
            }
            return seen[0];
        });
        // Login is only usable once the account, the user, the MQTT connection and at least one
        // type-1 prop are all loaded; later steps read gift items from PropsCache.
        waitFor(() -> AccountManager.getInstance().getPrimaryAccount() != null && AccountManager.getInstance().getUser() != null
                && MqttManager.getInstance().isConnected() && !PropsCache.getInstance().getItemsByType(1).isEmpty());
        // the user's topics are subscribed once the connection is reported: a heartbeat message gets through
        waitFor(() -> {
            // tries carries over from the login wait, so the first heartbeat publish happens at
            // the next multiple of ten rather than on the first poll; publishing repeats until the
            // app echoes a HeartbeatEvent.
            if (tries[0]++ % 10 == 0) LiveHostServer.publish("/user/" + user[0] + "/heartbeat", "{}");
            return seen[1];
        });
        // Disposed so later tests' events do not write into this call's array.
        d.dispose();
        return user;
    }

    /** The owner opens the room and starts the show (LiveAPI createRoom, startLive). */
    private Room openRoom(String[] owner) {
        // The room is created with the owner's session, which is left active on return; callers
        // that act as someone else must call as() again.
        as(owner);
        Map<String, RequestBody> params = new HashMap<>();
        params.put("title", RequestBody.create(MediaType.parse("text/plain"), "show"));
        Room room = ApiClient.getLiveApi().createRoom(owner[0], null, params).blockingFirst();
        // startLive returns the room with its live fields filled, and that object is what callers
        // pass to enter().
        return ApiClient.getLiveApi().startLive(room.getRoomId()).blockingFirst();
    }

    /** Enters the room through EnterRoomEvent, as the app does, and builds the activity it starts. */
    private LivingActivity enter(boolean host, Room room) throws Exception {
        // Camera and microphone are granted up front so a host's entry is not stopped by a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        EventBus.getInstance().post(new EnterRoomEvent(host, app, room, false, false));
        Intent[] started = new Intent[1];
        waitFor(() -> {            // (a login screen the previous test's logout may start is passed over)
            Intent next = shadowOf(app).getNextStartedActivity();
            // Only an intent carrying the room extra is kept; other started activities are
            // skipped, and the loop keeps draining the queue until one matches.
            if (next != null && next.hasExtra(LivingActivity.EXTRA_INFO_ROOM)) started[0] = next;
            return started[0] != null;
        });
        LivingActivity activity = Robolectric.buildActivity(LivingActivity.class, started[0]).setup().get();
        // A host waits only for the adapter, since any count is above -1; a viewer waits until the
        // list holds at least one entry.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.list_living_viewers))
                .getAdapter().getItemCount() > (host ? -1 : 0));
        return activity;
    }

    /** A viewer in a live room of another user. */
    private LivingActivity viewerInRoom(String[] owner, long balance) throws Exception {
        Room room = openRoom(owner);
        login(balance);
        return enter(false, room);
    }

    /** The last shown view of the type (sheets added later come later). */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // The root counts only if it is shown. Any match found among its children replaces it, so
        // the last match in depth-first order wins, and null comes back when nothing matches.
        T found = type.isInstance(root) && root.isShown() ? (T) root : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T last = find(((ViewGroup) root).getChildAt(i), type);
                // A later sibling's match overrides an earlier one; this is why a sheet added on
                // top of the window is found rather than a view under it.
                found = last != null ? last : found;
            }
        }
        return found;
    }

    private static void idle() {
        // Runs every task queued on the main looper at the current fake time, without advancing
        // the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        // Idling after the click lets handlers, dialogs and posted work that the click queued run
        // before the caller asserts.
        view.performClick();
        idle();
    }

    private static TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    // ------------------------------------------------------------------ 1. gifts

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewerSendsGiftFromSheetAndBannerAndBalanceFollow() throws Exception {
        String[] owner = register();
        LivingActivity room = viewerInRoom(owner, 100);
        String me = AccountManager.getInstance().getUserId();
        click(room.findViewById(R.id.btn_gift_live));
        View decor = room.getWindow().getDecorView();
        GridView grid = find(decor, GridView.class);
        // The sheet's grid must list exactly the type-1 items in PropsCache, and the next
        // assertion requires every item to be laid out at once in the 360x640dp screen.
        assertEquals(PropsCache.getInstance().getItemsByType(1).size(), grid.getAdapter().getCount());
        assertEquals(grid.getAdapter().getCount(), grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {     // each name and price whole, inside the sheet
            TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.text_view);
            // With native graphics the text layout is real: each name must fit in its max lines,
            // and each cell must end inside the grid's height.
            assertTrue(name.getLayout().getLineCount() <= name.getMaxLines() && grid.getChildAt(i).getBottom() <= grid.getHeight());
        }
        Button send = (Button) decor.findViewById(R.id.send_gift);
        // The send button stays disabled until a gift is picked.
        assertFalse(send.isEnabled());
        // The label shows a tenth of the credited balance: 100 is shown as "10" plus the unit.
        assertEquals("10" + room.getString(R.string.money_unit), text(decor, R.id.balance_gift).getText().toString());

        grid.performItemClick(grid.getChildAt(0), 0, 0);   // the rose, 10
        assertTrue(send.isEnabled());
        click(send);
        // The server debits 10 for the first item, leaving 100 - 10 = 90; the label then shows
        // "9...", a tenth of 90.
        waitFor(() -> LiveHostServer.balance(me) == 90);
        waitFor(() -> text(decor, R.id.balance_gift).getText().toString().startsWith("9"));
        assertEquals(90, AccountManager.getInstance().getAccount().getBalance());
        View banner = room.findViewById(R.id.item2_gift_live);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(AccountManager.getInstance().getUser().getNickName(), text(banner, R.id.nickname_left_gift).getText().toString());
        // shown for its time, then hidden
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void anotherUsersGiftArrivesOverMqtt() throws Exception {
        String[] owner = register();
        String[] other = register();
        // The other user is credited directly on the server and never logs in; only the gift call
        // below is made with their session.
        LiveHostServer.credit(other[0], 100);
        LivingActivity room = viewerInRoom(owner, 0);
        String[] me = {AccountManager.getInstance().getUserId(), AccountManager.getInstance().getAuthorization()};
        Room info = LiveRoomState.getInstance().getRoom();
        // The gift is sent as the other user while this app stays subscribed to the room, so the
        // banner can only come from the room's MQTT message.
        as(other);
        ApiClient.getPropsApi().sendGift(new GiftRequest(other[0], owner[0], info.getRroundNo(), "1002")).blockingAwait();
        // The viewer's session is restored before any further app activity.
        as(me);
        View banner = room.findViewById(R.id.item2_gift_live);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertTrue(text(banner, R.id.name_left_gift).getText().toString().contains("棒棒糖"));
        // The "1002" item costs 50: the other user's 100 drops to 50.
        assertEquals(50, LiveHostServer.balance(other[0]));
    }

    @Test
    public void notEnoughBalanceOffersRechargeAndTheExactAmountGoesThrough() throws Exception {
        LivingActivity room = viewerInRoom(register(), 10);
        String me = AccountManager.getInstance().getUserId();
        click(room.findViewById(R.id.btn_gift_live));
        GridView grid = find(room.getWindow().getDecorView(), GridView.class);
        View send = room.getWindow().getDecorView().findViewById(R.id.send_gift);
        // Item 1 costs 50 against a balance of 10, so the send opens a confirmation dialog instead
        // of calling the server.
        grid.performItemClick(grid.getChildAt(1), 1, 1);             // 50 > 10: recharge offered
        click(send);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // The confirmation's positive button opens the RechargeDialog; dismissing it without
        // paying leaves the server balance at 10.
        RechargeDialog recharge = (RechargeDialog) ShadowDialog.getLatestDialog();
        recharge.dismiss();
        assertEquals(10, LiveHostServer.balance(me));
        // Item 0 costs exactly 10, so a cost equal to the balance is allowed and brings it to 0 on
        // both the server and the client.
        grid.performItemClick(grid.getChildAt(0), 0, 0);             // 10 == 10: sent
        click(send);
        waitFor(() -> AccountManager.getInstance().getAccount().getBalance() == 0);
        assertEquals(0, LiveHostServer.balance(me));
    }

    // ------------------------------------------------------------------ 2. recharge

    /** Opens the recharge dialog from the gift sheet's footer (its balance). */
    private RechargeDialog rechargeFromGiftFooter(LivingActivity room) {
        click(room.findViewById(R.id.btn_gift_live));
        // Tapping the footer's balance label opens the recharge dialog, which is then the latest
        // dialog.
        click(room.getWindow().getDecorView().findViewById(R.id.balance_gift));
        return (RechargeDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the first amount and returns WeChat's prepay id of the order, from the failed WeChat call. */
    private String tapFirstAmount(RechargeDialog dialog) throws Exception {
        String[] prepay = new String[1];
        // The subscription is made before the tap so the pay event, posted when the pay call
        // fails, is not missed.
        Disposable d = EventBus.getInstance().getObservable().subscribe(o -> {
            if (o instanceof SocialPayCompletedEvent) prepay[0] = ((SocialPayCompletedEvent) o).getPayResult().prepayid;
        });
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.list_recharges_account);
        // The RecyclerView is given a size by hand; without a layout it has no child rows and
        // getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        click(list.getChildAt(0));
        waitFor(() -> prepay[0] != null);
        d.dispose();
        // After the event, pending main-thread work such as the toast runs before the caller
        // asserts.
        idle();
        return prepay[0];
    }

    @Test
    public void rechargeRowOrdersThroughWechatPayAndReportsStatus() throws Exception {
        LivingActivity room = viewerInRoom(register(), 30);
        String me = AccountManager.getInstance().getUserId();
        RechargeDialog dialog = rechargeFromGiftFooter(room);
        assertTrue(dialog.isShowing());
        // Balance 30 is shown as 3, a tenth, matching the gift sheet's label.
        assertEquals("余额：3星河豆", text(dialog.getWindow().getDecorView(), R.id.text_balance_account).getText().toString());
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.list_recharges_account);
        // The dialog lists one row per type-1 amount from PropsCache.
        assertEquals(PropsCache.getInstance().getAmtTransByType(1).size(), list.getAdapter().getItemCount());

        tapFirstAmount(dialog);
        // the order waits unpaid; no WeChat app here: the pay call fails, status 2, dialog stays
        String orderNo = LiveHostServer.lastOrderNo(me);
        assertNotNull(orderNo);
        // The order stays at status 1 on the server because nothing paid it.
        assertEquals(1, ApiClient.getPaymentApi().queryOrder(orderNo).blockingFirst().getOrderStatus());
        assertEquals(app.getString(R.string.social_wechat_not_installed), ShadowToast.getTextOfLatestToast());
        // A failed pay call leaves the dialog open so the user can pick again.
        assertTrue(dialog.isShowing());
    }

    /** WeChat's answer (retCode 0) as its SDK would post it after the user paid or left the pay page. */
    private static void wechatAnswers(String prepayId) {
        // Only prepayid is set; the other fields keep their defaults, which the dialog treats as a
        // completed pay answer.
        PayResult result = new PayResult();
        result.prepayid = prepayId;
        EventBus.getInstance().post(new SocialPayCompletedEvent(result));
    }

    @Test
    public void orderStatusValuesDecideTheRechargeDialog() throws Exception {
        LivingActivity room = viewerInRoom(register(), 0);
        String me = AccountManager.getInstance().getUserId();
        // 1: WeChat answered but the order is still unpaid: pending, the dialog closes
        RechargeDialog dialog = rechargeFromGiftFooter(room);
        String prepay = tapFirstAmount(dialog);
        // Status 1 (unpaid) on the answer gives the pending toast and closes the dialog, and the
        // balance stays 0.
        wechatAnswers(prepay);
        waitFor(() -> !dialog.isShowing());
        assertEquals(app.getString(R.string.account_recharge_pedding), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AccountManager.getInstance().getPrimaryAccount().getBalance());
        // 2: a second answer for the same prepay id finds no order: failed, the dialog stays
        RechargeDialog again = rechargeFromGiftFooter(room);
        // The same prepay id is answered again without tapping an amount. The failed toast and the
        // dialog staying open show the lookup matched no order.
        wechatAnswers(prepay);
        waitFor(() -> app.getString(R.string.account_recharge_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(again.isShowing());
        // 0: paid in the server: ok, the dialog closes and the accounts are reloaded
        String paid = tapFirstAmount(again);
        // The server marks the newest order paid before the answer, so the lookup sees status 0.
        assertTrue(LiveHostServer.payOrder(LiveHostServer.lastOrderNo(me)));
        wechatAnswers(paid);
        waitFor(() -> !again.isShowing());
        assertEquals(app.getString(R.string.account_recharge_ok), ShadowToast.getTextOfLatestToast());
        // The first amount credits 60: 0 + 60 = 60 once the accounts reload.
        waitFor(() -> AccountManager.getInstance().getPrimaryAccount().getBalance() == 60);
    }

    // ------------------------------------------------------------------ 3. shop

    private ListView openShop(LivingActivity room, int height) {
        // The shop button must be shown in the room before it is tapped.
        assertEquals(View.VISIBLE, room.findViewById(R.id.btn_shopcart_live).getVisibility());
        click(room.findViewById(R.id.btn_shopcart_live));
        ListView list = find(room.getWindow().getDecorView(), ListView.class);
        list.measure(0, 0);
        // The height sets how many rows the ListView builds: 10 leaves room for only the first
        // row, so scrolling recycles it, while 2000 lays out every row.
        list.layout(0, 0, 1000, height);
        return list;
    }

    @Test
    public void viewerSeesRecommendedProductAndBuysThroughProductPayDialog() throws Exception {
        String[] owner = register();
        LivingActivity room = viewerInRoom(owner, 0);
        // The viewer's session is saved so it can be restored after the owner's calls.
        String[] me = {AccountManager.getInstance().getUserId(), AccountManager.getInstance().getAuthorization()};
        ProductView card = (ProductView) room.findViewById(R.id.product_view_living);
        Product first = LiveRoomState.getInstance().getRoom().getProperties().getProducts().get(0);
        as(owner);
        // The owner's recommend call reaches the viewer's card only through the room's messages,
        // so the test waits for the card.
        ApiClient.getLiveApi().recommendProduct(owner[0], new RecommendRequest(first)).blockingAwait();
        as(me);
        waitFor(() -> card.getVisibility() == View.VISIBLE && card.getProduct() != null);
        assertEquals(first.getDescription(), text(card, R.id.title_product_view).getText().toString());
        as(owner);
        // Ending the recommendation hides the card again.
        ApiClient.getLiveApi().endRecommendProduct(owner[0]).blockingAwait();
        as(me);
        waitFor(() -> card.getVisibility() == View.GONE);

        ListView list = openShop(room, 10);
        // Three products come from the room's properties.
        assertEquals(3, list.getAdapter().getCount());
        // a quantity set on a row stays with its product: the row, scrolled off and shown again for a
        // later product, starts at 1
        View row = list.getChildAt(0);
        // The third child of the quantity widget is taken as the plus control; two taps raise that
        // row's quantity.
        View plus = ((ViewGroup) row.findViewById(R.id.number_product)).getChildAt(2);
        click(plus);
        click(plus);
        while (list.getFirstVisiblePosition() < 2) list.scrollListBy(5);
        assertSame(row, list.getChildAt(0));
        Button buy = (Button) row.findViewById(R.id.buy_product);
        // The buy button's tag is now product 2, so the reused row is bound to the new product.
        assertSame(((ProductAdapter) list.getAdapter()).getProduct(2), buy.getTag());
        assertEquals(app.getString(R.string.buy), buy.getText().toString());
        click(buy);
        ProductPayDialog pay = (ProductPayDialog) ShadowDialog.getLatestDialog();
        assertTrue(pay.isShowing());
        WebView page = find(pay.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("xq.to\", \"buy"));
        // The page data carries quantity 1, so the two taps made for product 0 did not follow the
        // recycled row to product 2.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("\\\"quantity\\\":1}"));
        // the page's XQLivePlugin.pay hands the order to XQProduct.pay: WeChat pay, no app: payFail
        ProductPayDialog bridge = (ProductPayDialog) shadowOf(page).getJavascriptInterface("XQProduct");
        bridge.pay("{\"wxInvokeInfo\":{\"partnerid\":\"\",\"prepayid\":\"wx1\",\"noncestr\":\"n\",\"sign\":\"s\",\"timestamp\":1}}");
        idle();
        // Without a pay app installed, the dialog reports back to the page by loading its payFail
        // callback with an empty argument.
        assertEquals("javascript:XQLivePlugin.payFail(\"\")", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void ownerRecommendsFromProductListAndAgainHides() throws Exception {
        String[] owner = login(0);
        // A host enters its own room, so the same shop button reads as recommend rather than buy.
        LivingActivity room = enter(true, openRoom(owner));
        ListView list = openShop(room, 2000);
        Button recommend = (Button) list.getChildAt(0).findViewById(R.id.buy_product);
        assertEquals(app.getString(R.string.recommend), recommend.getText().toString());
        ProductView card = (ProductView) room.findViewById(R.id.product_view_living);
        click(recommend);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        // Recommending closes the shop sheet; with no ListView shown, find returns null.
        assertNull(find(room.getWindow().getDecorView(), ListView.class));
        // A second tap on the same product, through a freshly opened shop, ends the
        // recommendation.
        click(openShop(room, 2000).getChildAt(0).findViewById(R.id.buy_product));
        waitFor(() -> card.getVisibility() == View.GONE);
    }

    // ------------------------------------------------------------------ 4. the user card

    /** The error code of a failed call, or null when it went through. */
    private static String error(Throwable failure) throws Exception {
        // A success gives null. A failure must be an HTTP error, whose body string carries the
        // server's code; String.valueOf on null yields "null", so callers' contains checks fail
        // until the call is rejected.
        return failure == null ? null : ((HttpException) failure).response().errorBody().string();
    }

    private static UserInfoDialog card() {
        // The card is always the latest dialog, so callers must open it just before this call.
        UserInfoDialog dialog = (UserInfoDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(UserInfoDialog card, int id) {
        click(card.findViewById(id));
        // Each card button closes the card, and this is checked on every press.
        assertFalse(card.isShowing());
    }

    @Test
    public void viewerCardOfBroadcasterAddsFriendAndReports() throws Exception {
        String[] owner = register();
        LivingActivity room = viewerInRoom(owner, 0);
        String me = AccountManager.getInstance().getUserId();
        click(room.findViewById(R.id.avatar_owner_live));
        UserInfoDialog card = card();
        // Opened from the owner's avatar, the card shows the room owner's nickname.
        assertEquals(LiveRoomState.getInstance().getRoom().getUser().getNickName(),
                text(card.getWindow().getDecorView(), R.id.nickname_user_info).getText().toString());
        press(card, R.id.add_friend_user_info);
        // The add-friend call runs with the viewer's session, so the viewer's friend list gains
        // the owner.
        waitFor(() -> ApiClient.getUserApi().getFriends(me).blockingFirst().size() == 1);
        assertEquals(owner[0], ApiClient.getUserApi().getFriends(me).blockingFirst().get(0).getUid());
        // The card closed after the add, so it is reopened for the report button.
        click(room.findViewById(R.id.avatar_owner_live));
        press(card(), R.id.report_user_info);
        assertEquals("已举报", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void broadcasterCardOfViewerBlocksInvitesSilencesAndKicks() throws Exception {
        String[] owner = login(0);
        Room info = openRoom(owner);
        LivingActivity room = enter(true, info);
        String[] viewer = register();
        as(viewer);
        // The viewer enters through the API under its own session, which stands for a second
        // device; the owner's session is restored right after.
        ApiClient.getLiveApi().enterRoom(owner[0], viewer[0], new EnterRoomRequest(false, false)).blockingFirst();
        as(owner);
        RecyclerView viewers = (RecyclerView) room.findViewById(R.id.list_living_viewers);
        waitFor(() -> viewers.getAdapter().getItemCount() == 1);
        // Each press closes the card and may rebuild the list, so the row is laid out again before
        // every reopening tap.
        Runnable open = () -> {
            viewers.measure(0, 0);
            viewers.layout(0, 0, 1000, 200);
            click(viewers.getChildAt(0));
        };
        open.run();
        press(card(), R.id.add_friend_user_info);
        waitFor(() -> ApiClient.getUserApi().getFriends(owner[0]).blockingFirst().size() == 1);
        open.run();
        press(card(), R.id.block_user_info);
        // Blocking removes the viewer from the owner's friend list that the previous step filled.
        waitFor(() -> ApiClient.getUserApi().getFriends(owner[0]).blockingFirst().isEmpty());
        open.run();
        press(card(), R.id.invite_guest_user_info);
        // Inviting the viewer as a guest sets guest stream info in LiveRoomState.
        waitFor(() -> LiveRoomState.getInstance().getGuestStreamInfo() != null);
        open.run();
        // the room's silent message tells that the server took the call (made with the owner's session)
        boolean[] silenced = new boolean[1];
        // Subscribed before the press so the room's notice cannot arrive unseen.
        Disposable d = RxEventBus.getInstance().getObservable().subscribe(o -> silenced[0] |= o instanceof NamedNotice);
        press(card(), R.id.silent_guest_user_info);
        waitFor(() -> silenced[0]);
        d.dispose();
        CommentRequest comment = new CommentRequest();
        comment.uid = viewer[0];
        comment.roundNo = info.getRroundNo();
        comment.pid = "2001";
        comment.comment = "hi";
        as(viewer);
        // The comment is retried as the viewer until the server rejects it with an error body
        // containing 1060007; before the silence is applied a success yields "null" and the wait
        // continues.
        waitFor(() -> String.valueOf(error(ApiClient.getPropsApi().sendComment(comment).blockingGet())).contains("1060007"));
        as(owner);
        open.run();
        // Kicking off runs with the owner's session, restored just above.
        press(card(), R.id.kickoff_user_info);
        // the room's kickoff message empties the viewers' row
        waitFor(() -> viewers.getAdapter().getItemCount() == 0);
        as(viewer);
        // Re-entering as the kicked viewer must fail with an error body containing 1070007.
        assertTrue(error(ApiClient.getLiveApi().enterRoom(owner[0], viewer[0], new EnterRoomRequest(false, false))
                .ignoreElements().blockingGet()).contains("1070007"));
    }

    // ------------------------------------------------------------------ 5. share

    @Test
    public void shareOffersNothingWithoutWechatAndChatAndTimelineWithIt() throws Exception {
        LivingActivity room = viewerInRoom(register(), 0);
        click(room.findViewById(R.id.btn_share_live));
        // With no matching app installed, the share sheet offers no targets.
        assertEquals(0, find(room.getWindow().getDecorView(), GridView.class).getAdapter().getCount());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // A package with this name but another signature is installed, which is enough for the
        // sheet's check yet not a usable install for the share call.
        wechat.signatures = new Signature[]{new Signature("00")};        // not WeChat's own
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // the room as the web page opens it (XQLivePlugin gives the project)
        LiveRoomState.getInstance().setJson(new JSONObject("{\"projectId\":\"p1\",\"noType\":1}"));
        click(room.findViewById(R.id.btn_share_live));
        GridView grid = find(room.getWindow().getDecorView(), GridView.class);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 300);
        // Two targets appear, and the second is the timeline entry.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(app.getString(R.string.social_wechat_timeline), text(grid.getChildAt(1), R.id.text_view).getText().toString());
        // a tap builds the share for WeChat; its SDK finds no usable WeChat here and the share fails
        Object[] done = new Object[1];
        Disposable d = EventBus.getInstance().getObservable().subscribe(o -> { if (o instanceof SocialShareCompletedEvent) done[0] = o; });
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The test needs only that a completion event is posted; its outcome is not checked.
        waitFor(() -> done[0] != null);
        d.dispose();
    }

    // ------------------------------------------------------------------ 6. invite friends

    @Test
    public void broadcasterInvitesFriendWhoReceivesInviteAndEnters() throws Exception {
        // The friend logs in first, so this app stays subscribed to the friend's MQTT topics even
        // after the session switches to the owner.
        String[] friend = login(0);           // the friend's phone: online, on its own MQTT topics
        String[] owner = register();
        as(owner);
        ApiClient.getUserApi().addFriend(owner[0], new FriendRequest(friend[0], "f")).blockingAwait();
        // Posting LoginEvent as the owner reloads the owner's user and friends; the wait checks
        // that the loaded user is the owner.
        EventBus.getInstance().post(new LoginEvent());
        waitFor(() -> AccountManager.getInstance().getFriends().size() == 1 && AccountManager.getInstance().getUser() != null
                && owner[0].equals(AccountManager.getInstance().getUser().getUserId()));
        LivingActivity room = enter(true, openRoom(owner));
        click(room.findViewById(R.id.btn_add_live));
        assertEquals(View.VISIBLE, room.findViewById(R.id.frame_friends_live).getVisibility());
        RecyclerView friends = (RecyclerView) room.findViewById(R.id.list_friends_live);
        friends.measure(0, 0);
        friends.layout(0, 0, 1000, 1000);
        // The friend's initial gets a section header row before the friend's row.
        assertEquals(2, friends.getAdapter().getItemCount());          // the initial's header, the friend
        assertEquals("Y", text(friends.getChildAt(0), R.id.section_friend).getText().toString());
        // Tapping the friend row selects it, and the send button then invites and hides the
        // friends frame.
        click(friends.getChildAt(1));
        click(room.findViewById(R.id.btn_friends_live));
        assertEquals(View.GONE, room.findViewById(R.id.frame_friends_live).getVisibility());
        // the friend's app (this one, subscribed to its topics too) gets the invite: the dialog in front
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message names the inviter; the session is still the owner's here, so getUser() is
        // the owner.
        assertTrue(((TextView) invite.findViewById(android.R.id.message)).getText().toString().contains(AccountManager.getInstance().getUser().getNickName()));
        // The session is switched before accepting so the entry is made as the friend, and old
        // intents are cleared so only the entry's intent is matched.
        as(friend);
        shadowOf(app).clearNextStartedActivities();
        invite.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> { Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && i.getIntExtra(LivingActivity.EXTRA_TYPE_ROOM, 0) == LivingActivity.TYPE_PUBLISH; });
        // the server's answer to the friend's entry: the friend is its one viewer (read from the answer, as the
        // same app, leaving the room it shows as the friend, sends a leave at once that may reach the server last)
        Room entered = (Room) shadowOf(app).getNextStartedActivity().getSerializableExtra(LivingActivity.EXTRA_INFO_ROOM);
        assertEquals(owner[0], entered.getRoomId());
        assertEquals(1, entered.mViewerNumber);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void bannerMergesSameGiftAndUserAndQueuesTheRest() throws Exception {
        LivingActivity room = viewerInRoom(register(), 0);
        Item rose = PropsCache.getInstance().findItem(1, "1001");
        Item lolly = PropsCache.getInstance().findItem(1, "1002");
        User me = AccountManager.getInstance().getUser();
        User owner = LiveRoomState.getInstance().getRoom().getUser();
        View lower = room.findViewById(R.id.item2_gift_live);
        View upper = room.findViewById(R.id.item1_gift_live);
        room.showGift(Gift.createGift(rose, me));
        // The same item and user while the lower banner shows only raises its count to x2; the
        // upper item stays hidden.
        room.showGift(Gift.createGift(rose, me));                      // same gift and user while shown: counted
        assertEquals("x2", text(lower, R.id.count_left_gift).getText().toString());
        assertEquals(View.GONE, upper.getVisibility());
        // A different item takes the upper banner because the lower one is busy.
        room.showGift(Gift.createGift(lolly, me));                     // another gift: the second item
        assertEquals(View.VISIBLE, upper.getVisibility());
        // With both banners busy, the owner's two roses wait in a queue and merge there into one
        // x2 entry.
        room.showGift(Gift.createGift(rose, owner));                   // both busy: queued, and merged there
        room.showGift(Gift.createGift(rose, owner));
        // After 3.5 fake seconds both first banners have ended, and the queued entry shows in the
        // lower slot with count x2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(View.VISIBLE, lower.getVisibility());
        assertEquals(owner.getNickName(), text(lower, R.id.nickname_left_gift).getText().toString());
        assertEquals("x2", text(lower, R.id.count_left_gift).getText().toString());
        assertEquals(View.GONE, upper.getVisibility());
        // Four more seconds let the queued banner end too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, lower.getVisibility());
    }

    @Test
    public void cardButtonsFollowDialogType() throws Exception {
        LivingActivity room = viewerInRoom(register(), 0);
        // Order matches the letters in the expected strings: report, invite buttons, action
        // buttons, kickoff, block, add friend, silent.
        int[] ids = {R.id.report_user_info, R.id.buttons_invites_user_info, R.id.buttons_actions_user_info,
                R.id.kickoff_user_info, R.id.block_user_info, R.id.add_friend_user_info,
                R.id.silent_guest_user_info};
        RecyclerView viewers = (RecyclerView) room.findViewById(R.id.list_living_viewers);
        viewers.measure(0, 0);
        viewers.layout(0, 0, 1000, 200);
        // Row 0 of the viewers' list is the viewer itself.
        click(viewers.getChildAt(0));                                   // oneself in the viewers' row
        // Only as many ids as the string has letters are checked, so "GGG" covers just the first
        // three views on one's own card.
        assertVisible(card(), ids, "GGG");
        click(room.findViewById(R.id.avatar_owner_live));    // a viewer looking at the broadcaster
        assertVisible(card(), ids, "VGVGGVV");
        // The broadcaster type is built directly, as no tap in a viewer's room opens it; in that
        // type all seven views show.
        UserInfoDialog broadcaster = new UserInfoDialog(room, LiveRoomState.getInstance().getRoom().getUser(),
                UserInfoDialog.DialogType.DIALOG_TYPE_BROADCASTER);
        broadcaster.show();
        idle();
        assertVisible(broadcaster, ids, "VVVVVVV");
    }

    private static void assertVisible(Dialog dialog, int[] ids, String expected) {
        for (int i = 0; i < expected.length(); i++) {
            // Any letter other than 'V' means GONE, and the message names the index that failed.
            assertEquals("view " + i, expected.charAt(i) == 'V' ? View.VISIBLE : View.GONE, dialog.findViewById(ids[i]).getVisibility());
        }
        // The dialog is dismissed so the next card() call sees a new latest dialog.
        dialog.dismiss();
        idle();
    }

    @Test
    public void inviteWithNothingInFrontBecomesNotificationThatOpensTheApp() throws Exception {
        String[] friend = login(0);
        String[] owner = register();
        // openRoom leaves the owner's session active, so the invite call below is made as the
        // owner.
        openRoom(owner);
        ApiClient.getLiveApi().invite(owner[0], owner[0], new InviteFriendsRequest(Collections.singletonList(friend[0]))).blockingAwait();
        as(friend);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no room activity in front, the invite arrives as a single notification instead of a
        // dialog.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        shadowOf(app).clearNextStartedActivities();
        // Sending the content intent starts the app's activity, whose intent carries the
        // InviteEvent under key_push_event.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        InviteEvent event = (InviteEvent) shadowOf(app).getNextStartedActivity().getSerializableExtra("key_push_event");
        assertEquals(owner[0], event.getRoom().getRoomId());
    }
}
