/*
 * Connects the app-wide rx EventBus to the one attached XQCordovaPlugin. The constructor
 * subscribes to login, login-failure and logout events and turns each into a plugin callback; a
 * LoginEvent also reposts the event that sendEvent held while the room connection was not online.
 * refreshSession logs an SNS account in again on an IO thread and reports the outcome on the main
 * thread, or only posts a resume event for phone accounts. dispose ends the subscription and drops
 * the plugin, after which evaluateJs does nothing and getActivity returns null.
 */
package tv.evnono.fiesta;

import android.app.Activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import tv.evnono.fiesta.api.events.ActivityResumeEvent;
import tv.evnono.fiesta.api.events.LoginEvent;
import tv.evnono.fiesta.api.events.LoginFailedEvent;
import tv.evnono.fiesta.api.events.LogoutEvent;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.login.LoginType;
import tv.evnono.fiesta.data.login.OnlineState;
import tv.evnono.fiesta.social.SocialManager;
import tv.evnono.fiesta.social.data.login.SnsLoginToken;

class PluginBridge  {
    private XQCordovaPlugin plugin;
    private Disposable loginSubscription;
    /**
     * Holds a single event: a second sendEvent while offline replaces the first.
     */
    private Object pendingEvent;

    PluginBridge(XQCordovaPlugin target) {
        this.plugin = target;

        // No scheduler is set, so the consumer runs on whatever thread posts to the EventBus.
        loginSubscription = EventBus.getInstance().getObservable().subscribe(
                new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof LoginEvent) {
                            plugin.onOnlineCompleted();
                            // The held event is posted after the plugin hears it is online, then
                            // cleared so it is sent only once.
                            if (pendingEvent != null) {
                                EventBus.getInstance().post(pendingEvent);
                                pendingEvent = null;
                            }
                        } else if (o instanceof LoginFailedEvent) {
                            plugin.onOnlineFailed();
                        } else if (o instanceof LogoutEvent) {
                            plugin.onLogout();
                        }
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // After an error the observable has terminated, so this subscription
                        // delivers no further login or logout events.
                        plugin.onLoginFailed();
                    }
                }
        );
    }

    public void dispose() {
        // The guard and the nulling below let dispose be called more than once.
        if (loginSubscription != null && !loginSubscription.isDisposed()) {
            loginSubscription.dispose();
        }
        loginSubscription = null;
        plugin = null;
    }

    public void evaluateJs(String js) {
        if (plugin != null) {
            plugin.runJs(js);
        }
    }

    public Activity getActivity() {
        // Null once disposed or when the plugin is not an Activity.
        return plugin != null && plugin instanceof Activity ? (Activity)plugin : null;
    }

    public void refreshSession() {
        AccountManager accountManager = AccountManager.getInstance();
        // Three paths by login type: SNS refreshes its token, PHONE only posts a resume event, and
        // any other type reports the refresh as failed.
        if (accountManager.getLoginType() == LoginType.SNS) {
            SocialManager.getInstance()
                    .login(XQApp.getApplication(), accountManager.getSnsToken().getSnsType(), accountManager.getSnsToken())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<SnsLoginToken>() {
                        @Override
                        public void accept(SnsLoginToken token) throws Exception {
                            // The refreshed token is stored before the resume event is posted, so
                            // listeners of that event see the new token.
                            AccountManager.getInstance().setSnsToken(token);
                            EventBus.getInstance().post(new ActivityResumeEvent(null));
                            // plugin becomes null after dispose; a later result reaches no one.
                            if (plugin != null) {
                                plugin.onRefreshCompleted();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            if (plugin != null) {
                                plugin.onRefreshFailed();
                            }
                        }
                    });
        } else if (accountManager.getLoginType() == LoginType.PHONE) {
            // No refresh callback reaches the plugin on this path; its state changes only through
            // the login events the subscriber above handles.
            EventBus.getInstance().post(new ActivityResumeEvent(null));
        } else {
            // treat as not login
            plugin.onRefreshFailed();
        }
    }

    public void sendEvent(Object event) {
        // Example: while the connection state is anything but ONLINE the event is held, and the
        // next LoginEvent seen by the constructor's subscriber posts it.
        if (LiveRoomState.getInstance().getConnectionState() == OnlineState.ONLINE) {
            EventBus.getInstance().post(event);
        } else {
            pendingEvent = event;
        }
    }
}
