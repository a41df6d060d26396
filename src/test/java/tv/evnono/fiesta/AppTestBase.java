package tv.evnono.fiesta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.server.LiveHostServer;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.DeviceInfo;
import tv.evnono.fiesta.data.MqttManager;
import tv.evnono.fiesta.data.PropsCache;
import tv.evnono.fiesta.event.EventManager;
import tv.evnono.fiesta.init.ImageLoader;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.ui.activity.LoginActivity;

/**
 * Runs a test against the app as the manifest creates it, with the replacement server (started in this
 * JVM) and the local mosquitto, and does the host's part that Robolectric leaves out: binding Paho's
 * MqttService. The app keeps its services in statics, which outlive Robolectric's application of one
 * test (LoginActivity's "opened" flag too); they are cleared and XQApp.init runs again for each test's application, as in a new process.
 * What the last test left running in this JVM (its heartbeat, MQTT clients, Rx work, image loader) is
 * ended first, and the server is reset once its calls are done.
 * Conscrypt is off so that the server's TLS and the app's share the JVM's own provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {

    private static final String[] SINGLETONS = {"tv.evnono.fiesta.XQApp", "tv.evnono.fiesta.data.AccountManager",
            "tv.evnono.fiesta.data.MqttManager", "tv.evnono.fiesta.event.EventManager",
            "tv.evnono.fiesta.rx.EventBus", "tv.evnono.fiesta.event.RxEventBus", "tv.evnono.fiesta.data.LiveRoomState",
            "tv.evnono.fiesta.social.SocialManager", "tv.evnono.fiesta.social.platform.wechat.WechatManager",
            "tv.evnono.fiesta.social.platform.qq.QQManager", "tv.evnono.fiesta.social.platform.weibo.WeiboSnsManager",
            "tv.evnono.fiesta.common.header.HeaderStore", "com.squareup.picasso.Picasso"};
    /** Classes whose statics a test changes: they go back to the values the first test found. */
    private static final String[] STATE = {"tv.evnono.fiesta.util.CameraHelper", "tv.evnono.fiesta.live.LiveConfig",
            "tv.evnono.fiesta.sdk.XQLiveSDK", "tv.evnono.fiesta.ui.dialog.GiftDialog", "tv.evnono.fiesta.ui.dialog.ShareDialog",
            "tv.evnono.fiesta.init.ShareDialog", "tv.evnono.fiesta.ui.fragment.BaseFragment"};
    private static final Map<Field, Object> initial = new HashMap<>();
    /** Every connection the bound MqttServices made, dropped from their maps or not. */
    private static final List<Object> connections = new CopyOnWriteArrayList<>();

    protected XQApp app;
    /** Other users' sessions by uid, for {@link #as}. */
    protected final Map<String, String> sessions = new HashMap<>();
    private static MqttService service;

    @BeforeClass
    public static void startServer() {
        LiveHostServer.start();
    }

    @Before
    public void startTest() throws Exception {
        endLastRun();
        // The last test's application went offline as Robolectric ended it: let the calls under way
        // finish before the server forgets its sessions (a late one would log this test's app out).
        Field client = ApiClient.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) client.get(null)).dispatcher();
        for (int i = 0; i < 250 && calls.runningCallsCount() > 0; i++) Thread.sleep(20);
        LiveHostServer.reset();
        newApp();
    }

    /** Starts the app again as a new process does; the server keeps what it knows. */
    public void startApp() throws Exception {
        endLastRun();
        newApp();
    }

    /**
     * Ends what the last run left working, as the end of its process would: the heartbeat timer,
     * the bus listener, the MQTT clients and the Rx work still queued or waiting (timers).
     */
    private static void endLastRun() throws Exception {
        EventManager events = EventManager.getInstance();
        if (events != null) {
            Disposable heartbeat = events.getSubscription();
            if (heartbeat != null) heartbeat.dispose();
            events.dispose();
        }
        if (MqttManager.getInstance() != null) MqttManager.getInstance().disconnect();
        if (service != null) service.onDestroy();
        service = null;
        closeConnections();
        Schedulers.shutdown();
        Schedulers.start();
    }

    private void newApp() throws Exception {
        app = (XQApp) RuntimeEnvironment.getApplication();
        PropsCache.getInstance().setItems(Collections.emptyList());
        PropsCache.getInstance().setAmtTrans(Collections.emptyList());
        RxJavaPlugins.reset();
        for (String name : STATE) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    if (!initial.containsKey(field)) initial.put(field, field.get(null));
                    field.set(null, initial.get(field));
                }
            }
        }
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    Object fresh = null;
                    if (field.getType() == type && name.endsWith("LiveRoomState")) {
                        Constructor<?> constructor = type.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        fresh = constructor.newInstance();
                    }
                    field.set(null, fresh);
                }
            }
        }
        Field opened = LoginActivity.class.getDeclaredField("opened");
        opened.setAccessible(true);
        ((AtomicBoolean) opened.get(null)).set(false);
        XQApp.init(app);
        Field session = ApiClient.class.getDeclaredField("userSession");
        session.setAccessible(true);
        session.set(null, AccountManager.getInstance());

        // The broker keeps a session per client id (the app connects without a clean session): the
        // last test's subscriptions would reach this one, so its session starts clean.
        MqttConnectOptions clean = new MqttConnectOptions();
        clean.setCleanSession(true);
        clean.setUserName("MQTT_USERNAME");
        clean.setPassword("MQTT_PASSWORD".toCharArray());
        MqttClient broker = new MqttClient("ssl://mqtt.broker.example:80", DeviceInfo.getAndroidId(), new MemoryPersistence());
        broker.setTimeToWait(10000);
        broker.connect(clean);
        broker.disconnect();
        broker.close();
        service = Robolectric.setupService(MqttService.class);
        field(MqttService.class, "connections").set(service, new ConcurrentHashMap<String, Object>() {
            @Override
            public Object put(String handle, Object connection) {
                connections.add(connection);
                return super.put(handle, connection);
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent(app, MqttService.class)));
    }

    /** The test's image loader stops its threads while its application is still the current one. */
    @After
    public void endImageLoader() throws Exception {
        Picasso picasso = (Picasso) field(Picasso.class, "singleton").get(null);
        field(Picasso.class, "singleton").set(null, null);
        if (picasso != null) picasso.shutdown();
        Object downloader = field(ImageLoader.class, "cache").get(null); // its own OkHttp client keeps connections
        if (downloader != null) ((OkHttpClient) field(OkHttp3Downloader.class, "client").get(downloader)).connectionPool().evictAll();
    }

    /**
     * Ends the Paho clients of the last test as the end of its process would. MqttService only
     * disconnects a client that is connected at that moment: one still connecting, or waiting to
     * reconnect after the broker dropped it, stays alive and, with automatic reconnect and this
     * device's client id, takes the broker session from the next test's client (and back) ever after.
     */
    private static void closeConnections() throws Exception {
        Field myClient = Class.forName("org.eclipse.paho.android.service.MqttConnection").getDeclaredField("myClient");
        myClient.setAccessible(true);
        Method stopReconnect = MqttAsyncClient.class.getDeclaredMethod("stopReconnectCycle");
        stopReconnect.setAccessible(true);
        Field comms = MqttAsyncClient.class.getDeclaredField("comms");
        comms.setAccessible(true);
        for (Object connection : connections) {
            MqttAsyncClient client = (MqttAsyncClient) myClient.get(connection);
            if (client == null) continue;
            stopReconnect.invoke(client); // also sets the reconnect delay, a static, back to 1 s
            // a connect or disconnect cut short leaves Paho's threads waiting for ever
            ClientComms state = (ClientComms) comms.get(client);
            for (int i = 0; i < 100 && (state.isConnecting() || state.isDisconnecting()); i++) Thread.sleep(20);
            try {
                client.disconnectForcibly(0, 0, false);
            } catch (MqttException ignored) { // already disconnected
            }
            client.close(true);
            stopReconnect.invoke(client); // the timer a reconnect under way may have set again
        }
        connections.clear();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Robolectric never creates a surface: fire the holder callbacks the code waits for. */
    protected static void surfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** Calls the server as another user (its session), then goes back to the app's own. */
    protected <T> T as(String uid, Callable<T> call) throws Exception {
        String own = AccountManager.getInstance().getAuthorization();
        AccountManager.getInstance().setAuthorization(sessions.get(uid));
        try {
            return call.call();
        } finally {
            AccountManager.getInstance().setAuthorization(own);
        }
    }

    /** The alert dialog showing once the main looper has run, or null. */
    public static AlertDialog alert() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
