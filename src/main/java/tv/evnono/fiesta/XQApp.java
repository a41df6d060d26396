/*
 * Application class holding process-wide static state: the Application, an activity lifecycle
 * tracker and the current PluginBridge. init sets up the managers and a connectivity receiver once
 * per process, then installs the RxJava error handler and posts a config sync event. The static
 * helpers give code that lacks a context access to the application, the attached bridge, the
 * account manager and the rx EventBus. attachPlugin replaces the bridge when the main activity is
 * created and disposes it on destroy; refreshLogin, sendEvent and sendJs do nothing while no
 * bridge is attached.
 */
package tv.evnono.fiesta;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import io.reactivex.plugins.RxJavaPlugins;

import tv.evnono.fiesta.event.EventManager;
import tv.evnono.fiesta.api.events.OfflineEvent;
import tv.evnono.fiesta.api.interceptors.ConfigSyncEvent;
import tv.evnono.fiesta.api.models.ToggleEvent;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.rx.SchedulerProvider;
import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.MqttManager;
import tv.evnono.fiesta.live.LiveSession;
import tv.evnono.fiesta.init.ImageLoader;
import tv.evnono.fiesta.receiver.XQReceiver;

public class XQApp extends MultiDexApplication {
    static Application sApplication;
    static ActivityLifecycleTracker lifecycleTracker;
    /**
     * Set and cleared only through attachPlugin.
     */
    static PluginBridge pluginBridge;

    @Override
    public void onCreate() {
        super.onCreate();
        init(this);
    }

    /**
     * Synchronized, so the first call wins and the managers are set up once; the two tracker lines
     * after the guarded block run on every call, each registering a new tracker and replacing the
     * field.
     */
    public static synchronized void init(Application application) {
        if (null == sApplication) {
            sApplication = application;

            AccountManager.init(application);
            MqttManager.initialize(application);
            EventManager.init(application);
            LiveSession.setContext(application);
            ImageLoader.initialize(application);
            // Registered on the application context, so the receiver stays active for the life of
            // the process.
            application.registerReceiver(new XQReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            SchedulerProvider.setDebug(AppConfig.logEnabled);
            // From here on, errors RxJava cannot deliver to a subscriber go to the
            // SchedulerProvider instance.
            RxJavaPlugins.setErrorHandler(SchedulerProvider.getInstance());

            // Posted last, after every manager above has been initialised.
            EventBus.getInstance().post(new ConfigSyncEvent());
        }

        lifecycleTracker = new ActivityLifecycleTracker();
        sApplication.registerActivityLifecycleCallbacks(lifecycleTracker);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before classes from secondary dex files are loaded.
        MultiDex.install(base);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        EventBus.getInstance().post(new OfflineEvent());
        EventManager.getInstance().dispose();
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static boolean isAppInForeground() {
        // Reads the tracker created by init, so this is only meaningful after init has run.
        return lifecycleTracker.isInForeground();
    }

    public static boolean isActivityResumed() {
        return lifecycleTracker.isResumed();
    }

    public static void ut(String token) {
        if (AppConfig.logEnabled) Log.d("token", "token updated");
        // Hands the token to the account manager; the log line never includes the token itself.
        AccountManager.getInstance().handleLoginResponse(token);
    }

    public static void na(int state) {
        // Example: state 1 posts ToggleEvent(true); 0, 2 or any other value posts false.
        EventBus.getInstance().post(new ToggleEvent(state == 1));
    }

    public static void sendJs(String js) {
        if (pluginBridge != null) {
            pluginBridge.evaluateJs(js);
        }
    }

    /**
     * should be called on mainActivity.onCreate()
     */
    public static void attachPlugin(XQCordovaPlugin target) {
        // Null disposes and clears the bridge; a non-null target always builds a fresh bridge with
        // its own subscription, which MainActivity pairs with attachPlugin(null) in onDestroy.
        if (target == null) {
            if (pluginBridge != null) {
                pluginBridge.dispose();
                pluginBridge = null;
            }
        } else {
            pluginBridge = new PluginBridge(target);
        }
    }

    public static Activity getCurrentActivity() {
        return pluginBridge != null ? pluginBridge.getActivity() : null;
    }

    public static void refreshLogin() {
        if (pluginBridge != null) {
            pluginBridge.refreshSession();
        }
    }

    public static void sendEvent(Object event) {
        if (pluginBridge != null) pluginBridge.sendEvent(event);
    }

    public static void clearUserData() {
        // Both refresh notifications go through the account manager; this does not delete stored
        // data itself.
        AccountManager.getInstance().notifyWebAuthRefresh();
        AccountManager.getInstance().notifyWebUserRefresh();
    }

    static class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {
        /**
         * The counters are never reset; only their differences matter. Example: two activities
         * started and one stopped gives 2 > 1, so the app is in the foreground.
         */
        private int startedCount = 0;
        private int stoppedCount = 0;
        private int resumedCount = 0;
        private int pausedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            ++startedCount;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            ++resumedCount;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            ++pausedCount;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            ++stoppedCount;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        public boolean isInForeground() {
            return startedCount > stoppedCount;
        }

        public boolean isResumed() {
            // True while more resumes than pauses have been counted, that is, while some activity
            // is resumed.
            return resumedCount > pausedCount;
        }
    }
}
