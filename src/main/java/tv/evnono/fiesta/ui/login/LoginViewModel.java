/*
 * Runs the login screen's network work. Phone flows (password, auth code, register, password
 * reset) call the login API directly. Social logins are started through SocialManager and finished
 * when a SocialLoginCompletedEvent arrives on the shared event bus. A successful login stores the
 * uid, fetches and stores the user in AccountManager, then posts an ActivityResumeEvent; failures
 * go back to the activity through onLoginFailed. The constructor opens the bus subscription and
 * destroy() closes it, and the code-based modes rely on requestAuthCode having stored a code token
 * first.
 */
package tv.evnono.fiesta.ui.login;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.util.HexUtil;
import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.login.LoginType;
import tv.evnono.fiesta.data.model.CodeToken;
import tv.evnono.fiesta.data.model.Phone;
import tv.evnono.fiesta.data.model.Uid;
import tv.evnono.fiesta.data.model.login.CodeLogin;
import tv.evnono.fiesta.data.model.login.PhoneLogin;
import tv.evnono.fiesta.data.model.login.PwdWithCode;
import tv.evnono.fiesta.data.model.login.SnsLoginReq;
import tv.evnono.fiesta.data.model.login.WechatLoginReq;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.api.events.ActivityResumeEvent;
import tv.evnono.fiesta.api.events.LoginEvent;
import tv.evnono.fiesta.api.events.LoginFailedEvent;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.network.http.LoginAPI;
import tv.evnono.fiesta.social.SocialManager;
import tv.evnono.fiesta.social.data.SnsType;
import tv.evnono.fiesta.social.data.event.SocialLoginCompletedEvent;
import tv.evnono.fiesta.social.data.login.SnsLoginToken;
import tv.evnono.fiesta.social.data.login.WechatLoginResponse;
import tv.evnono.fiesta.ui.activity.LoginActivity;
import tv.evnono.fiesta.init.DensityUtils;

public class LoginViewModel {

    /**
     * Receives every result callback and anchors the loading dialog; held for the whole life of
     * this model.
     */
    private LoginActivity activity;
    private AccountManager userRepository;
    private SocialManager socialManager;
    private LoginAPI loginApi;
    /**
     * Only the event bus subscription is kept, so destroy() does not cancel HTTP requests that are
     * already running.
     */
    private Disposable subscription;

    public LoginViewModel(LoginActivity activity) {
        if (AppConfig.logEnabled) {
            Log.d("LoginViewModel", String.format("%s create for %s", this.toString(), activity.toString()));
        }

        this.activity = activity;
        this.userRepository = AccountManager.getInstance();
        this.socialManager = SocialManager.getInstance();
        this.loginApi = ApiClient.getLoginApi();
        // Events are handled on whatever thread posts them to the bus; event types not matched
        // below are ignored.
        this.subscription = EventBus.getInstance().getObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) throws Exception {
                        if (event instanceof SocialLoginCompletedEvent)
                            onSocialLoginCompleted((SocialLoginCompletedEvent) event);
                        else if (event instanceof LoginEvent)
                            onOnlineCompleted((LoginEvent) event);
                        else if (event instanceof LoginFailedEvent)
                            onLoginFailedEvent((LoginFailedEvent) event);
                    }
                });
    }

    public void destroy() {
        // Without this dispose the bus would keep delivering login events to this model and its
        // activity after the screen closes.
        if (subscription != null && !subscription.isDisposed()) subscription.dispose();
        // Also hides the dialog shown by the social login pipeline, in case the screen closes
        // before that pipeline's doFinally runs.
        DensityUtils.hideLoading(activity);
    }

    public void loginWithWechat() {
        // Only starts the platform's authorization; its result comes back later as a
        // SocialLoginCompletedEvent handled by onSocialLoginCompleted.
        socialManager.registerPlatform(activity, SnsType.WECHAT);
    }

    public void loginWithQQ() {
        socialManager.registerPlatform(activity, SnsType.QQ);
    }

    public void loginWithWeibo() {
        socialManager.registerPlatform(activity, SnsType.WEIBO);
    }

    public void loginWithCode(String code) {
        // No phone is sent: the server matches the code against the code token that
        // requestAuthCode stored.
        login(LoginMode.CODE_MODE, null, null, code);
    }

    public void loginWithPassword(String phone, String password) {
        login(LoginMode.PASSWORD_MODE, phone, password, null);
    }

    /**
     * Unhandled modes such as CHOOSE_MODE reach the default branch and report a failure without
     * sending a request.
     */
    public void login(LoginMode mode, String phone, String password, String code) {
        Observable<Uid> request;
        switch (mode) {
            case PASSWORD_MODE:
                // The password is sent as HexUtil.hash(password), never as plain text.
                request = loginApi.loginWithPassword(new PhoneLogin(phone, HexUtil.hash(password)));
                break;
            case CODE_MODE:
                // Reads the token saved by requestAuthCode; the code is only valid against the
                // token issued with it.
                request = loginApi.loginWithCode(userRepository.getCodeToken(), new CodeLogin(code));
                break;
            case REGISTER_MODE:
                // Registration and password reset both send code plus new password, and both
                // return a uid, so they finish exactly like a login.
                request = loginApi.register(userRepository.getCodeToken(), new PwdWithCode(code, password));
                break;
            case FORGET_MODE:
                request = loginApi.changePassword(userRepository.getCodeToken(), new PwdWithCode(code, password));
                break;
            default:
                activity.onLoginFailed("Unknown Login Type!");
                return;
        }
        // Set before the request runs, so it stays PHONE even if the login then fails.
        userRepository.setLoginType(LoginType.PHONE);
        // The uid response is chained into a user lookup; subscribeOn applies to both requests, so
        // both run on the io scheduler.
        request.flatMap(new Function<Uid, Observable<User>>() {
                    @Override
                    public Observable<User> apply(Uid uid) throws Exception {
                        // The uid is stored before the user is fetched, so it persists even if
                        // getUser fails.
                        userRepository.setUid(uid.uid);
                        return ApiClient.getUserApi().getUser(uid.uid);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        userRepository.setUser(user);
                        // Success is signalled only through this bus event; the activity gets no
                        // direct callback.
                        EventBus.getInstance().post(new ActivityResumeEvent(activity));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // getMessage() can be null, so onLoginFailed must accept a null message.
                        activity.onLoginFailed(throwable.getMessage());
                    }
                });
    }

    /**
     * Only CODE_MODE, REGISTER_MODE and FORGET_MODE request a code; any other mode returns with no
     * callback at all.
     */
    public void requestAuthCode(String phone, LoginMode mode) {
        Observable<CodeToken> request;
        Phone phoneModel = new Phone(phone);
        switch (mode) {
            case CODE_MODE:
                request = loginApi.loginWithCode(phoneModel);
                break;
            case REGISTER_MODE:
                request = loginApi.register(phoneModel);
                break;
            case FORGET_MODE:
                request = loginApi.changePassword(phoneModel);
                break;
            default:
                return;
        }
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CodeToken>() {
                    @Override
                    public void accept(CodeToken codeToken) throws Exception {
                        // Saved before notifying the activity, so a login() triggered from
                        // onAuthCodeSent already finds the token.
                        userRepository.setCodeToken(codeToken.token);
                        activity.onAuthCodeSent();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        activity.onAuthCodeFailed(throwable.getMessage());
                    }
                });
    }

    private void onSocialLoginCompleted(SocialLoginCompletedEvent event) {
        // Code 0 means the platform authorized; any other code is reported with the event's
        // description.
        if (event.getCode() == 0) {
            SnsLoginToken token = event.getToken();
            // Login type and SNS token are saved before the server login, so they persist even if
            // that login fails.
            userRepository.setLoginType(LoginType.SNS);
            userRepository.setSnsToken(token);
            Observable<Uid> request;
            switch (token.getSnsType()) {
                case WECHAT:
                    // The WeChat request also carries the union id, read by casting the token to
                    // WechatLoginResponse.
                    request = loginApi.loginWithWechat(new WechatLoginReq(token.getOpenId(),
                            token.getAccessToken(), ((WechatLoginResponse) token).getUnionId()));
                    break;
                case QQ:
                    request = loginApi.loginWithQQ(new SnsLoginReq(token.getOpenId(), token.getAccessToken()));
                    break;
                case WEIBO:
                    request = loginApi.loginWithWeibo(new SnsLoginReq(token.getOpenId(), token.getAccessToken()));
                    break;
                default:
                    return;
            }
            if (request != null)
                request.flatMap(new Function<Uid, ObservableSource<User>>() {
                            @Override
                            public ObservableSource<User> apply(Uid uid) throws Exception {
                                userRepository.setUid(uid.uid);
                                return ApiClient.getUserApi().getUser(uid.uid);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(new Consumer<Disposable>() {
                            @Override
                            public void accept(Disposable disposable) throws Exception {
                                DensityUtils.showLoading(activity);
                            }
                        })
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                DensityUtils.hideLoading(activity);
                            }
                        })
                        .subscribe(new Consumer<User>() {
                                 @Override
                                 public void accept(User user) throws Exception {
                                     // Same completion as the phone flow: store the user, then
                                     // signal success over the bus.
                                     userRepository.setUser(user);
                                     EventBus.getInstance().post(new ActivityResumeEvent(activity));
                                 }
                             },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        activity.onLoginFailed(throwable.getMessage());
                                    }
                                });
        } else {
            activity.onLoginFailed(event.getDesc());
        }
    }

    /**
     * A LoginEvent means login is complete, so the screen is closed.
     */
    private void onOnlineCompleted(LoginEvent loginEvent) {
        if (AppConfig.logEnabled) {
            Log.d(getClass().getSimpleName(), "Online completed");
        }
        // finish() is posted to the UI thread because the bus may deliver this event on a
        // background thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.logEnabled) {
                    Log.d("LoginViewModel", String.format("%s close %s ", LoginViewModel.this.toString(), activity.toString()));
                }
                activity.finish();
            }
        });
    }

    private void onLoginFailedEvent(LoginFailedEvent failedEvent) {
        // Passes no message, so the activity shows its own generic failure text.
        activity.onLoginFailed(null);
    }

    /**
     * CHOOSE_MODE has no case in login or requestAuthCode, so it never sends a request.
     */
    public enum LoginMode {
        CHOOSE_MODE, PASSWORD_MODE, CODE_MODE, REGISTER_MODE, FORGET_MODE
    }
}
