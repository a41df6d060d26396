/*
 * Routes account and presence events from the app event bus to server calls and shared state.
 * handleEvent matches the event type, starts its work and returns false for types it does not
 * know, so other handlers can try them. Going online is a chain: an ActivityResumeEvent sends the
 * online request, success starts a five-minute heartbeat and posts a LoginEvent, and that event
 * loads the user, accounts and friends and subscribes to the user's MQTT topic. The connection
 * state in LiveRoomState, the lock and the heartbeat Disposable kept in EventManager are shared
 * between these paths, and most network results are handled on the main thread.
 */
package tv.evnono.fiesta.api.events;

import android.util.Log;

import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.evnono.fiesta.XQApp;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.MqttManager;
import tv.evnono.fiesta.data.login.LoginType;
import tv.evnono.fiesta.data.login.OnlineState;
import tv.evnono.fiesta.data.model.live.HeartbeatRequest;
import tv.evnono.fiesta.data.model.live.OnlineRequest;
import tv.evnono.fiesta.data.model.live.UserStatus;
import tv.evnono.fiesta.data.model.payment.Account;
import tv.evnono.fiesta.data.model.user.Friend;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.event.EventManager;
import tv.evnono.fiesta.api.models.EventMarker;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.social.data.login.WechatLoginResponse;
import tv.evnono.fiesta.ui.activity.LoginActivity;

public class AccountEventHandler {

    /**
     * Guards the check-and-set of the connection state in handleOnline, so two callers cannot both
     * start an online request.
     */
    private final static Object lock = new Object();

    /**
     * Loads the current user's profile on an io thread and stores it in AccountManager on the main
     * thread.
     */
    private static void fetchUser(final Object event) {
        ApiClient
                .getUserApi()
                .getUser(AccountManager.getInstance().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        AccountManager.getInstance().setUser(user);
                    }
                });
    }

    private static void handleOnline(final Object event) {
        // Only one online request may be in flight at a time. If the state is already
        // ONLINE_REQUESTING this call returns; otherwise it claims that state before leaving the
        // lock. The callbacks below later set the state to ONLINE or OFFLINE.
        synchronized (lock) {
            // 通知服务器上线
            if (OnlineState.ONLINE_REQUESTING == LiveRoomState.getInstance().getConnectionState()) {
                return;
            }
            else {
                LiveRoomState.getInstance().setConnectionState(OnlineState.ONLINE_REQUESTING);
            }
        }

        final AccountManager accountManager = AccountManager.getInstance();

        OnlineRequest request = null;

        // Phone logins send only the login type value. SNS logins send the token's open id and
        // access token, and WeChat also sends the union id, for which the token is cast to
        // WechatLoginResponse.
        if (accountManager.getLoginType() == LoginType.PHONE) {
            request = new OnlineRequest(LoginType.PHONE.getValue());
        }
        else {
            switch (accountManager.getSnsToken().getSnsType()) {
                case WECHAT:
                    request = new OnlineRequest(
                            accountManager.getSnsToken().getOpenId(),
                            accountManager.getSnsToken().getAccessToken(),
                            ((WechatLoginResponse) accountManager.getSnsToken()).getUnionId(),
                            LoginType.PHONE.getValue()
                    );
                    break;
                case WEIBO:
                case QQ:
                    request = new OnlineRequest(
                            accountManager.getSnsToken().getOpenId(),
                            accountManager.getSnsToken().getAccessToken(),
                            LoginType.PHONE.getValue()
                    );
                    break;
            }
        }

        // SNS types other than WECHAT, WEIBO and QQ leave request null, so no online call is made.
        if (null == request) {
            return;
        }

        ApiClient
                .getLiveApi()
                .online(accountManager.getUserId(), request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<UserStatus>() {
                    @Override
                    public void accept(UserStatus status) throws Exception {
                        if (AppConfig.logEnabled) {
                            Log.d("AccountHandler", String.format("event %s", event.getClass().getName()));
                        }
                        // Both ActivityResumeEvent and OnlineRetryEvent reach this callback and
                        // both set ONLINE. Only a resume event goes on to start the heartbeat and
                        // post LoginEvent.
                        LiveRoomState.getInstance().setConnectionState(OnlineState.ONLINE);
                        LiveRoomState.getInstance().setUserStatus(status);

                        if (event instanceof ActivityResumeEvent) {
                            // A non-null stored subscription means a heartbeat is already running,
                            // so a later resume starts no second timer and posts no second
                            // LoginEvent.
                            if (null == EventManager.getInstance().getSubscription()) {
                                // 开启心跳
                                Disposable heartbeatDisposable = Observable.interval(5, TimeUnit.MINUTES, Schedulers.newThread())
                                        .subscribe(new Consumer<Long>() {
                                            @Override
                                            public void accept(Long tick) throws Exception {
                                                // Observable.interval first fires after one full
                                                // period, so the first heartbeat goes out five
                                                // minutes after going online and then every five
                                                // minutes. Each result is stored from an io thread
                                                // rather than the main thread.
                                                ApiClient.getLiveApi()
                                                        .heartbeat(AccountManager.getInstance().getUserId(), new HeartbeatRequest(0, 0))
                                                        .subscribeOn(Schedulers.io())
                                                        .observeOn(Schedulers.io())
                                                        .subscribe(new Consumer<UserStatus>() {
                                                            @Override
                                                            public void accept(UserStatus heartbeatStatus) throws Exception {
                                                                LiveRoomState.getInstance().setUserStatus(heartbeatStatus);
                                                            }
                                                        });
                                            }
                                        });
                                // The disposable is stored so cancelHeartbeat can stop it on
                                // offline or logout. handleEvent handles the LoginEvent posted
                                // next and loads the account data.
                                EventManager.getInstance().setSubscription(heartbeatDisposable);
                                // 通知上线
                                EventBus.getInstance().post(new LoginEvent());
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed resume posts LoginFailedEvent. A failed retry posts
                        // LogoutEvent, which clears the account and opens the login screen. In
                        // both cases the state drops to OFFLINE, so the guard above lets a later
                        // call try again.
                        if (event instanceof ActivityResumeEvent) {
                            EventBus.getInstance().post(new LoginFailedEvent());
                        }
                        else {
                            EventBus.getInstance().post(new LogoutEvent());
                        }

                        LiveRoomState.getInstance().setConnectionState(OnlineState.OFFLINE);
                    }
                });
    }

    /**
     * Reloads the friend list into AccountManager. It runs after login and on FriendsChangedEvent.
     */
    private static void fetchFriends() {
        ApiClient.getUserApi()
                .getFriends(AccountManager.getInstance().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Friend>>() {
                    @Override
                    public void accept(List<Friend> friends) throws Exception {
                        AccountManager.getInstance().setFriends(friends);
                    }
                });
    }

    private static void fetchAccounts() {
        ApiClient.getPaymentApi()
                .queryAccount(AccountManager.getInstance().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<Account>>() {
                    @Override
                    public void accept(List<Account> accounts) throws Exception {
                        AccountManager accountManager = AccountManager.getInstance();

                        // CONSUMER accounts become the primary account and INCOME accounts the
                        // secondary one, and other types are ignored. A later account of the same
                        // type replaces an earlier one, and an empty list leaves both unchanged.
                        for (Account account : accounts) {
                            switch (account.getType()) {
                                case Account.ACCOUNT_TYPE_CONSUMER:
                                    accountManager.setPrimaryAccount(account);
                                    break;
                                case Account.ACCOUNT_TYPE_INCOME:
                                    accountManager.setSecondaryAccount(account);
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Returns true as soon as the event type is one handled here, before the async work finishes,
     * while false lets EventManager offer the event to the next handler. The branches only start
     * requests and return at once.
     */
    public static boolean handleEvent(final Object event) {
        boolean done = true;

        if (event instanceof ActivityResumeEvent) {
            handleOnline(event);
        }
        else if (event instanceof LoginEvent) {
            // The three fetches run in parallel and may complete in any order.
            fetchUser(event);
            fetchAccounts();
            fetchFriends();

            MqttManager.getInstance().connect();
            // '#' is the MQTT multi-level wildcard. For user id 42 the topic /user/42/# covers
            // every subtopic under that user.
            MqttManager.getInstance().subscribe(String.format("/user/%s/#", AccountManager.getInstance().getUserId()));
        }
        else if (event instanceof OfflineEvent) {
            // Stops the periodic heartbeat first, so the timer does not keep sending heartbeats
            // after going offline.
            cancelHeartbeat();

            ApiClient
                    .getLiveApi()
                    .offline(AccountManager.getInstance().getUserId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onComplete() {
                            // Only a successful offline call clears the user status. Errors are
                            // ignored and the old status stays.
                            LiveRoomState.getInstance().setUserStatus(null);
                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    });
        }
        else if (event instanceof LogoutEvent) {
            cancelHeartbeat();

            // Uses the same topic format as the login branch so the two strings match, and it is
            // built before AccountManager.clear() runs.
            MqttManager.getInstance().unsubscribe(String.format("/user/%s/#", AccountManager.getInstance().getUserId()));
            MqttManager.getInstance().disconnect();
            AccountManager.getInstance().clear();

            if (AppConfig.logEnabled) {
                Log.d("AccountHandler", "call login when logout");
            }
            // Opens the login screen from whichever activity XQApp reports as current.
            LoginActivity.start(XQApp.getCurrentActivity());
        }
        else if (event instanceof HeartbeatEvent) {
            // Sends a single heartbeat outside the timer and stores its result on the main thread.
            ApiClient.getLiveApi()
                    .heartbeat(AccountManager.getInstance().getUserId(), new HeartbeatRequest(0, 0))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<UserStatus>() {
                        @Override
                        public void accept(UserStatus status) throws Exception {
                            LiveRoomState.getInstance().setUserStatus(status);
                        }
                    });
        }
        else if (event instanceof FriendsChangedEvent) {
            fetchFriends();
        }
        else if (event instanceof OnlineRetryEvent) {
            // Retries take the same path as a resume. On success they start no heartbeat, and on
            // failure they post LogoutEvent instead of LoginFailedEvent.
            handleOnline(event);
        }
        else if (event instanceof EventMarker) {
            // EventMarker events refresh the account list.
            fetchAccounts();
        }
        else {
            done = false;
        }

        return done;
    }

    /**
     * Disposes the running heartbeat and clears the stored reference. It does nothing if no
     * subscription is stored or the stored one is already disposed.
     */
    private static void cancelHeartbeat() {
        Disposable disposable = EventManager.getInstance().getSubscription();
        if (null != disposable && !disposable.isDisposed()) {
            disposable.dispose();
            EventManager.getInstance().setSubscription(null);
        }
    }

}
