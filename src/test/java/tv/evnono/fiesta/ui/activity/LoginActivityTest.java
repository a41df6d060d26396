/*
 * Exercises the login screen end to end under Robolectric: each test opens LoginActivity through
 * its static start method, drives it only by tapping visible, enabled views and typing into
 * fields, and then checks AccountManager, LiveRoomState, toasts, posted events and the records
 * that LiveHostServer keeps. Registration, logout and reopening are chained through the same
 * helpers, so the account state from one step carries into the next within a test. Every built
 * activity controller is kept in one list and destroyed after each test. Results that arrive
 * asynchronously are awaited with waitFor on a condition, such as the screen finishing or the
 * error line appearing.
 */
package tv.evnono.fiesta.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LiveHostServer;
import tv.evnono.fiesta.AppTestBase;
import tv.evnono.fiesta.api.events.LoginFailedEvent;
import tv.evnono.fiesta.api.events.LogoutEvent;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.login.LoginType;
import tv.evnono.fiesta.data.login.OnlineState;
import tv.evnono.fiesta.data.model.payment.RechargeRequest;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.payment.OrderStatusEvent;
import tv.evnono.fiesta.payment.RechargeRequestEvent;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.social.SocialManager;
import tv.evnono.fiesta.social.data.SnsType;
import tv.evnono.fiesta.social.data.event.SocialLoginCompletedEvent;
import tv.evnono.fiesta.social.data.event.SocialShareCompletedEvent;
import tv.evnono.fiesta.social.data.login.QQLoginResponse;
import tv.evnono.fiesta.social.data.login.SnsLoginToken;
import tv.evnono.fiesta.social.data.login.WechatLoginResponse;
import tv.evnono.fiesta.social.data.login.WeiboLoginResponse;
import tv.evnono.fiesta.social.data.share.WechatShareContent;
import tv.evnono.fiesta.social.platform.weibo.AssistActivity;

/** The login screen's jobs, driven through its views, the view model, ApiClient and the replacement server. */
public class LoginActivityTest extends AppTestBase {

    /**
     * The same number is used for registering and for signing in, so later steps in a test find
     * the account that register created.
     */
    private static final String PHONE = "13800138000";

    /**
     * Every controller built by show or a test is added here so closeScreens can destroy it, even
     * when a test fails partway through.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * Also called directly by tests and by logOutAndReopen, so one test can close its screens
     * before opening fresh ones.
     */
    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.destroy();
        }
        // Clearing the list means a later call, including the @After one, does not destroy the
        // same controller a second time.
        screens.clear();
    }

    // ------------------------------------------------------------------ one test a job

    @Test
    public void registeredUserLogsInWithPassword() throws Exception {
        // Registering signs the user in, so the test logs out first and checks that no user id
        // remains before it tests password login.
        String uid = register(PHONE, "secret-1");
        LoginActivity screen = logOutAndReopen();
        assertNull(AccountManager.getInstance().getUserId());

        fill(screen, R.id.login_mode_password, PHONE, "secret-1");
        click(screen, R.id.login_submit);
        // A successful login finishes the screen, so isFinishing is the signal that the server
        // round trip completed.
        waitFor(screen::isFinishing);
        assertSignedIn(uid, PHONE);
    }

    @Test
    public void codeLoginSignsIn() throws Exception {
        LoginActivity screen = open();
        fill(screen, R.id.login_mode_code, PHONE, null);
        // The toast is raised by the code request that fill makes in code mode, before submit is
        // tapped.
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.login_submit);
        waitFor(screen::isFinishing);
        // There is no prior registration here, so the id is read back after login; assertSignedIn
        // still rejects a null id.
        assertSignedIn(AccountManager.getInstance().getUserId(), PHONE);
    }

    @Test
    public void forgottenPasswordIsReplaced() throws Exception {
        String uid = register(PHONE, "old-pass");
        LoginActivity screen = logOutAndReopen();
        fill(screen, R.id.login_mode_forget, PHONE, "new-pass");
        click(screen, R.id.login_submit);
        waitFor(screen::isFinishing);
        assertSignedIn(uid, PHONE);

        // The reset is confirmed from both sides: the old password must now be refused and the new
        // one accepted on the same screen.
        LoginActivity again = logOutAndReopen();
        fill(again, R.id.login_mode_password, PHONE, "old-pass");
        click(again, R.id.login_submit);
        // Waiting for the error line rather than a fixed delay lets the failed request finish
        // before the password is retyped.
        waitFor(() -> error(again) != null);
        type(again, R.id.login_password, "new-pass");
        click(again, R.id.login_submit);
        waitFor(again::isFinishing);
        assertSignedIn(uid, PHONE);
    }

    @Test
    public void socialButtonsFailWithoutTheirApps() throws Exception {
        LoginActivity screen = open();
        // With no client app installed, the first two buttons fail at once and report through the
        // same error line.
        click(screen, R.id.login_wechat);
        assertEquals("未安装微信", error(screen));
        click(screen, R.id.login_qq);
        assertEquals("QQ app id is not set", error(screen));

        click(screen, R.id.login_weibo);
        // Robolectric records started activities instead of launching them, so the assist screen
        // is built from the captured intent by hand.
        Intent assist = shadowOf(screen).getNextStartedActivity();
        assertEquals(AssistActivity.class.getName(), assist.getComponent().getClassName());
        ActivityController<AssistActivity> weibo = Robolectric.buildActivity(AssistActivity.class, assist);
        screens.add(weibo);
        weibo.setup();
        // Idling the main looper runs the work the assist screen posts, which finishes it and
        // sends the failure back to the login screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(weibo.get().isFinishing());
        assertEquals("Weibo app key is not set", error(screen));
        // A failed social login leaves the screen open and signs nobody in.
        assertFalse(screen.isFinishing());
        assertNull(AccountManager.getInstance().getUserId());
    }

    @Test
    public void mistakesAreShownAndTheUserTriesAgain() throws Exception {
        String uid = register(PHONE, "secret-1");
        LoginActivity screen = logOutAndReopen();
        // Empty fields are checked locally, one at a time, in order: the phone first, then the
        // password, each before any request is sent.
        click(screen, R.id.login_mode_password);
        click(screen, R.id.login_submit);
        assertEquals("请输入手机号", error(screen));
        type(screen, R.id.login_phone, PHONE);
        click(screen, R.id.login_submit);
        assertEquals("请输入密码", error(screen));
        type(screen, R.id.login_password, "wrong");
        click(screen, R.id.login_submit);
        // A wrong password reaches the server; the code and message from its reply show up in the
        // toast.
        waitFor(() -> error(screen) != null);
        assertEquals("1010005:手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        fill(screen, R.id.login_mode_code, PHONE, null);
        String code = LiveHostServer.lastCode(PHONE);
        type(screen, R.id.login_code, "");
        click(screen, R.id.login_submit);
        assertEquals("请输入验证码", error(screen));
        // Picks a six-digit code that differs from the real one: if the real code is 000000 the
        // test types 000001, otherwise 000000, so the mismatch is certain.
        type(screen, R.id.login_code, code.equals("000000") ? "000001" : "000000");
        click(screen, R.id.login_submit);
        waitFor(() -> error(screen) != null);
        assertEquals("1010004:验证码错误", ShadowToast.getTextOfLatestToast());
        // The screen stays usable after both failures, and the correct code still signs the same
        // account in.
        type(screen, R.id.login_code, code);
        click(screen, R.id.login_submit);
        waitFor(screen::isFinishing);
        assertSignedIn(uid, PHONE);
    }

    @Test
    public void wechatShareAndPayDoNotGoOutWithoutTheApp() throws Exception {
        LoginActivity screen = open();
        fill(screen, R.id.login_mode_code, PHONE, null);
        click(screen, R.id.login_submit);
        waitFor(screen::isFinishing);
        String uid = AccountManager.getInstance().getUserId();

        List<Object> events = new CopyOnWriteArrayList<>();
        // Records every event on the bus; the copy-on-write list lets waitForEvent iterate while
        // further events are appended.
        EventBus.getInstance().getObservable().subscribe(events::add);
        WechatShareContent content = new WechatShareContent();
        content.setType(WechatShareContent.share_type.WebPage);
        content.setTitle("title");
        content.setWeb_url("https://app.livehost.example/");
        // Sharing without the client app still completes, but with the failed-send code and the
        // same message the login button shows.
        SocialManager.getInstance().shareToWechat(screen, SnsType.WECHAT, content);
        SocialShareCompletedEvent shared = (SocialShareCompletedEvent) waitForEvent(events, SocialShareCompletedEvent.class);
        assertEquals(BaseResp.ErrCode.ERR_SENT_FAILED, shared.getCode());
        assertEquals("未安装微信", shared.getDesc());

        RechargeRequest request = new RechargeRequest();
        request.setUId(uid);
        request.setGoodId("101");
        request.setQuantity(1);
        request.setChannelId(RechargeRequest.CHANNEL_ID_WECHAT);
        // A recharge request creates an order on the server before the client payment step fails.
        EventBus.getInstance().post(new RechargeRequestEvent(request));
        OrderStatusEvent status = (OrderStatusEvent) waitForEvent(events, OrderStatusEvent.class);
        // The event reports status 2 while the server's order for the same user reads status 1,
        // and the balance stays at 0, so nothing is credited.
        assertEquals(2, status.getOrderStatus());
        assertEquals("未安装微信", status.getMessage());
        String orderNo = LiveHostServer.lastOrderNo(uid);
        assertEquals(1, ApiClient.getPaymentApi().queryOrder(orderNo).blockingFirst().getOrderStatus());
        assertEquals(0, LiveHostServer.balance(uid));
    }

    // ------------------------------------------------------------------ rules under them

    @Test
    public void startOpensOneScreenFromAnyThreadAndContext() throws Exception {
        // Starting from a worker thread with no context must still produce one intent on the
        // application, flagged for a new task.
        Thread worker = new Thread(() -> LoginActivity.start(null));
        worker.start();
        worker.join();
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), first.getComponent().getClassName());
        assertTrue((first.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A second start while the first intent is pending adds no new intent.
        LoginActivity.start(app);
        assertNull(shadowOf(app).getNextStartedActivity());

        show(first);
        // Once the screen is shown, start still does nothing, so only one login screen exists at a
        // time.
        LoginActivity.start(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        // After the screen is destroyed, start works again; from an activity context the intent
        // carries no new-task flag.
        closeScreens();

        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        screens.add(host);
        LoginActivity.start(host.get());
        Intent second = shadowOf(host.get()).getNextStartedActivity();
        assertNotNull(second);
        assertEquals(0, second.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        show(second);
    }

    @Test
    public void eachModeShowsTheFieldsItSends() throws Exception {
        LoginActivity screen = open();
        // Before a mode is picked, the phone field, submit button, password and code row are all
        // hidden.
        assertShown(screen, false, false, false);

        click(screen, R.id.login_mode_password);
        assertShown(screen, true, true, false);
        assertEquals("登录", ((Button) screen.findViewById(R.id.login_submit)).getText().toString());
        // The active mode's button is disabled, which is why fill only taps a mode button when it
        // is enabled.
        assertFalse(screen.findViewById(R.id.login_mode_password).isEnabled());

        click(screen, R.id.login_mode_code);
        assertShown(screen, true, false, true);
        assertTrue(screen.findViewById(R.id.login_mode_password).isEnabled());
        assertFalse(screen.findViewById(R.id.login_mode_code).isEnabled());

        click(screen, R.id.login_mode_register);
        assertShown(screen, true, true, true);
        assertEquals("注册", ((Button) screen.findViewById(R.id.login_submit)).getText().toString());

        click(screen, R.id.login_mode_forget);
        assertShown(screen, true, true, true);
        assertEquals("重置密码", ((Button) screen.findViewById(R.id.login_submit)).getText().toString());
    }

    @Test
    public void codeRequestFailuresAreShown() throws Exception {
        register(PHONE, "secret-1");
        LoginActivity screen = logOutAndReopen();
        click(screen, R.id.login_mode_code);
        // The missing-phone check applies to the code request button too, before any request is
        // sent.
        click(screen, R.id.login_request_code);
        assertEquals("请输入手机号", error(screen));
        type(screen, R.id.login_phone, "12345");
        click(screen, R.id.login_request_code);
        waitFor(() -> error(screen) != null);
        assertEquals("1010001:手机号格式不正确", ShadowToast.getTextOfLatestToast());

        // Register and forget-password modes check registration on the server in opposite
        // directions, so a registered and an unregistered number each fail in one of them.
        click(screen, R.id.login_mode_register);
        type(screen, R.id.login_phone, PHONE);
        click(screen, R.id.login_request_code);
        waitFor(() -> error(screen) != null);
        assertEquals("1010002:该手机号已注册，请直接登录", ShadowToast.getTextOfLatestToast());

        click(screen, R.id.login_mode_forget);
        type(screen, R.id.login_phone, "13900139000");
        click(screen, R.id.login_request_code);
        waitFor(() -> error(screen) != null);
        assertEquals("1010003:该手机号未注册", ShadowToast.getTextOfLatestToast());
        // None of the three failed requests stored a code token.
        assertNull(AccountManager.getInstance().getCodeToken());
    }

    @Test
    public void onlyTheLatestCodeForItsPurposeSignsIn() throws Exception {
        LoginActivity screen = open();
        // The code fetched here was requested for registration; it is typed into code-login mode
        // without being submitted for registration.
        fill(screen, R.id.login_mode_register, PHONE, "secret-1");
        String registerCode = LiveHostServer.lastCode(PHONE);
        click(screen, R.id.login_mode_code);
        type(screen, R.id.login_code, registerCode);
        click(screen, R.id.login_submit);
        waitFor(() -> error(screen) != null);
        // A code is only valid for the purpose it was requested for, so the registration code is
        // refused in code-login mode.
        assertEquals("1010007:验证码已失效，请重新获取", ShadowToast.getTextOfLatestToast());

        fill(screen, R.id.login_mode_code, PHONE, null);
        String first = LiveHostServer.lastCode(PHONE);
        // Requesting again in the same mode invalidates the first code, so only the latest one
        // signs in.
        fill(screen, R.id.login_mode_code, PHONE, null);
        type(screen, R.id.login_code, first);
        click(screen, R.id.login_submit);
        waitFor(() -> error(screen) != null);
        assertFalse(screen.isFinishing());
        type(screen, R.id.login_code, LiveHostServer.lastCode(PHONE));
        click(screen, R.id.login_submit);
        waitFor(screen::isFinishing);
        assertSignedIn(AccountManager.getInstance().getUserId(), PHONE);
    }

    @Test
    public void socialSignInsGoToTheirPlatformsEndpoint() throws Exception {
        // One token for each of the three platforms; each must sign in through the social path and
        // produce a different user id.
        SnsLoginToken[] tokens = {
                new WechatLoginResponse("wx-token", 7200, "wx-refresh", "open-1", "snsapi_userinfo", "union-1"),
                new QQLoginResponse("pay", "qq-token", "pf", "pfkey", 7200, "open-1", 0, ""),
                new WeiboLoginResponse(Oauth2AccessToken.parseAccessToken(
                        "{\"uid\":\"open-1\",\"access_token\":\"wb-token\",\"refresh_token\":\"wb-refresh\"}"))};
        List<String> uids = new ArrayList<>();
        LoginActivity screen = open();
        for (SnsLoginToken token : tokens) {
            EventBus.getInstance().post(new SocialLoginCompletedEvent(token));
            LoginActivity current = screen;
            waitFor(current::isFinishing);
            assertEquals(LoginType.SNS, AccountManager.getInstance().getLoginType());
            assertEquals(OnlineState.ONLINE, LiveRoomState.getInstance().getConnectionState());
            assertNull(AccountManager.getInstance().getUser().mPhone);
            // A repeated id would mean two platforms resolved to the same account.
            assertFalse(uids.contains(AccountManager.getInstance().getUserId()));
            uids.add(AccountManager.getInstance().getUserId());
            // Logging out reopens the screen for the next token; after the loop this screen is
            // used for the failure cases.
            screen = logOutAndReopen();
        }

        // A failed social login shows its description in the error line, and a generic login
        // failure shows a fixed message; neither closes the screen.
        EventBus.getInstance().post(new SocialLoginCompletedEvent(-2, "user cancel"));
        assertEquals("user cancel", error(screen));
        EventBus.getInstance().post(new LoginFailedEvent());
        assertEquals("登录失败", error(screen));
        assertFalse(screen.isFinishing());
    }

    // ------------------------------------------------------------------ driving the screen

    /** As a caller opens it: LoginActivity.start, then the screen its intent starts. */
    private LoginActivity open() {
        LoginActivity.start(app);
        // The intent is taken from the application's started-activity queue, so start must have
        // queued exactly one.
        return show(shadowOf(app).getNextStartedActivity());
    }

    private LoginActivity show(Intent intent) {
        assertNotNull(intent);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent);
        screens.add(controller);
        // setup runs create, start and resume, so the views exist and respond to taps when this
        // returns.
        return controller.setup().get();
    }

    /** Closes the screens and logs out; the logout opens the login screen again. */
    private LoginActivity logOutAndReopen() {
        closeScreens();
        EventBus.getInstance().post(new LogoutEvent());
        // The logout handler itself starts the login screen; this reads the intent it queued on
        // the application.
        return show(shadowOf(app).getNextStartedActivity());
    }

    private String register(String phone, String password) throws Exception {
        LoginActivity screen = open();
        fill(screen, R.id.login_mode_register, phone, password);
        click(screen, R.id.login_submit);
        waitFor(screen::isFinishing);
        return AccountManager.getInstance().getUserId();
    }

    /** Picks the mode and types phone and password; where the mode has a code, requests it and types it in. */
    private void fill(LoginActivity screen, int mode, String phone, String password) throws Exception {
        // The current mode's button is disabled and click refuses disabled views, so it is only
        // tapped when it is not already active.
        if (screen.findViewById(mode).isEnabled()) {
            click(screen, mode);
        }
        type(screen, R.id.login_phone, phone);
        if (password != null) {
            type(screen, R.id.login_password, password);
        }
        // Whether a code is needed is read from the code row's visibility, matching what the user
        // would see, not from the mode id.
        if (screen.findViewById(R.id.login_code_row).getVisibility() == View.VISIBLE) {
            // Waiting for the code token to change, not just to become non-null, keeps a token
            // left from an earlier request from ending the wait early; Objects.equals also handles
            // the null start.
            String before = AccountManager.getInstance().getCodeToken();
            click(screen, R.id.login_request_code);
            waitFor(() -> !Objects.equals(before, AccountManager.getInstance().getCodeToken()));
            // The code the server issued for this number is typed in, so every mode with a code
            // row reaches submit with a valid code.
            type(screen, R.id.login_code, LiveHostServer.lastCode(phone));
        }
    }

    /** Taps a view the user can see and tap. */
    private static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        // Fails the test if the view is hidden or disabled, so tests cannot tap what a user could
        // not.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        // Idling runs whatever the click posted to the main thread before the test checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** The error line's text, or null while it is hidden. */
    private static String error(LoginActivity screen) {
        TextView error = (TextView) screen.findViewById(R.id.login_error);
        // Returning null while hidden lets waitFor conditions use error(screen) != null as the
        // sign that a failure was shown.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private static void assertShown(LoginActivity screen, boolean phone, boolean password, boolean code) {
        assertEquals(phone, screen.findViewById(R.id.login_phone).getVisibility() == View.VISIBLE);
        assertEquals(phone, screen.findViewById(R.id.login_submit).getVisibility() == View.VISIBLE);
        assertEquals(password, screen.findViewById(R.id.login_password).getVisibility() == View.VISIBLE);
        assertEquals(code, screen.findViewById(R.id.login_code_row).getVisibility() == View.VISIBLE);
    }

    private static void assertSignedIn(String uid, String phone) {
        assertNotNull(uid);
        assertEquals(uid, AccountManager.getInstance().getUserId());
        // The phone number is stored on the user only for phone-based login; social logins leave
        // it null.
        assertEquals(phone, AccountManager.getInstance().getUser().mPhone);
        assertEquals(LoginType.PHONE, AccountManager.getInstance().getLoginType());
        // Login is complete only when the live connection state is online as well as the account
        // being set.
        assertEquals(OnlineState.ONLINE, LiveRoomState.getInstance().getConnectionState());
    }

    private static Object waitForEvent(List<Object> events, Class<?> type) throws Exception {
        // The first event of the type is returned, so events posted earlier in the same test can
        // satisfy a later wait.
        waitFor(() -> events.stream().anyMatch(type::isInstance));
        return events.stream().filter(type::isInstance).findFirst().get();
    }
}
