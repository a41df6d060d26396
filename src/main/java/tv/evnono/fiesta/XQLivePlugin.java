/*
 * Cordova plugin that serves the web page's native calls: login and logout, entering or starting
 * live rooms, sharing, location, an auth token, key-value storage and payment. execute first needs
 * the activity from XQApp.getCurrentActivity, maps the action name onto the Action enum and
 * switches on it. Room actions store the room JSON in LiveRoomState, then either post an
 * EnterRoomEvent or start PrepareActivity. Cases that break out of the switch get an empty success
 * unless they have already answered, while cases that return have answered themselves or leave the
 * callback open; returning false tells Cordova the action is unknown.
 */
package tv.evnono.fiesta;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.Map;

import com.google.gson.Gson;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.evnono.fiesta.api.events.LogoutEvent;
import tv.evnono.fiesta.api.models.EnterRoomEvent;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.DeviceInfo;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.social.SocialManager;
import tv.evnono.fiesta.social.data.SnsType;
import tv.evnono.fiesta.social.data.pay.PayRequest;
import tv.evnono.fiesta.social.data.share.WechatShareContent;
import tv.evnono.fiesta.ui.activity.LoginActivity;
import tv.evnono.fiesta.ui.activity.PrepareActivity;

public class XQLivePlugin extends CordovaPlugin {
    /**
     * Name of the private preferences file that getProperty and setProperty read and write.
     */
    private final static String SHARED_PREFS_NAME = "xqh5app";

    /**
     * Constant names must match the action strings exactly, since valueOf is case-sensitive;
     * viewLives has no case and reaches the default branch, which returns false.
     */
    public enum Action { login, logout, live, stream, guest, share, location, token, setProperty, getProperty, pay, viewLives }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {
        String userId;
        Activity activity;

        activity = XQApp.getCurrentActivity();
        // Every action is refused while no bridge activity is attached, including location, which
        // does not use the activity.
        if (null == activity) {
            callback.error("no activity");
            return true;
        }

        // Used only by the live case to tell the user's own room from someone else's.
        userId = AccountManager.getInstance().getUserId();

        Action actionCase;
        try {
            // valueOf throws for any unknown name; returning false makes Cordova report an invalid
            // action.
            actionCase = Action.valueOf(action);
        } catch(Exception e) {
            return false;
        }
        switch(actionCase) {
            case login:
                if (AppConfig.logEnabled) Log.d("XQLivePlugin", "call login from js");
                LoginActivity.start(activity);
                // fall through: both actions post a logout event
            case logout:
                // PluginBridge turns this event into onLogout on the main activity, which resets
                // its login state.
                EventBus.getInstance().post(new LogoutEvent());
                break;
            case live: {
                final String uid;
                JSONObject json;

                // args[0] must be a JSON object; any other type fails the cast with an exception.
                if (args.length() == 0) {
                    callback.error("no room info");
                    break;
                }

                json = (JSONObject) args.get(0);
                if (!json.has("projectId")) {
                    callback.error("missing parameters");
                    break;
                }

                // The room JSON is stored before master.uid is read, so a missing master object
                // throws a JSONException after the state is already set.
                LiveRoomState.getInstance().setJson(json);
                uid = json.getJSONObject("master").getString("uid");

                // Example: master uid 42 with user 42 is the user's own room and opens the
                // broadcaster screen; master uid 7 posts an EnterRoomEvent to watch that room.
                if (!uid.equals(userId)) {
                    Room room = new Room();
                    room.mRoomId = uid;
                    room.setUser(new Gson().fromJson(json.getJSONObject("master").toString(), User.class));
                    EventBus.getInstance().post(new EnterRoomEvent(false, activity, room, false, false));
                } else {
                    // JELLY_BEAN_MR2 is API 18; below it only the alert is shown, and the callback
                    // still gets the empty success after the switch.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        showAlert(activity, "错误", "您的手机操作系统低于4.3，不能开播");
                        break;
                    }

                    Intent intent = new Intent(activity, PrepareActivity.class);
                    intent.putExtra("BroadcastType", "Broadcaster");

                    activity.startActivity(intent);
                }

                break;
            }
            // Unlike live, stream never compares uids: it always opens the broadcaster screen and
            // passes the master uid as RoomId.
            case stream: {
                String uid;
                JSONObject json;

                if (args.length() == 0) {
                    callback.error("no room info");
                    break;
                }
                json = (JSONObject) args.get(0);
                if (!json.has("projectId")) {
                    callback.error("missing parameters");
                    break;
                }

                LiveRoomState.getInstance().setJson(json);

                uid = json.getJSONObject("master").getString("uid");

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    showAlert(activity, "错误", "您的手机操作系统低于4.3，不能开播");
                    break;
                }

                Intent intent = new Intent(activity, PrepareActivity.class);
                intent.putExtra("BroadcastType", "Broadcaster");
                intent.putExtra("RoomId", uid);
                activity.startActivity(intent);

                break;
            }
            case guest: {
                String uid;
                JSONObject liveInfo;
                JSONObject guestInfo;
                JSONArray enableList;

                // There is no length check here: fewer than two arguments make args.get throw a
                // JSONException.
                liveInfo = (JSONObject) args.get(0);
                guestInfo = (JSONObject) args.get(1);

                if (!liveInfo.has("projectId")) {
                    callback.error("missing parameters");
                    // Returns false after answering with an error, so Cordova also treats the call
                    // as an invalid action.
                    return false;
                }

                LiveRoomState.getInstance().setJson(liveInfo);
                enableList = guestInfo.getJSONArray("enableGuestList");
                // Example: a list with two entries starts guest mode; a list with zero or one
                // entry is answered with no guest info.
                if (enableList != null && enableList.length() > 1) {
                    Intent intent = new Intent(activity, PrepareActivity.class);
                    intent.putExtra("BroadcastType", "Broadcaster");
                    intent.putExtra("GuestMode", true);
                    uid = liveInfo.getJSONObject("master").getString("uid");
                    intent.putExtra("RoomId", uid);
                    activity.startActivity(intent);
                } else {
                    callback.error("no guest info");
                }

                break;
            }
            case share: {
                // title, imgUrl, desc, link and type are all required; getString and getInt throw
                // a JSONException when a key is missing.
                JSONObject jsonObject = (JSONObject) args.get(0);
                String title = jsonObject.getString("title");
                String link;
                String imgURL = jsonObject.getString("imgUrl");
                // An empty image URL is reported and nothing is shared.
                if (imgURL == null || imgURL.isEmpty()) {
                    callback.error("empty image url");
                    return true;
                }
                String description = jsonObject.getString("desc");

                link = jsonObject.getString("link");
                int platformType = jsonObject.getInt("type");
                // Only type 1 shares to WeChat; other types are answered with an error.
                switch (platformType) {
                    case 1:
                        SnsType shareType = SnsType.WECHAT;

                        WechatShareContent wechatShareContent = new WechatShareContent();
                        wechatShareContent.setType(WechatShareContent.share_type.WebPage);
                        wechatShareContent.setTitle(title);
                        wechatShareContent.setDescription(description);
                        wechatShareContent.setImage_url(imgURL);
                        wechatShareContent.setWeb_url(link);
                        // The share result is not awaited; the callback gets the empty success
                        // after the switch.
                        SocialManager.getInstance().shareToWechat(activity, shareType, wechatShareContent);
                        break;
                    default:
                        callback.error("unsupported share type");
                        return true;
                }

                break;
            }
            case location: {
                // Index 0 holds the latitude and index 1 the longitude; both go into the result as
                // returned.
                String[] latlng = DeviceInfo.getLocationLatLng();

                JSONObject result = new JSONObject();

                result.put("latitude", latlng[0]);
                result.put("longitude", latlng[1]);

                callback.success(result);

                // Already answered with the location object, so the shared success at the end is
                // skipped.
                return true;
            }
            case token: {
                // Only a single String argument is stored; any other argument count or type still
                // gets an empty success.
                if (args.length() == 1 ) {
                    Object arg = args.get(0);
                    if (arg instanceof String) {
                        AccountManager.getInstance().setAuthorization((String)arg);
                    }
                }

                break;
            }
            case getProperty: {
                if (args.length() == 1) {
                    // Example: a stored Integer 5 comes back as the number 5, while a stored Long
                    // 5, a Boolean or saved JSON text comes back as a string.
                    Map<String, ?> all = activity.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).getAll();
                    String key = String.valueOf(args.get(0));
                    if (all.containsKey(key)) {
                        Object val = all.get(key);
                        if (val instanceof Integer) {
                            callback.success(((Integer) val).intValue());
                        } else {
                            callback.success(String.valueOf(val));
                        }
                    } else {
                        callback.error("no such key");
                    }
                    // With one argument the callback is always answered here; any other count
                    // breaks out to an empty success.
                    return true;
                }

                break;
            }
            case setProperty: {
                if (args.length() == 2) {
                    // The key must be a String; any other type fails the cast with an exception.
                    String key = (String)args.get(0);
                    Object val = args.get(1);
                    SharedPreferences.Editor editor = activity.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit();
                    // Arrays and objects are saved as JSON text, which getProperty later returns
                    // as a string.
                    if (val instanceof JSONArray) {
                        editor.putString(key, val.toString());
                    } else if (val instanceof JSONObject) {
                        editor.putString(key, val.toString());
                    } else if (val instanceof String) {
                        editor.putString(key, (String)val);
                    } else if (val instanceof Integer) {
                        editor.putInt(key, (Integer)val);
                    } else if (val instanceof Long) {
                        editor.putLong(key, (Long)val);
                    } else if (val instanceof Float) {
                        editor.putFloat(key, (Float)val);
                    } else if (val instanceof  Boolean) {
                        editor.putBoolean(key, (Boolean) val);
                    } else {
                        callback.error("value error");
                        return true;
                    }
                    // commit writes synchronously, so a getProperty right after sees the value;
                    // the success is sent after the switch.
                    editor.commit();
                }

                break;
            }
            case pay: {
                final String payMethod = "wxInvokeInfo";
                JSONObject payParams;

                if (args.length() == 1) {
                    if (args.get(0) instanceof JSONObject) {
                        payParams = (JSONObject)args.get(0);
                    } else {
                        // A non-object argument is parsed as JSON text; text that is not valid
                        // JSON throws a JSONException out of execute.
                        payParams = new JSONObject(String.valueOf(args.get(0)));
                    }
                    if (payParams != null && payParams.has(payMethod)) {
                        JSONObject wxParams = payParams.getJSONObject(payMethod);
                        // wxInvokeInfo must hold partnerid, prepayid, noncestr, sign and a numeric
                        // timestamp; the callback is not answered here before returning.
                        SocialManager.getInstance().pay(activity, SnsType.WECHAT,
                                new PayRequest(wxParams.getString("partnerid"),
                                        wxParams.getString("prepayid"),
                                        wxParams.getString("noncestr"),
                                        wxParams.getString("sign"),
                                        wxParams.getLong("timestamp")));
                        return true;
                    }
                }

                // Reached when the argument count is not one or the parameters lack wxInvokeInfo.
                callback.error("missing param");
                break;
            }
            default:
                return false;
        }

        // Skips the shared success when a case has already answered, such as with an error.
        if (!callback.isFinished()) {
            callback.success();
        }

        return true;
    }

    private void showAlert(final Activity activity, final String title, final String message) {
        // The dialog must be built and shown on the UI thread, so the whole builder runs inside
        // runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The only button just closes the dialog; nothing else follows
                                // from it.
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

}
