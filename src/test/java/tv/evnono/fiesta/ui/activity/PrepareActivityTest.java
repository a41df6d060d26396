/*
 * Robolectric tests for PrepareActivity, the screen a broadcaster or guest uses before going live.
 * Each test signs in against the local stub server with login and opens the screen with open. It
 * then taps and types through the idle-backed helpers so posted UI work runs between steps. A
 * successful submit is read from the next activity started for result, which is a LivingActivity
 * intent carrying a serialized Room. SDK results collect in sdkResults in arrival order. The
 * camera info registered before each test must exist before open, because the preview opens a
 * camera once the camera view's surface is created.
 */
package tv.evnono.fiesta.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import stubs.server.LiveHostServer;
import tv.evnono.fiesta.AppTestBase;
import tv.evnono.fiesta.MainActivity;
import tv.evnono.fiesta.XQLivePlugin;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.model.Phone;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.login.PhoneLogin;
import tv.evnono.fiesta.data.model.login.PwdWithCode;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.network.http.LoginAPI;
import tv.evnono.fiesta.sdk.Callback;
import tv.evnono.fiesta.sdk.XQLiveSDK;
import tv.evnono.fiesta.util.HexUtil;

public class PrepareActivityTest extends AppTestBase {

    /**
     * Filled by the SDK callback in the order results arrive. For example, get(0) is the success
     * reported when XQLiveSDK.broadcast starts the screen, and get(1) is the later cancel or
     * submit result.
     */
    private final List<JSONObject> sdkResults = new ArrayList<>();
    /**
     * Set by each open, so pause and resume in a test act on the activity opened last.
     */
    private ActivityController<PrepareActivity> controller;

    /**
     * Registers a back and a front camera, both at orientation 90, so ShadowCamera has ids 0 and 1
     * to switch between. The camera test computes the other id as 1 - before.
     */
    @Before
    public void cameras() {
        for (int id : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Registers and signs in as LoginViewModel does (code, register, uid, user); returns the uid. */
    private static String login(String phone) {
        LoginAPI api = ApiClient.getLoginApi();
        AccountManager account = AccountManager.getInstance();
        String uid;
        // A code already on record for this phone means the account was registered earlier in the
        // same test. It then signs in with the hashed password instead of registering again, which
        // is how the guest test switches between two users.
        if (LiveHostServer.lastCode(phone) != null) {
            uid = api.loginWithPassword(new PhoneLogin(phone, HexUtil.hash("secret1"))).blockingFirst().uid;
        } else {
            // The first register call sends the code and returns a token. AccountManager keeps the
            // token, and the second call passes it with the code the stub server recorded.
            account.setCodeToken(api.register(new Phone(phone)).blockingFirst().token);
            uid = api.register(account.getCodeToken(), new PwdWithCode(LiveHostServer.lastCode(phone), "secret1"))
                    .blockingFirst().uid;
        }
        // Screens read the signed-in account from these two values, so both are set before any
        // activity is opened.
        account.setUid(uid);
        account.setUser(ApiClient.getUserApi().getUser(uid).blockingFirst());
        return uid;
    }

    private static void idle() {
        // Runs everything queued on the paused main looper, so posted UI updates and debounced
        // clicks finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap as the user makes it; the binder's debouncing needs the looper to run between taps. */
    private static void tap(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /**
     * Setting the text fires the text watchers. idle then lets their posted work run, such as
     * moving focus to the next code box.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    private PrepareActivity open(Intent intent) {
        // Forgets launches recorded by earlier screens, so the next-started-activity queries below
        // see only what this activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        controller = Robolectric.buildActivity(PrepareActivity.class, intent);
        controller.setup();
        PrepareActivity activity = controller.get();
        // Robolectric creates no surfaces, so the camera view's surface callbacks are fired by
        // hand to start the preview.
        surfaceCreated(activity.mViewCamera);
        idle();
        return activity;
    }

    private static Intent broadcaster() {
        // The base intent of most tests. Callers add GuestMode and RoomId for the guest case.
        return new Intent().putExtra("BroadcastType", "Broadcaster");
    }

    /** The live room EventHandler opened as broadcaster after a successful submit. */
    private static Room livingRoom(Activity activity) {
        // Taking the record consumes it, so a second call for the same submit would find nothing.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LivingActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(0, next.requestCode);
        // Every submit path in these tests opens the room with type_room 2 and request code 0.
        assertEquals(2, next.intent.getIntExtra("type_room", 0));
        return (Room) next.intent.getSerializableExtra("info_room");
    }

    /**
     * Submit finishes off the main thread, so this polls until either the button is enabled again
     * (the failure path) or the living room was started. peek leaves the record for livingRoom to
     * consume.
     */
    private void submitAndWait(Activity activity) throws Exception {
        tap(activity, R.id.btn_submit_prepare);
        waitFor(() -> activity.findViewById(R.id.btn_submit_prepare).isEnabled()
                || shadowOf(activity).peekNextStartedActivityForResult() != null);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void eachCallerOpensPrepareWithItsExtras() throws Exception {
        String uid = login("13900000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // live names the signed-in user as master, so no RoomId is expected. other copies it with
        // master host9, which the stream and guest jobs pass on as RoomId.
        JSONObject live = new JSONObject().put("projectId", "p1").put("master", new JSONObject().put("uid", uid));
        JSONObject other = new JSONObject(live.toString()).put("master", new JSONObject().put("uid", "host9"));
        JSONObject guests = new JSONObject().put("enableGuestList", new JSONArray().put(uid).put("u2"));

        new XQLivePlugin().execute("live", new JSONArray().put(live), new CallbackContext("1", null));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PrepareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Broadcaster", intent.getStringExtra("BroadcastType"));
        assertFalse(intent.hasExtra("RoomId"));

        new XQLivePlugin().execute("stream", new JSONArray().put(other), new CallbackContext("2", null));
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Broadcaster", intent.getStringExtra("BroadcastType"));
        assertEquals("host9", intent.getStringExtra("RoomId"));

        // The guest job also gets the guest list. Because the list holds the signed-in uid, the
        // intent carries GuestMode.
        new XQLivePlugin().execute("guest", new JSONArray().put(other).put(guests), new CallbackContext("3", null));
        intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("GuestMode", false));
        assertEquals("host9", intent.getStringExtra("RoomId"));

        // broadcast reports success as soon as it starts the screen, which is why index 0 is
        // checked before the screen is even opened.
        XQLiveSDK.broadcast(main, sdkResults::add);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PrepareActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("CreateRoom", false));
        assertEquals(Callback.STATE_SUCCESS, sdkResults.get(0).getInt(Callback.STATE_KEY));

        PrepareActivity prepare = open(intent);
        assertTrue(prepare.mBroadcaster && prepare.mCreateRoom && !prepare.mGuestMode);
        // The SDK intent carries no RoomId, and the screen falls back to the user's own uid.
        assertEquals(uid, prepare.mRoomId);
    }

    @Test
    public void previewShowsAndCameraButtonSwitchesFacingForTheLiveRoom() {
        login("13900000002");
        PrepareActivity activity = open(broadcaster());
        Camera camera = tv.evnono.fiesta.util.CameraHelper.getCamera();
        assertNotNull(camera);
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).getPreviewDisplay() == activity.mViewCamera.getHolder());

        // Ids are 0 or 1, so the switch yields 1 - before: starting from 0, the tap opens camera
        // 1.
        int before = ShadowCamera.getLastOpenedCameraId();
        tap(activity, R.id.btn_camera_prepare);
        int after = ShadowCamera.getLastOpenedCameraId();
        assertEquals(1 - before, after);
        // The old camera is released before the other facing is previewed. LiveRoomState records
        // the facing, and the live room reads it.
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(tv.evnono.fiesta.util.CameraHelper.getCamera()).isPreviewing());
        assertEquals(after == Camera.CameraInfo.CAMERA_FACING_FRONT,
                LiveRoomState.getInstance().getStreamStatus().isFront());
        tap(activity, R.id.btn_camera_prepare);
        assertEquals(before == Camera.CameraInfo.CAMERA_FACING_FRONT,
                LiveRoomState.getInstance().getStreamStatus().isFront());

        camera = tv.evnono.fiesta.util.CameraHelper.getCamera();
        // Pausing must release the camera and resuming must preview again, so the camera is not
        // held while the screen is in the background.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertTrue(shadowOf(tv.evnono.fiesta.util.CameraHelper.getCamera()).isPreviewing());
    }

    @Test
    public void closeFinishesAndTellsTheSdkItWasCancelled() throws Exception {
        login("13900000003");
        PrepareActivity plain = open(broadcaster());
        tap(plain, R.id.btn_close_prepare);
        assertTrue(plain.isFinishing());

        // The finishing activity still serves as context for the SDK call. Its success is index 0,
        // so the cancel from the second close is index 1.
        XQLiveSDK.broadcast(plain, sdkResults::add);
        PrepareActivity sdk = open(shadowOf(plain).getNextStartedActivity());
        tap(sdk, R.id.btn_close_prepare);
        assertTrue(sdk.isFinishing());
        assertEquals(Callback.STATE_CANCELLED, sdkResults.get(1).getInt(Callback.STATE_KEY));
    }

    @Test
    public void setUpOptionsAndCoverReachTheServerAndSubmitOpensTheLiveRoom() throws Exception {
        String uid = login("13900000004");
        PrepareActivity activity = open(broadcaster());
        type(activity, R.id.edit_title_prepare, "Evening show");
        // Each option button is tapped before its inner control, because the inner views are only
        // reachable once the option is on.
        tap(activity, R.id.btn_private_prepare);
        tap(activity, R.id.check_only_prepare);
        tap(activity, R.id.btn_price_prepare);
        type(activity, R.id.edit_price_prepare, "30");
        tap(activity, R.id.btn_h5private_prepare);
        type(activity, R.id.edit_h5p1_prepare, "1");
        type(activity, R.id.edit_h5p2_prepare, "2");
        type(activity, R.id.edit_h5p3_prepare, "3");
        type(activity, R.id.edit_h5p4_prepare, "4");
        tap(activity, R.id.btn_qq_prepare);
        tap(activity, R.id.btn_position_prepare);
        tap(activity, R.id.check_recommend_prepare);

        // An 800 x 600 PNG in the cache stands as the picture the user picks from the gallery.
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(activity, R.id.btn_picture_prepare);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker answers with the file's URI, and the cover button's label changes to
        // prepare_cover_change.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(activity.getString(R.string.prepare_cover_change),
                ((TextView) activity.findViewById(R.id.btn_picture_prepare)).getText().toString());

        submitAndWait(activity);
        Room room = livingRoom(activity);
        assertNotNull(room);
        assertEquals(uid, room.getRoomId());
        assertEquals("Evening show", room.getTitle());
        // The options above map to type private, ticket 30, location visible 1 and status 2.
        assertEquals(Room.ROOM_TYPE_PRIVATE, room.getType());
        assertEquals(30, room.getTicketPrice());
        assertEquals(1, room.getLocationVisible());
        assertEquals(2, room.getStatus());
        assertTrue(room.getStartTime() > 0);
        // The cover served by the stub server must equal the activity's own prepare_cover.jpg in
        // the cache, not the picked PNG.
        try (InputStream in = new URL(room.getCover()).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(activity.getCacheDir(), "prepare_cover.jpg").toPath()),
                    in.readAllBytes());
        }
        assertEquals(uid, LiveRoomState.getInstance().getRoom().getRoomId());

        // The living room's result for request code 0 finishes this screen.
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sdkSubmitGivesTheBroadcastCallbackTheRoom() throws Exception {
        String uid = login("13900000005");
        // A plain activity hosts the SDK call, so only the SDK's intent leads to PrepareActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        XQLiveSDK.broadcast(host, sdkResults::add);
        PrepareActivity activity = open(shadowOf(host).getNextStartedActivity());
        submitAndWait(activity);
        assertNotNull(livingRoom(activity));
        // Index 0 is the start success. Index 1 is the submit result, holding the room's id and a
        // positive start time.
        JSONObject result = sdkResults.get(1);
        assertEquals(Callback.STATE_SUCCESS, result.getInt(Callback.STATE_KEY));
        assertEquals(Callback.STATUS_OK, result.getString(Callback.MSG_KEY));
        assertEquals(uid, result.getJSONObject(Callback.ROOM_KEY).getString(Callback.ID_KEY));
        assertTrue(result.getJSONObject(Callback.ROOM_KEY).getLong(Callback.START_KEY) > 0);
    }

    /**
     * The guest first submits to a host that is not live yet and must fail. It then retries on the
     * same screen after the host has gone live.
     */
    @Test
    public void guestFailureIsShownAndSubmitWorksOnceTheHostIsLive() throws Exception {
        String host = login("13900000006");
        login("13900000007");
        PrepareActivity guest = open(broadcaster().putExtra("GuestMode", true).putExtra("RoomId", host));
        // In guest mode the title, cover, private, price, code and recommend controls are hidden,
        // and only the stream quality stays.
        for (int id : new int[] {R.id.edit_title_prepare, R.id.btn_picture_prepare,
                R.id.btn_private_prepare, R.id.btn_price_prepare,
                R.id.btn_h5private_prepare, R.id.check_recommend_prepare}) {
            assertEquals(View.GONE, guest.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, guest.findViewById(R.id.btn_quality_prepare).getVisibility());

        // The host has only registered and has no room yet. The submit opens nothing, shows the
        // failure toast with the server's error, and enables the button again.
        submitAndWait(guest);
        assertNull(shadowOf(guest).peekNextStartedActivityForResult());
        // ApiClient shows the error body too, from another thread: the two toasts come in either order
        assertTrue(ShadowToast.showedToast(guest.getString(R.string.prepare_failed) + "(1070003:房间不存在)"));
        assertTrue(guest.findViewById(R.id.btn_submit_prepare).isEnabled());

        // The code on record makes login take the password path, so the host can go live under its
        // own account.
        login("13900000006");
        PrepareActivity own = open(broadcaster());
        submitAndWait(own);
        assertNotNull(livingRoom(own));

        login("13900000007");
        // The guest screen opened earlier is reused after switching back to the guest account, and
        // the room id is the host's.
        submitAndWait(guest);
        Room room = livingRoom(guest);
        assertEquals(host, room.getRoomId());
        assertEquals(2, room.getStatus());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void streamGroupsKeepOneCheckedAndSaveWhereTheLiveRoomReads() {
        // Video and middle quality are the defaults. Each group keeps exactly one box checked, and
        // choices are written to the sf_xq_live preferences.
        login("13900000008");
        PrepareActivity activity = open(broadcaster());
        SharedPreferences prefs = app.getSharedPreferences("sf_xq_live", 0);
        assertTrue(activity.mCheckVideo.isChecked() && !activity.mCheckAudio.isChecked());
        assertTrue(activity.mCheckQualityMid.isChecked());

        tap(activity, R.id.btn_quality_prepare);
        assertEquals(View.VISIBLE, activity.mLayoutQuality.getVisibility());
        tap(activity, R.id.check_audio_prepare);
        // Tapping the already checked audio box leaves it checked, so a group can never end up
        // empty.
        tap(activity, R.id.check_audio_prepare);
        assertTrue(activity.mCheckAudio.isChecked() && !activity.mCheckVideo.isChecked());
        tap(activity, R.id.check_quality_high_prepare);
        tap(activity, R.id.check_quality_low_prepare);
        assertTrue(activity.mCheckQualityLow.isChecked());
        assertFalse(activity.mCheckQualityMid.isChecked() || activity.mCheckQualityHigh.isChecked());
        assertTrue(prefs.getBoolean("key_stream_audio", false));
        // Quality is stored as 0 for low and 2 for high.
        assertEquals(0, prefs.getInt("key_stream_quality", -1));
        tap(activity, R.id.check_quality_high_prepare);
        assertEquals(2, prefs.getInt("key_stream_quality", -1));

        // A new screen reads the saved choices back. The last tap goes to the first screen to show
        // that the quality panel toggles closed.
        PrepareActivity again = open(broadcaster());
        assertTrue(again.mCheckAudio.isChecked() && !again.mCheckVideo.isChecked());
        assertTrue(again.mCheckQualityHigh.isChecked() && !again.mCheckQualityLow.isChecked());
        tap(activity, R.id.btn_quality_prepare);
        assertEquals(View.GONE, activity.mLayoutQuality.getVisibility());
    }

    /**
     * Access and only-me form one group, where the last tap wins. The three share buttons exclude
     * each other, and a second tap clears the selected one. Position and friend are independent
     * toggles.
     */
    @Test
    public void accessShareAndPositionChoicesFollowTheirGroups() {
        login("13900000009");
        PrepareActivity activity = open(broadcaster());
        tap(activity, R.id.btn_private_prepare);
        assertEquals(View.VISIBLE, activity.mLayoutPermission.getVisibility());
        tap(activity, R.id.check_access_prepare);
        tap(activity, R.id.check_only_prepare);
        assertTrue(activity.mCheckOnly.isChecked() && !activity.mCheckAccess.isChecked());

        tap(activity, R.id.btn_wechat_prepare);
        tap(activity, R.id.btn_weibo_prepare);
        assertTrue(activity.mBtnWeibo.isSelected() && !activity.mBtnWechat.isSelected());
        tap(activity, R.id.btn_weibo_prepare);
        assertFalse(activity.mBtnWeibo.isSelected());
        tap(activity, R.id.btn_position_prepare);
        tap(activity, R.id.btn_friend_prepare);
        assertTrue(activity.mBtnPosition.isSelected() && activity.mBtnFriend.isSelected());
        tap(activity, R.id.btn_position_prepare);
        assertFalse(activity.mBtnPosition.isSelected());
    }

    /**
     * Each digit moves focus to the next box. A submit with two of four digits is rejected on the
     * main thread at once, so no wait is needed.
     */
    @Test
    public void codeBoxesMoveOnAndAnIncompleteCodeSendsNothing() throws Exception {
        login("13900000010");
        PrepareActivity activity = open(broadcaster());
        tap(activity, R.id.btn_h5private_prepare);
        assertEquals(View.VISIBLE, activity.mLayoutH5.getVisibility());
        tap(activity, R.id.edit_h5p1_prepare);
        assertTrue(activity.mEditH5p1.hasFocus());
        type(activity, R.id.edit_h5p1_prepare, "7");
        assertTrue(activity.mEditH5p2.hasFocus());
        type(activity, R.id.edit_h5p2_prepare, "8");
        assertTrue(activity.mEditH5p3.hasFocus());
        tap(activity, R.id.btn_submit_prepare);
        assertEquals(activity.getString(R.string.prepare_code_incomplete), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btn_submit_prepare).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Opening the price panel without a price, with no title or other options, still submits:
     * ticket 0, public, empty title and location hidden.
     */
    @Test
    public void emptyTitleAndPriceOpenAFreeRoomWithAnEmptyTitle() throws Exception {
        login("13900000011");
        PrepareActivity activity = open(broadcaster());
        tap(activity, R.id.btn_price_prepare);
        submitAndWait(activity);
        Room room = livingRoom(activity);
        assertEquals("", room.getTitle());
        assertEquals(0, room.getTicketPrice());
        assertEquals(Room.ROOM_TYPE_PUBLIC, room.getType());
        assertEquals(0, room.getLocationVisible());
    }
}
