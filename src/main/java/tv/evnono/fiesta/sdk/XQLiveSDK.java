/*
 * Static entry points for a host app: init passes the Application to XQApp, login signs in by
 * phone and password, and broadcast and watch open live screens. Results reach the caller's
 * Callback as JSON objects built by buildResult. broadcast and watch keep their callbacks in
 * static fields, which the getters expose to other code and stop clears. login chains a password
 * login into a profile fetch on the io scheduler and delivers the outcome on the main thread.
 */
package tv.evnono.fiesta.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Keep;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

import tv.evnono.fiesta.XQApp;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.api.events.ActivityResumeEvent;
import tv.evnono.fiesta.api.models.EnterRoomEvent;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.login.LoginType;
import tv.evnono.fiesta.data.model.Uid;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.login.PhoneLogin;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.ui.activity.PrepareActivity;

@SuppressWarnings("unused")
public class XQLiveSDK {

    /**
     * Both callbacks outlive the call that set them: each new broadcast or watch call overwrites
     * its field, and only stop clears it.
     */
    static Callback broadcastCallback;
    static Callback watchCallback;

    @Keep
    public static void init(Application app) {
        XQApp.init(app);
    }

    @Keep
    public static void login(String phone, String password, final Callback callback) {
        // The login type is recorded before the request is sent, so it is set even if the login
        // fails.
        AccountManager.getInstance().setLoginType(LoginType.PHONE);
        ApiClient.getLoginApi().loginWithPassword(new PhoneLogin(phone, password))
                .flatMap(new Function<Uid, ObservableSource<User>>() {
                    @Override
                    public ObservableSource<User> apply(Uid uid) throws Exception {
                        AccountManager.getInstance().setUid(uid.uid);
                        return ApiClient.getUserApi().getUser(uid.uid);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        AccountManager.getInstance().setUser(user);
                        // 通知其他的界面
                        EventBus.getInstance().post(new ActivityResumeEvent(null));
                        JSONObject result = buildResult(Callback.TYPE_LOGIN, Callback.STATE_SUCCESS, null);
                        callback.onResult(result);
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // getMessage may be null, in which case buildResult leaves out the msg
                        // key.
                        JSONObject result = buildResult(Callback.TYPE_LOGIN, Callback.STATE_FAILED, throwable.getMessage());
                        callback.onResult(result);
                    }
                });
    }

    @Keep
    public static void broadcast(Context context, Callback callback) {
        // The callback is stored before the version check, so it is kept even when the failure
        // branch runs.
        broadcastCallback = callback;
        // JELLY_BEAN_MR2 is API level 18, which is Android 4.3. STATE_SUCCESS here only means
        // PrepareActivity was started, not that a broadcast is live.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent intent = new Intent(context, PrepareActivity.class);
            intent.putExtra("BroadcastType", "Broadcaster");
            intent.putExtra("CreateRoom", true);
            context.startActivity(intent);
            JSONObject result = buildResult(Callback.TYPE_BROADCAST, Callback.STATE_SUCCESS, null);
            callback.onResult(result);
            return;
        } else {
            JSONObject result = buildResult(Callback.TYPE_BROADCAST, Callback.STATE_FAILED, "Broadcast function is only supported on Android Version 4.3+");
            callback.onResult(result);
            return;
        }
    }

    @Keep
    public static void watch(Context context, String roomId, Callback callback) {
        // watch never calls the callback itself; it only stores it and posts an event, so opening
        // the room depends on whatever subscribes to EnterRoomEvent.
        watchCallback = callback;
        // Only the room id and its owner (a room's id is its owner's uid) are filled in; the other
        // Room fields keep their defaults.
        Room room = new Room();
        room.mRoomId = roomId;
        room.setUser(new User());
        room.getUser().mUserId = roomId;
        EnterRoomEvent event = new EnterRoomEvent(false, context, room, false, false);
        EventBus.getInstance().post(event);
    }

    @Keep
    public static void stop() {
        broadcastCallback = null;
        watchCallback = null;
    }

    public static Callback getBroadcastCallback() {
        return broadcastCallback;
    }

    public static Callback getWatchCallback() {
        return watchCallback;
    }

    /**
     * Example: buildResult(TYPE_LOGIN, STATE_FAILED, "x") gives {"type":1,"state":-1,"msg":"x"},
     * while a null msg omits the msg key.
     */
    public static JSONObject buildResult(int type, int state, String msg) {
        JSONObject object = new JSONObject();
        try {
            object.put(Callback.TYPE_KEY, type);
            object.put(Callback.STATE_KEY, state);
            if (msg != null)
                object.put(Callback.MSG_KEY, msg);
        } catch (JSONException ignored) {
        }
        return object;
    }

}
