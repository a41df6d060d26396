/*
 * Runs the screen shown before a broadcast: a camera preview behind a form whose panels, toggles
 * and check boxes hold the room's settings. The intent extras are read once in onCreate. Stream
 * type and quality are loaded from shared preferences and written back on each change, while the
 * other choices live only in the views' selected and checked states until submit() reads them.
 * submit() builds a multipart request that creates the room and then starts it live (a guest only
 * starts it), and on success posts an EnterRoomEvent; on failure it shows the error and enables
 * the submit button again. The camera opens once the preview surface exists and is released in
 * onPause, and any result from the live room closes this screen.
 */
package tv.evnono.fiesta.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import tv.evnono.fiesta.api.models.EnterRoomEvent;
import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.model.ErrorResponse;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.init.ImageLoader;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.network.http.LiveAPI;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.sdk.Callback;
import tv.evnono.fiesta.sdk.XQLiveSDK;
import tv.evnono.fiesta.util.CameraHelper;

/**
 * Sets a broadcast up over the camera preview: title, cover, private room and its access, ticket
 * price, four-digit code, share target, position, recommend, and the stream type and quality that
 * the live room reads back. Submitting opens the room on the server, starts it live and enters it
 * as broadcaster.
 *
 * Extras: BroadcastType ("Broadcaster" enters as host), RoomId (the room to open; the own user id
 * when absent), GuestMode (broadcast as guest in another user's open room: only started live, its
 * settings are not ours to set), CreateRoom (started from XQLiveSDK: the broadcast callback gets
 * each result).
 */
public class PrepareActivity extends BaseActivity {

    public static final String EXTRA_BROADCAST_TYPE = "BroadcastType";
    public static final String EXTRA_ROOM_ID = "RoomId";
    public static final String EXTRA_GUEST_MODE = "GuestMode";
    public static final String EXTRA_CREATE_ROOM = "CreateRoom";
    /**
     * Compared with equals, so any other value or a missing extra means the screen does not enter
     * as host.
     */
    public static final String BROADCAST_TYPE_BROADCASTER = "Broadcaster";

    /**
     * Stream settings read by the live room: key_stream_audio (audio checked) and
     * key_stream_quality (0 low, 1 mid, 2 high).
     */
    public static final String PREFS_LIVE = "sf_xq_live";
    public static final String KEY_STREAM_AUDIO = "key_stream_audio";
    public static final String KEY_STREAM_QUALITY = "key_stream_quality";

    /**
     * The live room is started for a result with request code 0 (EventHandler); its end closes
     * this screen too.
     */
    static final int REQUEST_LIVING = 0;
    /**
     * Request code for the gallery pick; only RESULT_OK with a data Uri is used.
     */
    static final int REQUEST_COVER = 1;

    /**
     * These views are bound by ButterKnife.bind in onCreate, and are unbound in onDestroy.
     */
    SurfaceView mViewCamera;
    ImageButton mBtnPrivate;
    ImageButton mBtnPrice;
    ImageButton mBtnCamera;
    EditText mEditTitle;
    Button mBtnPicture;
    ImageButton mBtnWechat;
    ImageButton mBtnFriend;
    ImageButton mBtnQq;
    ImageButton mBtnWeibo;
    ImageButton mBtnPosition;
    LinearLayout mLayoutOptions;
    Button mBtnSubmit;
    LinearLayout mLayoutDate;
    LinearLayout mLayoutFriend;
    LinearLayout mLayoutPermission;
    LinearLayout mLayoutPrice;
    EditText mEditPrice;
    CheckBox mCheckAccess;
    CheckBox mCheckOnly;
    ImageButton mBtnClose;
    ImageButton mBtnH5private;
    ImageButton mBtnQuality;
    CheckBox mCheckRecommend;
    EditText mEditH5p1;
    EditText mEditH5p2;
    EditText mEditH5p3;
    EditText mEditH5p4;
    LinearLayout mLayoutH5;
    CheckBox mCheckVideo;
    CheckBox mCheckAudio;
    LinearLayout mLayoutStreamType;
    CheckBox mCheckQualityLow;
    CheckBox mCheckQualityMid;
    CheckBox mCheckQualityHigh;
    LinearLayout mLayoutVideoQuality;
    LinearLayout mLayoutQuality;

    /**
     * The four flags and the room id below are filled once by handleIntent in onCreate.
     */
    boolean mBroadcaster;
    String mRoomId;
    boolean mGuestMode;
    boolean mCreateRoom;
    /**
     * Null until loadCover succeeds; submit() then sends it as the cover part. A failed pick
     * leaves the field as it was.
     */
    File mCoverFile;
    /**
     * Tracks whether the preview surface exists, so onResume restarts the preview only on a
     * surface that can show it.
     */
    boolean mSurfaceReady = false;
    Unbinder mUnbinder;
    /**
     * The submit request, kept so onDestroy can dispose it and no result arrives on a finished
     * screen.
     */
    Disposable mSubscription;

    private final SurfaceHolder.Callback mPreviewCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceReady = true;
            // Covers both the first showing and any return after the surface was destroyed; in
            // both cases onResume found the flag false and left the start to this call.
            CameraHelper.startPreview(PrepareActivity.this, holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera was already released in onPause; releasing here could take it from the
            // live room that opened in front of this screen.
            mSurfaceReady = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while the preview runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_prepare);
        // Binding comes before initViews, because initViews sets the bound views.
        mUnbinder = ButterKnife.bind(this);

        handleIntent();
        initViews();

        // The preview waits for surfaceCreated; nothing opens the camera before that.
        mViewCamera.getHolder().addCallback(mPreviewCallback);
    }

    private void handleIntent() {
        Intent intent = getIntent();
        mBroadcaster = BROADCAST_TYPE_BROADCASTER.equals(intent.getStringExtra(EXTRA_BROADCAST_TYPE));
        mRoomId = intent.getStringExtra(EXTRA_ROOM_ID);
        // Without a RoomId the user's own id names the room, so a host opens their own room.
        if (mRoomId == null) {
            mRoomId = AccountManager.getInstance().getUserId();
        }
        mGuestMode = intent.getBooleanExtra(EXTRA_GUEST_MODE, false);
        mCreateRoom = intent.getBooleanExtra(EXTRA_CREATE_ROOM, false);
    }

    private void initViews() {
        SharedPreferences prefs = getSharedPreferences(PREFS_LIVE, MODE_PRIVATE);
        // With nothing saved yet, this gives video (audio false) and middle quality (1).
        boolean audio = prefs.getBoolean(KEY_STREAM_AUDIO, false);
        int quality = prefs.getInt(KEY_STREAM_QUALITY, 1);

        mCheckAudio.setChecked(audio);
        // Video and audio are exclusive, so exactly one of the two boxes is checked.
        mCheckVideo.setChecked(!audio);
        mCheckQualityLow.setChecked(quality == 0);
        mCheckQualityHigh.setChecked(quality == 2);
        // Like LiveConfig.applyPreset, any other value is the middle quality.
        mCheckQualityMid.setChecked(quality != 0 && quality != 2);

        // A guest broadcasts in a room another user has opened, so the room's own settings are
        // hidden; only the stream settings are the guest's.
        if (mGuestMode) {
            mBtnPrivate.setVisibility(View.GONE);
            mBtnPrice.setVisibility(View.GONE);
            mBtnH5private.setVisibility(View.GONE);
            mEditTitle.setVisibility(View.GONE);
            mBtnPicture.setVisibility(View.GONE);
            mLayoutOptions.setVisibility(View.GONE);
            mCheckRecommend.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSurfaceReady) {
            CameraHelper.startPreview(this, mViewCamera.getHolder());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released on every pause, which includes the live room coming to the front, so that
        // screen can open the camera.
        CameraHelper.releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops a request that is still pending from delivering its result to this
        // screen once it is destroyed.
        if (mSubscription != null && !mSubscription.isDisposed()) {
            mSubscription.dispose();
        }
        mUnbinder.unbind();
    }

    /**
     * Header buttons: close, camera, and the panels for private room, price, code and stream
     * settings, each shown while its button is selected.
     */
    public void onHeaderClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_close_prepare) {
            // An SDK caller learns of the close through the callback as cancelled, with no message
            // and no room.
            if (mCreateRoom) {
                sendSdkResult(Callback.STATE_CANCELLED, null, null);
            }
            finish();
        } else if (id == R.id.btn_camera_prepare) {
            // The live room starts its camera from the stored facing.
            int cameraId = CameraHelper.switchCamera(this, mViewCamera.getHolder());
            LiveRoomState.getInstance().getStreamStatus().setFront(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else if (id == R.id.btn_private_prepare) {
            togglePanel(mBtnPrivate, mLayoutPermission);
        } else if (id == R.id.btn_price_prepare) {
            togglePanel(mBtnPrice, mLayoutPrice);
        } else if (id == R.id.btn_h5private_prepare) {
            togglePanel(mBtnH5private, mLayoutH5);
        } else if (id == R.id.btn_quality_prepare) {
            togglePanel(mBtnQuality, mLayoutQuality);
        }
    }

    private void togglePanel(View button, View panel) {
        // The button's selected state is the panel's on/off flag: one tap selects and shows, a
        // second deselects and hides. submit() and buildParams() read the selected state, not the
        // panel.
        button.setSelected(!button.isSelected());
        panel.setVisibility(button.isSelected() ? View.VISIBLE : View.GONE);
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_picture_prepare) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_COVER);
        } else if (id == R.id.btn_submit_prepare) {
            submit();
        } else {
            // one of the four code boxes
            showKeyboard(view);
        }
    }

    /**
     * Share targets are one choice (tapping the chosen one clears it); position is a toggle.
     */
    public void onOpitionsClick(View view) {
        if (view.getId() == R.id.btn_position_prepare) {
            view.setSelected(!view.isSelected());
        } else {
            // Read before the buttons are cleared below, otherwise view would always read as
            // unselected. Example: tapping QQ while WeChat is chosen gives true, clears all four,
            // then selects QQ; tapping QQ again gives false and leaves none chosen.
            boolean selected = !view.isSelected();
            mBtnWechat.setSelected(false);
            mBtnFriend.setSelected(false);
            mBtnQq.setSelected(false);
            mBtnWeibo.setSelected(false);
            view.setSelected(selected);
        }
    }

    /**
     * Stream type, quality and the private room's access are groups with one box checked at a
     * time; the stream settings are saved at once. Recommend is a plain check box.
     */
    public void onCheckClick(View view) {
        int id = view.getId();
        if (id == R.id.check_video_prepare || id == R.id.check_audio_prepare) {
            mCheckVideo.setChecked(id == R.id.check_video_prepare);
            mCheckAudio.setChecked(id == R.id.check_audio_prepare);
            // apply() writes in the background; the live room reads this key later.
            getSharedPreferences(PREFS_LIVE, MODE_PRIVATE).edit()
                    .putBoolean(KEY_STREAM_AUDIO, mCheckAudio.isChecked()).apply();
        } else if (id == R.id.check_quality_low_prepare || id == R.id.check_quality_mid_prepare
                || id == R.id.check_quality_high_prepare) {
            mCheckQualityLow.setChecked(id == R.id.check_quality_low_prepare);
            mCheckQualityMid.setChecked(id == R.id.check_quality_mid_prepare);
            mCheckQualityHigh.setChecked(id == R.id.check_quality_high_prepare);
            // After the lines above exactly one box is checked, so low maps to 0, high to 2 and
            // mid to 1.
            int quality = mCheckQualityLow.isChecked() ? 0 : (mCheckQualityHigh.isChecked() ? 2 : 1);
            getSharedPreferences(PREFS_LIVE, MODE_PRIVATE).edit()
                    .putInt(KEY_STREAM_QUALITY, quality).apply();
        } else if (id == R.id.check_access_prepare || id == R.id.check_only_prepare) {
            // Access and only-invited are exclusive; buildParams sends permission 2 only when
            // only-invited is checked.
            mCheckAccess.setChecked(id == R.id.check_access_prepare);
            mCheckOnly.setChecked(id == R.id.check_only_prepare);
        }
    }

    /**
     * Each filled code box moves on to the next; the last one closes the keyboard.
     */
    public void onH5p1TextChanged(Editable editable) {
        if (editable.length() > 0) {
            mEditH5p2.requestFocus();
        }
    }

    public void onH5p2TextChanged(Editable editable) {
        if (editable.length() > 0) {
            mEditH5p3.requestFocus();
        }
    }

    public void onH5p3TextChanged(Editable editable) {
        if (editable.length() > 0) {
            mEditH5p4.requestFocus();
        }
    }

    public void onH5p4TextChanged(Editable editable) {
        if (editable.length() > 0) {
            hideKeyboard(mEditH5p4);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result under request code 0 closes this screen, whatever resultCode the live room
        // set.
        if (requestCode == REQUEST_LIVING) {
            finish();
        } else if (requestCode == REQUEST_COVER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            loadCover(data.getData());
        }
    }

    /**
     * Copies the picked picture, scales it to 640 wide and keeps it as JPEG for the upload; the
     * picture button shows it.
     */
    private void loadCover(Uri uri) {
        // Fixed names in the cache dir, so each pick overwrites the files of the one before.
        File source = new File(getCacheDir(), "prepare_cover_source");
        File cover = new File(getCacheDir(), "prepare_cover.jpg");
        Bitmap bitmap = null;
        try {
            // The content Uri is first copied to a file, because decodeSampledBitmap reads from a
            // File.
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(source);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            bitmap = ImageLoader.decodeSampledBitmap(source, 640, 0);
            if (bitmap != null) {
                OutputStream coverOut = new FileOutputStream(cover);
                try {
                    // JPEG at quality 90; the decoded bitmap itself is kept for the button.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, coverOut);
                } finally {
                    coverOut.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any read, decode or write failure ends with bitmap null, which the check below turns
            // into a toast.
            if (AppConfig.logEnabled) e.printStackTrace();
            bitmap = null;
        }
        // The copy is deleted on success and failure alike; only the scaled JPEG stays.
        source.delete();

        if (bitmap == null) {
            Toast.makeText(this, R.string.prepare_cover_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        mCoverFile = cover;
        // The scaled bitmap, not the original picture, becomes the button's background.
        mBtnPicture.setBackground(new BitmapDrawable(getResources(), bitmap));
        mBtnPicture.setText(R.string.prepare_cover_change);
    }

    private String getCode() {
        // The boxes are joined in order, so an empty box shortens the result: '1', '2', '', '4'
        // gives '124', length 3, which submit() rejects.
        return mEditH5p1.getText().toString() + mEditH5p2.getText().toString()
                + mEditH5p3.getText().toString() + mEditH5p4.getText().toString();
    }

    private static RequestBody text(String value) {
        // One plain-text part per form field of the multipart request.
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /**
     * The room's fields as the open request's parts. An empty title is sent empty, an empty price
     * as 0 (a free room).
     */
    private Map<String, RequestBody> buildParams(String code) {
        Map<String, RequestBody> params = new HashMap<>();
        params.put("title", text(mEditTitle.getText().toString()));
        params.put("type", text(String.valueOf(mBtnPrivate.isSelected() ? Room.ROOM_TYPE_PRIVATE : Room.ROOM_TYPE_PUBLIC)));
        if (mBtnPrivate.isSelected()) {
            // 1: friends may enter, 2: only invited users
            params.put("permission", text(mCheckOnly.isChecked() ? "2" : "1"));
        }
        if (mBtnPrice.isSelected()) {
            String price = mEditPrice.getText().toString();
            // Integer.parseInt normalises the typed text, so '007' is sent as '7'.
            params.put("ticketPrice", text(price.isEmpty() ? "0" : String.valueOf(Integer.parseInt(price))));
        }
        // Null when the code panel is off, so then no password part is sent.
        if (code != null) {
            params.put("password", text(code));
        }
        String share = null;
        // onOpitionsClick keeps at most one target selected, so the first selected one in this
        // order is sent; with none selected no share part is sent.
        if (mBtnWechat.isSelected()) {
            share = "wechat";
        } else if (mBtnFriend.isSelected()) {
            share = "friend";
        } else if (mBtnQq.isSelected()) {
            share = "qq";
        } else if (mBtnWeibo.isSelected()) {
            share = "weibo";
        }
        if (share != null) {
            params.put("share", text(share));
        }
        // These two flags are sent as '1' or '0' on every request, whether set or not.
        params.put("locationVisible", text(mBtnPosition.isSelected() ? "1" : "0"));
        params.put("recommend", text(mCheckRecommend.isChecked() ? "1" : "0"));
        return params;
    }

    private void submit() {
        String code = null;
        // The code is only read when its panel is on; a partly filled code with the panel off is
        // ignored.
        if (mBtnH5private.isSelected()) {
            code = getCode();
            if (code.length() < 4) {
                Toast.makeText(this, R.string.prepare_code_incomplete, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Disabled before the request so a second tap cannot open the room twice; only the error
        // path enables it again.
        mBtnSubmit.setEnabled(false);

        final LiveAPI liveApi = ApiClient.getLiveApi();
        Observable<Room> request;
        // A guest only starts the other user's room live; no room settings and no cover are sent.
        if (mGuestMode) {
            request = liveApi.startLive(mRoomId);
        } else {
            MultipartBody.Part cover = null;
            if (mCoverFile != null) {
                cover = MultipartBody.Part.createFormData("cover", mCoverFile.getName(),
                        RequestBody.create(MediaType.parse("image/jpeg"), mCoverFile));
            }
            // Creates the room with its cover and fields, then on success starts it live; a
            // failure in either step reaches the same error handler.
            request = liveApi.createRoom(mRoomId, cover, buildParams(code))
                    .flatMap(new Function<Room, ObservableSource<Room>>() {
                        @Override
                        public ObservableSource<Room> apply(Room room) throws Exception {
                            return liveApi.startLive(mRoomId);
                        }
                    });
        }

        // The network calls run on the io scheduler and the results on the main thread, where the
        // toasts and views are handled.
        mSubscription = request
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Room>() {
                    @Override
                    public void accept(Room room) throws Exception {
                        // SDK callers also get the started room's id, title, cover and start time.
                        if (mCreateRoom) {
                            sendSdkResult(Callback.STATE_SUCCESS, Callback.STATUS_OK, room);
                        }
                        // EventHandler opens the live room as broadcaster, for a result to this
                        // screen.
                        EventBus.getInstance().post(new EnterRoomEvent(mBroadcaster, PrepareActivity.this, room, false, false));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (AppConfig.logEnabled) throwable.printStackTrace();
                        // The general text stays when the error is not an HTTP one, or its body
                        // has no description.
                        String message = getString(R.string.prepare_failed);
                        if (throwable instanceof HttpException) {
                            try {
                                // The server's error body is parsed as ErrorResponse JSON; errCode
                                // 1001 with errDesc 'closed' turns the message into the failure
                                // text followed by '(1001:closed)'.
                                String errBody = ((HttpException) throwable).response().errorBody().string();
                                ErrorResponse error = new Gson().fromJson(errBody, ErrorResponse.class);
                                if (error != null && error.errDesc != null) {
                                    message = String.format("%s(%d:%s)", message, error.errCode, error.errDesc);
                                }
                            } catch (Exception e) {
                                if (AppConfig.logEnabled) e.printStackTrace();
                            }
                        }
                        Toast.makeText(PrepareActivity.this, message, Toast.LENGTH_LONG).show();
                        if (mCreateRoom) {
                            sendSdkResult(Callback.STATE_FAILED, message, null);
                        }
                        // the user may submit again
                        mBtnSubmit.setEnabled(true);
                    }
                });
    }

    /**
     * Result for XQLiveSDK's broadcast callback: {type, state[, msg][, room: {id, title, cover,
     * start}]}. Nothing is sent once XQLiveSDK.stop() has dropped the callback.
     */
    private void sendSdkResult(int state, String msg, Room room) {
        // Read on each call, so a callback dropped in the meantime is seen.
        Callback callback = XQLiveSDK.getBroadcastCallback();
        if (callback == null) {
            return;
        }
        JSONObject result = XQLiveSDK.buildResult(Callback.TYPE_BROADCAST, state, msg);
        if (room != null) {
            try {
                JSONObject info = new JSONObject();
                info.put(Callback.ID_KEY, room.getRoomId());
                info.put(Callback.TITLE_KEY, room.getTitle());
                info.put(Callback.COVER_KEY, room.getCover());
                info.put(Callback.START_KEY, room.getStartTime());
                result.put(Callback.ROOM_KEY, info);
            } catch (JSONException ignored) {
            }
        }
        callback.onResult(result);
    }
}
