/*
 * Runs one live room screen, either as the broadcaster or as a viewer, depending on the role and
 * Room passed in the launch intent. Broadcasters push camera or audio through a LiveSession.
 * Viewers, and anyone in preview mode, pull the stream into an IjkMediaPlayer drawn on a
 * SurfaceView. LivingViewModel supplies the adapters, the room and the network calls, and calls
 * back into the public methods here. State shared across calls lives in the LiveRoomState
 * singleton and in fields such as mBroadSwapped, mVoiceState and mVideoMode. Events from the app
 * EventBus reach handleEvent and are acted on on the UI thread. Leaving the room always stops the
 * push stream before releasing the player.
 */
package tv.evnono.fiesta.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.CompletableObserver;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import master.flame.danmaku.ui.widget.DanmakuView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.evnono.fiesta.BuildConfig;
import tv.evnono.fiesta.XQApp;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.util.FileUtils;
import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.data.MqttManager;
import tv.evnono.fiesta.data.login.ControlAction;
import tv.evnono.fiesta.data.media.MediaFile;
import tv.evnono.fiesta.data.model.app.Item;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.live.RoomProperties;
import tv.evnono.fiesta.data.model.live.helper.Guest;
import tv.evnono.fiesta.data.model.live.props.Gift;
import tv.evnono.fiesta.data.model.live.shop.Product;
import tv.evnono.fiesta.data.model.message.VoicePlayload;
import tv.evnono.fiesta.data.model.payment.Account;
import tv.evnono.fiesta.data.model.user.Friend;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.api.models.EnabledVolumeState;
import tv.evnono.fiesta.api.models.EnterRoomEvent;
import tv.evnono.fiesta.api.models.GuestEndEvent;
import tv.evnono.fiesta.api.models.InviteEvent;
import tv.evnono.fiesta.api.models.ToggleEvent;
import tv.evnono.fiesta.api.models.VolumeState;
import tv.evnono.fiesta.shop.cart.CountedProductItem;
import tv.evnono.fiesta.shop.cart.ProductItem;
import tv.evnono.fiesta.shop.cart.ProductOrderItem;
import tv.evnono.fiesta.shop.cart.SingleProductItem;
import tv.evnono.fiesta.event.room.BinaryMessage;
import tv.evnono.fiesta.event.room.FlaggedNotice;
import tv.evnono.fiesta.live.LiveConfig;
import tv.evnono.fiesta.live.LiveSession;
import tv.evnono.fiesta.live.encoder.EncoderSettings;
import tv.evnono.fiesta.live.preview.RecorderCallback;
import tv.evnono.fiesta.live.preview.StreamCallback;
import tv.evnono.fiesta.ui.PictureSelectFragment;
import tv.evnono.fiesta.ui.SelectSettings;
import tv.evnono.fiesta.ui.adapter.GestureGridAdapter;
import tv.evnono.fiesta.ui.danmaku.DanmakuManager;
import tv.evnono.fiesta.ui.dialog.AnswerCardDialog;
import tv.evnono.fiesta.ui.dialog.GuestRequestDialog;
import tv.evnono.fiesta.ui.dialog.ProductPayDialog;
import tv.evnono.fiesta.ui.dialog.RechargeDialog;
import tv.evnono.fiesta.ui.dialog.UserInfoDialog;
import tv.evnono.fiesta.ui.fragment.living.FriendsFragment;
import tv.evnono.fiesta.ui.living.LivingViewModel;
import de.hdodenhof.circleimageview.CircleImageView;
import tv.evnono.fiesta.ui.widget.DragHelper;
import tv.evnono.fiesta.ui.widget.LeftGiftControlLayout;
import tv.evnono.fiesta.ui.widget.LivingController;
import tv.evnono.fiesta.ui.widget.OrderLayout;
import tv.evnono.fiesta.ui.widget.ProductView;
import tv.evnono.fiesta.ui.widget.SpaceItemDecoration;
import tv.evnono.fiesta.init.DensityUtils;
import tv.evnono.fiesta.init.ImageLoader;
import tv.evnono.fiesta.init.ShareDialog;

import uk.co.senab.photoview.PhotoViewAttacher;

public class LivingActivity extends BaseActivity implements PictureSelectFragment.Listener,
        LivingController.Listener {

    public static final boolean FEATURE_ENABLED = true;
    private static final String TAG = LivingActivity.class.getSimpleName();

    /**
     * Role values read from EXTRA_TYPE_ROOM. TYPE_PUBLISH builds the view model with false.
     * TYPE_WATCH builds it with true and also asks for camera and microphone permission.
     */
    public static final int TYPE_PUBLISH = 1;
    public static final int TYPE_WATCH = 2;
    /**
     * Both extras must be present, and the info extra must be a Room, or handleIntent finishes the
     * activity at once.
     */
    public static final String EXTRA_TYPE_ROOM = "type_room";
    public static final String EXTRA_INFO_ROOM = "info_room";

    @BindView(R.id.avatar_owner_live)
    CircleImageView mAvatarOwner;
    @BindView(R.id.num_viewers_live)
    TextView mNumViewers;
    @BindView(R.id.btn_comment_live)
    ImageView mBtnComment;
    @BindView(R.id.btn_voice_live)
    ImageView mBtnVoice;
    @BindView(R.id.btn_pictures_live)
    ImageView mBtnPictures;
    @BindView(R.id.btn_shopcart_live)
    ImageView mBtnShtopcart;
    @BindView(R.id.btn_resource_live)
    ImageView mBtnResource;
    @BindView(R.id.btn_answer_live)
    ImageView mBtnAnswer;
    @BindView(R.id.btn_red_live)
    ImageView mBtnRed;
    @BindView(R.id.btn_gift_live)
    ImageView mBtnGift;
    @BindView(R.id.btn_setting_live)
    ImageView mBtnSetting;
    @BindView(R.id.btn_share_live)
    ImageView mBtnShare;
    @BindView(R.id.btn_cameo_live)
    ImageView mBtnCameo;
    @BindView(R.id.btn_add_live)
    ImageView mBtnAdd;
    @BindView(R.id.btn_home_live)
    ImageView mBtnHome;
    @BindView(R.id.layout_control_live)
    RelativeLayout mLayoutControl;
    @BindView(R.id.layout_logo_live)
    LinearLayout mLayoutLogo;
    @BindView(R.id.btn_danmaku)
    Button mBtnDanmaku;
    @BindView(R.id.switch_tag_live)
    SwitchCompat mSwitchDanmaku;
    @BindView(R.id.list_live)
    RecyclerView mListComment;
    @BindView(R.id.layout_input_live)
    LinearLayout mLayoutInput;
    @BindView(R.id.input_live)
    EditText mEditDanmaku;
    @BindView(R.id.layout_buttons_live)
    RelativeLayout mLayoutButtons;
    @BindView(R.id.gift_control_live)
    LeftGiftControlLayout mGiftControl;
    @BindView(R.id.layout_settings)
    LinearLayout mLayoutSettingMenu;
    @BindView(R.id.iv_microphone_live)
    ImageView mIvMicrophone;
    @BindView(R.id.iv_cancel_voice_live)
    ImageView mIvCancel;
    @BindView(R.id.tv_cancel_voice_live)
    TextView mTvCancel;
    @BindView(R.id.iv_sonic_wave_live)
    ImageView mIvSonic;
    @BindView(R.id.layout_voice_live)
    LinearLayout mLayoutVoice;
    @BindView(R.id.broad_live)
    ImageView mBroad;
    @BindView(R.id.txt_number_end_living)
    TextView mTxtNumberEndLiving;
    @BindView(R.id.txt_duration_end_living)
    TextView mTxtDurationEndLiving;
    @BindView(R.id.avatar_end_living)
    CircleImageView mAvatarEndLiving;
    @BindView(R.id.nickname_end_living)
    TextView mNicknameEndLiving;
    @BindView(R.id.layout_end_living)
    LinearLayout mLayoutEndLiving;
    @BindView(R.id.back_end_living)
    Button mBtnBackEndLiving;
    @BindView(R.id.list_living_viewers)
    RecyclerView mListViewers;
    @BindView(R.id.txt_status_live)
    TextView mTxtStatus;
    @BindView(R.id.view_living)
    FrameLayout mViewLiving;
    @BindView(R.id.controller_living)
    LivingController mLivingControl;
    @BindView(R.id.frame_gallery_live)
    LinearLayout mLayoutGallery;
    @BindView(R.id.icon_living)
    ImageView mIvLogo;
    @BindView(R.id.name_living)
    TextView mTvLogo;
    @BindView(R.id.product_view_living)
    ProductView mProductView;
    @BindView(R.id.btn_light_setting_live)
    ImageButton mBtnLight;
    @BindView(R.id.btn_camera_setting_live)
    ImageButton mBtnCamera;
    @BindView(R.id.btn_beauty_setting_live)
    ImageButton mBtnBeauty;
    @BindView(R.id.btn_type_setting_live)
    ImageButton mBtnType;
    @BindView(R.id.frame_friends_live)
    FrameLayout mLayoutFriends;

    /**
     * Captured on ACTION_DOWN in the parent's coordinates. A later move that leaves this rectangle
     * cancels a pending or running voice recording.
     */
    private Rect mVoiceTouchRect;
    private static final int[] MODE_CODES = new int[] {
            0, 1, 2, 4, 5
    };
    /**
     * Set by a horizontal fling on the control layer. While true, touches on the video frame are
     * fed to the layout detector, so a fling there can bring the controls back.
     */
    boolean mControlsHidden = false;

    private PictureSelectFragment mGalleryFragment;
    private AnswerCardDialog mAnswerCardDialog;
    /**
     * Only one of these two views is used per push session: mCameraView when mVideoMode is true,
     * mBroadPlayerView otherwise. startStream creates them lazily and stopStream removes and nulls
     * them.
     */
    StreamCallback mBroadPlayerView;
    RecorderCallback mCameraView;
    FrameLayout.LayoutParams mBroadLayoutParams;
    /**
     * Non-null only between startStream and stopStream. onResume and onPause forward to it only
     * while it exists.
     */
    LiveSession mLivingStreamer;
    /**
     * The EventBus subscription made in initViews, disposed in onDestroy.
     */
    Disposable mSubscription;
    GestureDetectorCompat mLayoutGestureDetector;
    /**
     * Chooses the push source: true uses the camera preview view, false the audio-style
     * StreamCallback. Broadcasters load it from preferences, and the type setting button flips it.
     */
    boolean mVideoMode = false;
    /**
     * Quality level passed together with mVideoMode to LiveConfig.applyPreset when capture starts.
     * Its default is 1 when no preference is stored.
     */
    int mStreamQuality = 1;
    boolean mRetryNeeded = false;
    DragHelper.Callback mBroadTransform = null;

    /**
     * Press-to-talk states. DOWN moves to PENDING. After a 300 ms hold, and only once the view
     * model accepts, the state becomes RECORDING. UP or dragging off the button returns it to
     * IDLE.
     */
    static final int STATE_VOICE_IDLE = 0;
    static final int STATE_VOICE_PENDING = 1;
    static final int STATE_VOICE_RECORDING = 2;

    int mVoiceState = STATE_VOICE_IDLE;
    /**
     * Created with the activity on the main thread, so the delayed voice start runs on the UI
     * thread.
     */
    Handler mHandler = new Handler();
    AnimationDrawable mSonicAnimation;
    /**
     * Used by stopVoiceRecord to reject clips shorter than 1000 ms.
     */
    long mVoiceStartTime = 0;
    File mVoiceFile;
    MediaRecorder mRecorder;
    /**
     * Guards creating, stopping and releasing mRecorder. The 10-second timer calls stopVoiceRecord
     * from its own subscription.
     */
    final Object mRecorderLock = new Object();
    /**
     * Auto-stop after 10 seconds of recording, disposed on stop and in onDestroy.
     */
    Disposable mVoiceTimer;

    GestureDetectorCompat mBroadGestureDetector;
    GestureDetector.SimpleOnGestureListener mBroadGestureListener;
    PhotoViewAttacher mBroadGestureHelper;
    View.OnTouchListener mBroadTouchListener;
    /**
     * True while the picture board and the video frame have swapped places. It decides which view
     * a drag moves and where touches on the video frame are routed.
     */
    boolean mBroadSwapped = false;

    /**
     * Posted 300 ms after the voice button goes down. The view model is asked first, and recording
     * starts only if the state is still PENDING when it completes. A release or drag-out during
     * the request sets IDLE and so drops the start. Errors are ignored.
     */
    Runnable mVoiceStartRunnable = new Runnable() {
        @Override
        public void run() {
            mLivingPresenter.sendVoice(new CompletableObserver() {
                @Override
                public void onSubscribe(Disposable disposable) {
                }

                @Override
                public void onComplete() {
                    if (mVoiceState == STATE_VOICE_PENDING) {
                        mVoiceState = STATE_VOICE_RECORDING;
                        startVoiceRecord();
                    }
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
    };

    /**
     * Built once by showPreview and removed by releasePlayer. Only a freshly created surface fires
     * surfaceCreated, which starts a new pull.
     */
    SurfaceView mSurfaceView;
    FrameLayout.LayoutParams mSurfaceLayoutParams;
    IjkMediaPlayer mPlayer;
    /**
     * Delayed restart scheduled by the player's error listener. releasePlayer and onDestroy may
     * dispose it.
     */
    Disposable mPlayerSubscription;
    @BindView(R.id.danmaku_view_live)
    DanmakuView mDanmakuView;
    DanmakuManager mDanmakuHelper;
    LivingViewModel mLivingPresenter;

    /**
     * Keeps a second association request from opening another dialog until the first one is
     * answered.
     */
    boolean mAssociationPending = false;
    /**
     * The same list instance is handed to the gallery fragment each time it asks for the selected
     * files.
     */
    private List<MediaFile> mSelectedPictures = new ArrayList<>();

    /**
     * Rebuilt on every shopcart click and kept here so a product event can dismiss it. The gift
     * dialog and its footer below are built once and reused.
     */
    DialogPlus mShopcartDialog;
    DialogPlus mGiftDialog;
    View mGiftFooterView;
    TextView mGiftBalanceText;
    Button mSendGiftButton;
    FriendsFragment mFriendsFragment;

    /**
     * Filled from the default display in initViews. The width is the fallback base for the 16:9
     * video heights.
     */
    int mScreenWidth;
    int mScreenHeight;

    /**
     * Each transaction replaces the container's content, so a second call would swap in new
     * fragment instances. It must run after setContentView, because the containers come from that
     * layout.
     */
    protected void initFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mGalleryFragment = (PictureSelectFragment) PictureSelectFragment.newInstance();
        fragmentManager.beginTransaction().replace(R.id.frame_gallery_live, mGalleryFragment).commit();
        mFriendsFragment = new FriendsFragment();
        fragmentManager.beginTransaction().replace(R.id.frame_friends_live, mFriendsFragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_living);
        // Order matters here: the layout first, then the fragments, then ButterKnife binding.
        // handleIntent comes last because initViews uses the bound views.
        initFragments();

        ButterKnife.bind(this);
        handleIntent();
    }

    /**
     * Builds the view model for the requested role, loads the room into it and sets up the views.
     * A missing role defaults to 0.
     */
    private void handleIntent() {
        Intent intent = getIntent();

        boolean paramsValid = false;
        if (intent.hasExtra(EXTRA_TYPE_ROOM) && intent.hasExtra(EXTRA_INFO_ROOM)) {
            int role = intent.getIntExtra(EXTRA_TYPE_ROOM, 0);

            Serializable info = intent.getSerializableExtra(EXTRA_INFO_ROOM);
            if (info != null && info instanceof Room) {
                if (role == TYPE_PUBLISH) {
                    mLivingPresenter = new LivingViewModel(this, false);
                } else if (role == TYPE_WATCH) {
                    mLivingPresenter = new LivingViewModel(this, true);

                    requestPushPermission();
                }
                // The room must be in the view model before initViews, which reads it throughout.
                mLivingPresenter.updateRoom((Room) info);
                initViews();
                paramsValid = true;
            }
        }

        // Reached when either extra is missing or the info is not a Room. The screen closes
        // without starting anything, and onDestroy then skips its view-model teardown.
        if (!paramsValid) {
            finish();
        }
    }

    /**
     * Reads the screen size, wires the two lists and danmaku, starts the preview for the role, and
     * sets which toolbar buttons show from the role and room properties. It then subscribes to app
     * events and installs the swipe gesture on the control layer.
     */
    private void initViews() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point(0, 0);
        wm.getDefaultDisplay().getSize(outSize);
        mScreenWidth = outSize.x;
        mScreenHeight = outSize.y;

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mListViewers.setLayoutManager(layoutManager);
        // Horizontal viewer avatars with 5 units of spacing between items.
        mListViewers.addItemDecoration(new SpaceItemDecoration(5));
        mListViewers.setAdapter(mLivingPresenter.getViewerAdapter());

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps the newest comments at the bottom of the list.
        layoutManager.setStackFromEnd(true);
        mListComment.setLayoutManager(layoutManager);
        mListComment.setAdapter(mLivingPresenter.getCommentAdapter());

        mDanmakuHelper = new DanmakuManager(this, mDanmakuView);
        // Runs after mScreenWidth is known, because the 16:9 height falls back to the screen width
        // when the layout gives no fixed width.
        adjustVideoSize();

        if (mLivingPresenter.isBroadcaster()) {
            initOwnerPreview();
        } else {
            initViewerPreview();
        }

        // Runs after the preview is started. It hides the board and picks the controller mode from
        // the room state.
        initGestures();

        Room roomInfo = mLivingPresenter.getRoom();

        RoomProperties props = roomInfo.getProperties();
        // Missing properties are replaced by a default object, so the flag checks below read
        // defaults instead of failing.
        if (props == null) props = new RoomProperties();

        mNumViewers.setText(String.valueOf(roomInfo.getViewerNumber()));

        if (props.isLogoVisible()) {
            mLayoutLogo.setVisibility(View.VISIBLE);

            ImageLoader.getUrlRequest(this, roomInfo.getCover()).fit().into(mIvLogo);

            // The title is only shown when the logo block is shown.
            if (props.isTitleVisible()) {
                mTvLogo.setText(roomInfo.getTitle());
            }
        }

        mLivingPresenter.loadViewers();

        // Broadcasters get settings but no cameo or gift. A broadcaster who is a guest loses the
        // voice button. The answer-card button appears only outside one build flavor and only when
        // the room has card ids.
        if (mLivingPresenter.isBroadcaster()) {
            mBtnCameo.setVisibility(View.GONE);
            mBtnSetting.setVisibility(View.VISIBLE);
            mBtnGift.setVisibility(View.GONE);
            if (!mLivingPresenter.isSelfGuest()) {
                mBtnPictures.setVisibility(View.VISIBLE);
                mBtnVoice.setImageResource(R.drawable.living_voice_enabled);
            } else {
                mBtnVoice.setVisibility(View.GONE);
            }
            if (!BuildConfig.FLAVOR.equals("rosenmontag")) {
                if (props.getCardIds() != null && props.getCardIds().size() > 0) {
                    mBtnAnswer.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mBtnCameo.setVisibility(View.VISIBLE);
            mBtnSetting.setVisibility(View.GONE);
            mBtnPictures.setVisibility(View.GONE);
        }

        // This check runs after the role check, so a room without association hides the pictures
        // button even for a broadcaster.
        if (!props.isAssoVisible()) {
            mBtnPictures.setVisibility(View.GONE);
        }

        // Guest sources can be picked only when the room has guest info and the current user is
        // not the guest.
        if (roomInfo.getGuestInfo() != null && !mLivingPresenter.isSelfGuest()) {
            mBtnResource.setVisibility(View.VISIBLE);
        } else {
            mBtnResource.setVisibility(View.GONE);
        }

        // At least one product shows the cart. A recommended product is shown straight away as a
        // card.
        if (props.getProducts() != null && props.getProducts().size() >= 1) {
            mBtnShtopcart.setVisibility(View.VISIBLE);
            if (props.getRecommendProduct() != null) {
                showRecommendProduct(props.getRecommendProduct());
            }
        } else {
            mBtnShtopcart.setVisibility(View.GONE);
        }

        // For viewers mVideoMode keeps its default false, so they always get the audio icon.
        if (mVideoMode) {
            mBtnType.setImageResource(R.drawable.living_video);
        } else {
            mBtnType.setImageResource(R.drawable.living_audio);
        }

        // Every bus event goes through handleEvent, which only posts work to the UI thread. The
        // catch swallows what is thrown while posting. If it were thrown out of the consumer, it
        // would end this subscription. Failures inside the posted runnable happen later and are
        // not caught here.
        mSubscription = EventBus.getInstance().getObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                try {
                    handleEvent(o);
                } catch (Exception e) {
                    // eat it
                }
            }
        });

        // A swipe counts when the x travel exceeds 20 px and the speed exceeds 10. For example,
        // down at x=300 and up at x=250 is 50 px leftward, which shows the controls and danmaku
        // again if they were hidden. A rightward swipe hides both.
        mLayoutGestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean handled = true;
                if (e1.getX() - e2.getX() > 20 && Math.abs(velocityX) > 10) {
                    // A leftward swipe while the controls are already visible is reported as not
                    // handled.
                    if (mLayoutControl.getVisibility() == View.INVISIBLE) {
                        mLayoutControl.setVisibility(View.VISIBLE);
                        mDanmakuView.setVisibility(View.VISIBLE);

                        mControlsHidden = false;
                    } else {
                        handled = false;
                    }
                } else if (e2.getX() - e1.getX() > 20 && Math.abs(velocityX) > 10) {
                    mLayoutControl.setVisibility(View.INVISIBLE);
                    mDanmakuView.setVisibility(View.INVISIBLE);

                    mControlsHidden = true;
                } else {
                    handled = false;
                }

                return handled;
            }
        });

        mLayoutControl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mLayoutGestureDetector.onTouchEvent(event);
                // Always consumed, so the detector sees the whole gesture from DOWN, which a fling
                // needs.
                return true;
            }
        });
    }

    /**
     * Sets up dragging and double-tap swapping for the small picture view, routes touches on the
     * video frame, and chooses the controller mode from LiveRoomState's room.
     */
    private void initGestures() {
        mBroad.setVisibility(View.GONE);

        mBroadGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The view in the small slot is the one dragged: the video frame when swapped, the
                // board otherwise.
                View dragView = mBroadSwapped ? mViewLiving : mBroad;

                float left = dragView.getTranslationX();
                float top = dragView.getTranslationY();

                // Adds the distance from the gesture's down event to the view's current
                // translation on each scroll callback.
                dragView.setTranslationX(left + e2.getX() - e1.getX());
                dragView.setTranslationY(top + e2.getY() - e1.getY());

                return true;
            }

            // A double tap swaps the board and video frame. Once swapped, a PhotoViewAttacher
            // takes over the board's touches for zooming. Swapping back cleans it up and
            // reinstalls the board's own listener, so that path relies on an attacher from the
            // previous swap.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                toggleBroadcastLayout();

                if (mBroadSwapped) {
                    mBroadGestureHelper = new PhotoViewAttacher(mBroad);
                } else {
                    mBroadGestureHelper.cleanup();
                    mBroadGestureHelper = null;
                    mBroad.setOnTouchListener(mBroadTouchListener);
                }

                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }
        };

        mBroadGestureDetector = new GestureDetectorCompat(this, mBroadGestureListener);
        // Double-tap callbacks are delivered only after they are registered here.
        mBroadGestureDetector.setOnDoubleTapListener(mBroadGestureListener);

        mBroadTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mBroadGestureDetector.onTouchEvent(event);
                return true;
            }
        };
        mBroad.setOnTouchListener(mBroadTouchListener);

        // On the video frame, touches go to the board detector while swapped, because the frame is
        // then the small draggable view. While the controls are hidden they go to the swipe
        // detector. Otherwise the touch is left unhandled and passes through.
        mViewLiving.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = true;
                if (mBroadSwapped) {
                    mBroadGestureDetector.onTouchEvent(event);
                } else if (mControlsHidden) {
                    mLayoutGestureDetector.onTouchEvent(event);
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        mLivingControl.setListener(this);

        // These checks run in sequence, and a later match overrides an earlier one. A broadcaster
        // who is not a guest and has pictures ends in BlackBroad even when guests or association
        // also apply.
        Room live = LiveRoomState.getInstance().getRoom();
        if (live.getGuestInfo() != null && live.getGuestInfo().getEnableGuestList() != null
                && live.getGuestInfo().getEnableGuestList().size() > 0 && !mLivingPresenter.isSelfGuest()) {
            mLivingControl.setMode(LivingController.Mode.MultiSources);
            mLivingControl.update();
        }

        if (mLivingPresenter.isBroadcaster() && live.hasAsso()) {
            mLivingControl.setMode(LivingController.Mode.Association);
            mLivingControl.update();
        }

        if (mLivingPresenter.isBroadcaster() && !mLivingPresenter.isSelfGuest() && live.hasPic()) {
            mLivingControl.setMode(LivingController.Mode.BlackBroad);
            mLivingControl.update();
        }
    }

    /**
     * Shows the owner avatar, loads the push mode and quality from preferences (defaults false and
     * 1), then either pulls or pushes.
     */
    private void initOwnerPreview() {
        String avatarUrl = AccountManager.getInstance().getUser().getAvatar();
        if (avatarUrl == null) {
            mAvatarOwner.setImageResource(R.drawable.placeholder_picture);
        } else {
            ImageLoader.display(this, avatarUrl, mAvatarOwner);
        }

        mVideoMode = getSharedPreferences("sf_xq_live", MODE_PRIVATE).getBoolean("key_stream_audio", false);
        mStreamQuality = getSharedPreferences("sf_xq_live", MODE_PRIVATE).getInt("key_stream_quality", 1);

        // A guest status of 2 makes the broadcaster start by pulling the stream through
        // showPreview instead of pushing.
        if (mLivingPresenter.getRoom().getGuestStatus() == 2) {
            showPreview(true);
        } else {
            startStream(true);
        }
    }

    private void initViewerPreview() {
        Room roomInfo = mLivingPresenter.getRoom();
        if (roomInfo.getUser().getAvatar() == null) {
            mAvatarOwner.setImageResource(R.drawable.placeholder_picture);
        } else {
            ImageLoader.display(this, roomInfo.getUser().getAvatar(), mAvatarOwner);
        }

        // Status 1 (trailer) means there is no stream to play yet, so a viewer only gets a toast;
        // a live room (status 2) is played at once.
        if (roomInfo.getStatus() == Room.ROOM_STATUS_TRAILER) {
            Toast.makeText(this, R.string.live_waiting_broadcaster_come, Toast.LENGTH_SHORT).show();
        } else {
            showPreview(true);
        }
    }

    /**
     * Sets heights at a 16:9 portrait ratio. For example, a width of 1080 px gives 1080 ×
     * 1.7777778 = 1920 px. The video frame uses its own fixed width when it has one, else the
     * screen width. The board without a fixed width fills its parent.
     */
    private void adjustVideoSize() {
        ViewGroup.LayoutParams params = mViewLiving.getLayoutParams();

        if (params.width > 0) {
            params.height = (int) (params.width * 1.7777778f);
        } else {
            params.height = (int) (mScreenWidth * 1.7777778f);
        }
        mViewLiving.setLayoutParams(params);

        params = mBroad.getLayoutParams();
        if (params.width > 0) {
            params.height = (int) (1.7777778f * params.width);
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mBroad.setLayoutParams(params);
    }

    /**
     * Restarts pulling in non-dynamic mode.
     */
    private void resetPreview() {
        showPreview(false);
    }

    /**
     * Switches to pull mode: guest mode off, a SurfaceView at screen width with 16:9 height, and
     * role-specific buttons. Playback itself starts only from surfaceCreated through pullStream.
     */
    public void showPreview(final boolean dynamic) {
        mLivingPresenter.setGuestMode(false);

        if (mSurfaceView == null) {
            mSurfaceView = new SurfaceView(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (1.7777778f * mScreenWidth));

            mViewLiving.addView(mSurfaceView, lp);

            final SurfaceHolder holder = mSurfaceView.getHolder();
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    onSurfaceReady(dynamic);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    // Re-binds the display when the surface changes, provided a player already
                    // exists.
                    if (mPlayer != null) {
                        mPlayer.setDisplay(holder);
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            });
        }
        mSurfaceView.setVisibility(View.VISIBLE);

        // In pull mode, viewers get the voice and cameo buttons. A broadcaster's visible voice
        // button shows the plain icon. Settings are hidden for both.
        if (mLivingPresenter.isBroadcaster()) {
            if (mBtnVoice.getVisibility() == View.VISIBLE) {
                mBtnVoice.setImageResource(R.drawable.living_voice);
            }
        } else {
            mBtnVoice.setVisibility(View.VISIBLE);
            mBtnCameo.setVisibility(View.VISIBLE);
        }
        mBtnSetting.setVisibility(View.GONE);
    }

    private void onSurfaceReady(boolean dynamic) {
        mLivingPresenter.pullStream(dynamic);
    }

    private void restartStream() {
        startStream(false);
    }

    /**
     * Builds a new player on the current surface, passes the header and key values as player
     * options, and prepares it asynchronously. It starts playing once prepared. Setup exceptions
     * are only logged.
     */
    public void playStream(String url, String authHeader, String authKey) {
        try {
            if (AppConfig.logEnabled) Log.d(TAG, url);
            mPlayer = new IjkMediaPlayer();

            if (AppConfig.logEnabled) {
                IjkMediaPlayer.native_setLogLevel(8);
            } else {
                IjkMediaPlayer.native_setLogLevel(8);
            }
            mPlayer.setDisplay(mSurfaceView.getHolder());
            mPlayer.setDataSource(LivingActivity.this, Uri.parse(url));
            mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "headers", authHeader);
            mPlayer.setOption(88, "xq_key", authKey);
            mPlayer.setOption(88, "xq_func_auth", "");

            mPlayer.setScreenOnWhilePlaying(true);
            // Playback begins only after the asynchronous prepare finishes.
            mPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    iMediaPlayer.start();
                }
            });
            // Re-lays out the surface when the stream reports a new video size.
            mPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
                    mSurfaceView.requestLayout();
                }
            });
            mPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                }
            });
            // Retries 500 ms later on the main thread with restartLiving(true). The handle is kept
            // so releasePlayer or onDestroy can cancel the retry. Returning true reports the error
            // as handled.
            mPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, final int what, final int extra) {
                    mPlayerSubscription = AndroidSchedulers.mainThread().createWorker().schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.logEnabled) {
                                Toast.makeText(LivingActivity.this, String.format("player : %d - %d", what, extra), Toast.LENGTH_LONG).show();
                            }
                            restartLiving(true);
                        }
                    }, 500, TimeUnit.MILLISECONDS);
                    return true;
                }
            });
            mPlayer.prepareAsync();
        } catch (Exception e) {
            if (AppConfig.logEnabled) e.printStackTrace();
        }
    }

    /**
     * Does nothing when there is no player. A player that exists but is not playing is rebuilt
     * through restartLiving.
     */
    public void restartPlayerIfStopped() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            restartLiving(false);
        }
    }

    /**
     * Switches to push mode. It stops any previous session, turns guest mode on, adjusts the
     * buttons, adds the camera or audio view, and creates the LiveSession. It then asks the view
     * model to push; capture itself starts later in startCapture.
     */
    private void startStream(boolean dynamic) {
        if (mLivingStreamer != null) {
            stopStream();
        }
        mLivingPresenter.setGuestMode(true);

        if (mLivingPresenter.isBroadcaster()) {
            if (mBtnVoice.getVisibility() == View.VISIBLE) {
                // A broadcaster's voice icon reflects the shared enabled flag while pushing.
                if (LiveRoomState.getInstance().isEnabled()) {
                    mBtnVoice.setImageResource(R.drawable.living_voice_enabled);
                } else {
                    mBtnVoice.setImageResource(R.drawable.living_voice);
                }
            }
        } else {
            mBtnVoice.setVisibility(View.GONE);
            mBtnCameo.setVisibility(View.GONE);
        }
        mBtnSetting.setVisibility(View.VISIBLE);

        if (mVideoMode) {
            if (mCameraView == null) {
                mCameraView = new RecorderCallback(this);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mViewLiving.addView(mCameraView, lp);
            }
            mCameraView.setVisibility(View.VISIBLE);
        } else {
            if (mBroadPlayerView == null) {
                mBroadPlayerView = new StreamCallback(this);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.CENTER;
                mViewLiving.addView(mBroadPlayerView, lp);
            }
            mBroadPlayerView.setVisibility(View.VISIBLE);
        }

        // If the session cannot be built, the end screen is shown and the push request is skipped.
        try {
            mLivingStreamer = new LiveSession(this, mVideoMode);

            if (mVideoMode) {
                mLivingStreamer.setRecorderCallback(mCameraView);
            } else {
                mLivingStreamer.setStreamCallback(mBroadPlayerView);
                mLivingStreamer.setOrientation(EncoderSettings.Orientation.VERTICAL);
            }
        } catch (IOException e) {
            if (AppConfig.logEnabled) e.printStackTrace();
            showEndLiving();
            return;
        }

        mLivingPresenter.pushStream(dynamic);
    }

    /**
     * The preset must be applied before the camera is chosen and the session started. The facing
     * comes from the shared stream status.
     */
    public void startCapture() {
        LiveConfig.applyPreset(mVideoMode, mStreamQuality);
        if (LiveRoomState.getInstance().getStreamStatus().isFront()) {
            mLivingStreamer.switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            mLivingStreamer.switchCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        mLivingStreamer.start();
    }

    /**
     * Shows the end overlay with the nickname, the viewer count from the viewer adapter, and the
     * elapsed time. It then ends the live session.
     */
    public void showEndLiving() {
        mLayoutEndLiving.setVisibility(View.VISIBLE);
        mAvatarEndLiving.setImageBitmap(mAvatarOwner.getDrawingCache());

        long duration = 0;
        Room liveInfo = mLivingPresenter.getRoom();
        if (liveInfo != null && liveInfo.getUser() != null) {
            mNicknameEndLiving.setText(liveInfo.getUser().getNickName());
            mTxtNumberEndLiving.setText(String.valueOf(mLivingPresenter.getViewerAdapter().getItemCount()));
            // The start time is compared against current seconds. For example, 3725 s elapsed
            // formats as 01:02:05, from 3725/3600 = 1, 125/60 = 2 and 3725%60 = 5. A negative
            // result is clamped to 0 below.
            duration = System.currentTimeMillis() / 1000 - liveInfo.getStartTime();
        } else {
            mNicknameEndLiving.setText("");
            mTxtNumberEndLiving.setText("0");
        }

        if (duration < 0) duration = 0;
        String durationText = String.format("%s%02d:%02d:%02d", getString(R.string.living_duration),
                duration / 3600, (duration % 3600) / 60, duration % 60);
        mTxtDurationEndLiving.setText(durationText);

        endLiving("room_ended");
    }

    /**
     * Runtime permission is only needed on API 23 and up; older versions skip the request. Denial
     * shows a notice whose OK ends the live session. Granting does nothing further here.
     */
    @TargetApi(23)
    private void requestPushPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new RxPermissions(this)
                    .request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) throws Exception {
                            if (!granted) {
                                new AlertDialog.Builder(LivingActivity.this)
                                        .setTitle(R.string.notify)
                                        .setMessage(R.string.error_push_forbidden)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                showEndLiving();
                                            }
                                        })
                                        .show();
                            }
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The danmaku view is resumed only if it was prepared and paused, matching the prepared
        // check in onPause.
        if (mDanmakuView != null && mDanmakuView.isPrepared() && mDanmakuView.isPaused()) {
            mDanmakuView.resume();
        }

        if (mLivingStreamer != null) {
            mLivingStreamer.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mDanmakuView != null && mDanmakuView.isPrepared()) {
            mDanmakuView.pause();
        }

        if (mLivingStreamer != null) {
            mLivingStreamer.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The order is player, then stream, then presenter, then danmaku, then subscriptions. A screen
     * closed for a bad intent has no presenter, and nothing was started.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLivingPresenter != null) {
            releaseAll();
            stopStream();

            mLivingPresenter.dispose();
        }
        if (mDanmakuView != null) {
            mDanmakuView.release();
            mDanmakuView = null;
        }

        if (mSubscription != null && !mSubscription.isDisposed()) {
            mSubscription.dispose();
            mSubscription = null;
        }

        if (mVoiceTimer != null && !mVoiceTimer.isDisposed()) {
            mVoiceTimer.dispose();
            mVoiceTimer = null;
        }

        if (mPlayerSubscription != null && !mPlayerSubscription.isDisposed()) {
            mPlayerSubscription.dispose();
            mPlayerSubscription = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost open layer first: the card dialog, then the input, the gallery
        // and the friends panel. Only after those does it leave. A broadcaster has to confirm
        // before leaving.
        if (mAnswerCardDialog != null) {
            dismissAnswerCardDialog();
        } else if (mLayoutInput.getVisibility() == View.VISIBLE) {
            mLayoutButtons.setVisibility(View.VISIBLE);
            mBtnHome.setVisibility(View.VISIBLE);
            mLayoutInput.setVisibility(View.GONE);
        } else if (mLayoutGallery.getVisibility() == View.VISIBLE) {
            mLayoutGallery.setVisibility(View.GONE);
        } else if (mLayoutFriends.getVisibility() == View.VISIBLE) {
            mLayoutFriends.setVisibility(View.GONE);
        } else if (mLivingPresenter.isBroadcaster()) {
            new AlertDialog.Builder(LivingActivity.this)
                    .setTitle(R.string.notify)
                    .setMessage(R.string.prompt_end_living)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            endLiving("user");
                            finish();
                        }
                    })
                    .create().show();
        } else {
            endLiving("user");
            finish();
        }
    }

    /**
     * The owner avatar opens a profile only for viewers. The add button refreshes the friends list
     * before showing the panel.
     */
    @OnClick({R.id.avatar_owner_live, R.id.btn_add_live})
    public void onClick(View view) {
        if (view.getId() == R.id.avatar_owner_live) {
            if (!mLivingPresenter.isBroadcaster()) {
                new UserInfoDialog(this, mLivingPresenter.getRoom().getUser(), UserInfoDialog.DialogType.DIALOG_TYPE_VIEWER).show();
            }
        } else if (view.getId() == R.id.btn_add_live) {
            mFriendsFragment.refreshFriends();
            mLayoutFriends.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches every toolbar button and the end-screen back button by view id.
     */
    @OnClick({R.id.btn_comment_live, R.id.btn_danmaku, R.id.btn_home_live, R.id.btn_red_live, R.id.btn_gift_live, R.id.btn_setting_live, R.id.btn_share_live, R.id.btn_cameo_live, R.id.btn_resource_live, R.id.btn_pictures_live, R.id.btn_answer_live, R.id.btn_shopcart_live, R.id.back_end_living})
    public void onToolbarClick(View view) {
        if (view.getId() == R.id.btn_comment_live) {
            // Comment mode hides the button row and home button, clears the input and opens the
            // keyboard.
            mLayoutButtons.setVisibility(View.GONE);
            mBtnHome.setVisibility(View.GONE);
            mLayoutInput.setVisibility(View.VISIBLE);
            mEditDanmaku.requestFocus();
            mEditDanmaku.setText("");
            showKeyboard(mEditDanmaku);
        } else if (view.getId() == R.id.btn_danmaku) {
            // Accepts 1 to 70 characters. For example, 71 characters shows the too-long toast and
            // leaves the input open. The send also passes whether the danmaku switch is checked.
            String input = mEditDanmaku.getText().toString();
            if (input.isEmpty()) {
                Toast.makeText(this, R.string.living_comment_too_short, Toast.LENGTH_SHORT).show();
            } else if (input.length() > 70) {
                Toast.makeText(this, R.string.living_comment_too_long, Toast.LENGTH_SHORT).show();
            } else {
                mLivingPresenter.sendComment(mEditDanmaku.getText().toString(), mSwitchDanmaku.isChecked());
                // Moving focus to the decor view takes it off the edit box after the keyboard
                // closes.
                hideKeyboard(getCurrentFocus());
                getWindow().getDecorView().requestFocus();
                mLayoutButtons.setVisibility(View.VISIBLE);
                mBtnHome.setVisibility(View.VISIBLE);
                mLayoutInput.setVisibility(View.GONE);
            }
        } else if (view.getId() == R.id.btn_red_live) {
            // this button has no action
        } else if (view.getId() == R.id.btn_share_live) {
            ShareDialog.showShareDialog(this);
        } else if (view.getId() == R.id.btn_setting_live) {
            if (mLayoutSettingMenu.getVisibility() == View.VISIBLE) {
                mLayoutSettingMenu.setVisibility(View.GONE);
            } else {
                mLayoutSettingMenu.setVisibility(View.VISIBLE);
            }
        } else if (view.getId() == R.id.btn_cameo_live) {
            new GuestRequestDialog(this).show();
        } else if (view.getId() == R.id.btn_resource_live) {
            // A 4-column guest grid 250 dp high. Picking a Guest records it as the current guest
            // on the room and switches source. A viewer also restarts playback so the new source
            // is pulled.
            DialogPlus.newDialog(this)
                    .setContentHolder(new GridHolder(4))
                    .setContentHeight(DensityUtils.dpToPx(this, 250))
                    .setGravity(Gravity.BOTTOM)
                    .setAdapter(mLivingPresenter.getGuestAdapter())
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                            dialog.dismiss();

                            if (item instanceof Guest) {
                                mLivingPresenter.getRoom().getGuestInfo().setCurrentGuest(((Guest) item).getUid());
                                switchMultiSource(((Guest) item).getUid());

                                if (!mLivingPresenter.isBroadcaster()) {
                                    restartLiving(false);
                                }
                            }
                        }
                    })
                    .setCancelable(true)
                    .setExpanded(false)
                    .create()
                    .show();
        } else if (view.getId() == R.id.btn_pictures_live) {
            // With no cards the gallery opens directly. Otherwise the card grid opens, where a tap
            // selects and a quick double tap removes.
            if (mLivingPresenter.getCardAdapter().getCount() < 1) {
                mLayoutGallery.setVisibility(View.VISIBLE);
            } else {
                DialogPlus.newDialog(this)
                        .setContentHolder(new GridHolder(4))
                        .setContentHeight(DensityUtils.dpToPx(this, 250))
                        .setGravity(Gravity.BOTTOM)
                        .setAdapter(mLivingPresenter.getCardAdapter())
                        .setOverlayBackgroundResource(R.color.dialogplus_black_overlay)
                        .setOnItemClickListener(new OnItemClickListener() {
                            private static final long DELAY = 500;
                            // Zero means no click is waiting. handleSelect and handleRemove act
                            // only when it is non-zero and reset it first.
                            long lastClickTime = 0;
                            private Disposable timer;

                            // a single click selects after a delay, a second click within the delay removes
                            @Override
                            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                                if (lastClickTime == 0) {
                                    lastClickTime = System.currentTimeMillis();

                                    // For example, a click at 0 ms followed by one at 300 ms
                                    // disposes the timer and removes the card. With no second
                                    // click, the timer fires at 500 ms and selects.
                                    timer = Observable.timer(DELAY, TimeUnit.MILLISECONDS)
                                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                                                @Override
                                                public void accept(Long aLong) throws Exception {
                                                    handleSelect(dialog, item, view, position);
                                                }
                                            });
                                } else {
                                    long time = System.currentTimeMillis();
                                    if (time - lastClickTime < DELAY) {
                                        if (timer != null) {
                                            if (!timer.isDisposed()) {
                                                timer.dispose();
                                            }
                                            timer = null;
                                        }

                                        handleRemove(dialog, item, view, position);
                                    }

                                    lastClickTime = time;
                                }
                            }

                            // An add tile (StandardFile) opens the gallery. A titled file stores
                            // its title as the token and opens the answer card. Any other file is
                            // marked pending-remove, sent as the current picture and shown on the
                            // board. The controller appears in BlackBroad mode if hidden. The
                            // dialog closes in every case.
                            void handleSelect(DialogPlus dialog, Object item, View view, int position) {
                                if (lastClickTime != 0) {
                                    lastClickTime = 0;

                                    if (item instanceof MediaFile) {
                                        if (item instanceof MediaFile.StandardFile) {
                                            mLayoutGallery.setVisibility(View.VISIBLE);
                                        } else if (item instanceof MediaFile.TitledFile) {
                                            LiveRoomState.getInstance().setToken(((MediaFile.TitledFile) item).getTitle());
                                            showAnswerCardDialog(false);
                                        } else {
                                            mLivingPresenter.getCardAdapter().setPendingRemove(position);
                                            mLivingPresenter.setPicture(((MediaFile) item).getFileName());
                                            mLivingPresenter.setCachedFile(((MediaFile) item).getFile());
                                            showBroadImage();

                                            if (mLivingControl.getVisibility() != View.VISIBLE) {
                                                mLivingControl.setMode(LivingController.Mode.BlackBroad);
                                                mLivingControl.update();
                                            }
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            }

                            // StandardFile items cannot be removed. When one item is left, or the
                            // removed card was the one on the board, the picture and cached file
                            // are cleared and showBroadImage hides the board. With one item left
                            // the controller also returns to BlackBroad and the dialog closes.
                            void handleRemove(DialogPlus dialog, Object item, View view, int position) {
                                if (lastClickTime != 0) {
                                    lastClickTime = 0;

                                    if (item instanceof MediaFile && !(item instanceof MediaFile.StandardFile)) {
                                        GestureGridAdapter adapter = mLivingPresenter.getCardAdapter();
                                        adapter.removeItem((MediaFile) item);
                                        adapter.notifyDataSetChanged();

                                        if (adapter.getCount() == 1 || adapter.getPendingRemove() == position) {
                                            adapter.setPendingRemove(-1);
                                            mLivingPresenter.setPicture("");
                                            mLivingPresenter.setCachedFile(null);
                                            showBroadImage();

                                            if (adapter.getCount() == 1) {
                                                mLivingControl.showMode(LivingController.Mode.BlackBroad);
                                                dialog.dismiss();
                                            }
                                        }
                                    }
                                }
                            }
                        })
                        .setOnBackPressListener(new OnBackPressListener() {
                            @Override
                            public void onBackPressed(DialogPlus dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setExpanded(false)
                        .setCancelable(true)
                        .create()
                        .show();
            }
        } else if (view.getId() == R.id.btn_answer_live) {
            // Joins the room's card ids into one token. For example, ["a","b"] builds "a,b," and
            // dropping the last character gives "a,b". The answer card then opens as not before
            // start. Without properties or ids nothing happens.
            StringBuilder builder = new StringBuilder();
            if (mLivingPresenter.getRoom().getProperties() == null || mLivingPresenter.getRoom().getProperties().getCardIds() == null) {
                return;
            }

            List<String> cards = mLivingPresenter.getRoom().getProperties().getCardIds();
            if (cards != null) {
                for (String card : cards) {
                    builder.append(card).append(',');
                }
            }
            builder.deleteCharAt(builder.length() - 1);
            LiveRoomState.getInstance().setToken(builder.toString());
            showAnswerCardDialog(false);
        } else if (view.getId() == R.id.btn_shopcart_live) {
            // A fresh list dialog of the room's products. It is kept in the field so a product
            // event can close it.
            mShopcartDialog = DialogPlus.newDialog(this)
                    .setContentHolder(new ListHolder())
                    .setContentHeight(DensityUtils.dpToPx(this, 250))
                    .setGravity(Gravity.BOTTOM)
                    .setAdapter(mLivingPresenter.getProductAdapter())
                    .setOnBackPressListener(new OnBackPressListener() {
                        @Override
                        public void onBackPressed(DialogPlus dialog) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true)
                    .setExpanded(false)
                    .create();
            mShopcartDialog.show();
        } else if (view.getId() == R.id.btn_gift_live) {
            // The footer is inflated once. On each open, send is disabled until a gift is picked,
            // the selection is cleared, and the balance is shown divided by 10 using integer
            // division, so 1234 shows as 123.
            if (mGiftFooterView == null) {
                mGiftFooterView = LayoutInflater.from(this).inflate(R.layout.view_gift_footer, null);
                mGiftBalanceText = (TextView) mGiftFooterView.findViewById(R.id.balance_gift);
                mSendGiftButton = (Button) mGiftFooterView.findViewById(R.id.send_gift);
            }

            mSendGiftButton.setEnabled(false);
            mGiftBalanceText.setText(String.valueOf(AccountManager.getInstance().getAccount().getBalance() / 10) + getString(R.string.money_unit));
            mLivingPresenter.getGuestListAdapter().clearSelection();

            // Built on first use and reused. Its listeners read the footer fields and the
            // adapter's current selection each time.
            if (mGiftDialog == null) {
                mGiftDialog = DialogPlus.newDialog(this)
                        .setContentHolder(new GridHolder(4))
                        .setContentHeight(DensityUtils.dpToPx(this, 275))
                        .setFooter(mGiftFooterView)
                        .setGravity(Gravity.BOTTOM)
                        .setAdapter(mLivingPresenter.getGuestListAdapter())
                        .setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                                if (AppConfig.logEnabled) Log.d("DialogPlus", "onItemClick() called with: item = [" + item + "], position = [" + position + "]");
                                mLivingPresenter.getGuestListAdapter().setSelectedPosition(position);
                                mSendGiftButton.setEnabled(true);
                            }
                        })
                        .setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(DialogPlus dialog, View view) {
                                if (view.getId() == R.id.send_gift) {
                                    final Item item = mLivingPresenter.getGuestListAdapter().getSelectedItem();
                                    if (item != null) {
                                        // When the balance is below the item amount, the "sdk"
                                        // build type only explains the problem, while other builds
                                        // offer a recharge dialog.
                                        if (AccountManager.getInstance().getAccount().getBalance() < item.getAmount()) {
                                            if (BuildConfig.BUILD_TYPE.equals("sdk")) {
                                                new AlertDialog.Builder(LivingActivity.this)
                                                        .setTitle(R.string.notify)
                                                        .setMessage(R.string.insufficient_account_balance)
                                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .create().show();
                                            } else {
                                                new AlertDialog.Builder(LivingActivity.this)
                                                        .setTitle(R.string.notify)
                                                        .setMessage(R.string.insufficient_account_balance)
                                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                new RechargeDialog(LivingActivity.this).show();
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                        .create().show();
                                            }
                                        } else {
                                            // Sends one of the selected item. On success the gift
                                            // animation plays locally and the cached balance drops
                                            // by the item amount before the footer is refreshed.
                                            // On error the balance is left as it was.
                                            mLivingPresenter.sendGift(item, 1, new CompletableObserver() {
                                                @Override
                                                public void onSubscribe(Disposable disposable) {
                                                }

                                                @Override
                                                public void onComplete() {
                                                    showGift(Gift.createGift(item, AccountManager.getInstance().getUser()));
                                                    Account account = AccountManager.getInstance().getAccount();
                                                    account.setBalance(account.getBalance() - item.amount);
                                                    mGiftBalanceText.setText(String.valueOf(account.getBalance() / 10) + getString(R.string.money_unit));
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                }
                                            });
                                        }
                                    }
                                } else if (view instanceof TextView || view instanceof ImageView) {
                                    if (BuildConfig.BUILD_TYPE.equals("sdk")) {
                                        new AlertDialog.Builder(LivingActivity.this)
                                                .setTitle(R.string.notify)
                                                .setMessage(R.string.insufficient_account_balance)
                                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .create().show();
                                    } else {
                                        new RechargeDialog(LivingActivity.this).show();
                                    }
                                }
                            }
                        })
                        .setOnBackPressListener(new OnBackPressListener() {
                            @Override
                            public void onBackPressed(DialogPlus dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(true)
                        .setExpanded(false)
                        .create();
            }

            mGiftDialog.show();
        } else if (view.getId() == R.id.back_end_living) {
            onBackPressed();
        } else if (view.getId() == R.id.btn_home_live) {
            onBackPressed();
        }
    }

    /**
     * Handles the settings menu and closes it after any choice. Flipping the camera switches the
     * streamer and records the new facing in shared state. The type button stops the push, flips
     * mVideoMode, updates the icon and pushes again with a new session.
     */
    @OnClick({R.id.btn_camera_setting_live, R.id.btn_light_setting_live, R.id.btn_beauty_setting_live, R.id.btn_type_setting_live})
    public void onSettingMenuClick(View view) {
        if (view.getId() == R.id.btn_camera_setting_live) {
            boolean front = !LiveRoomState.getInstance().getStreamStatus().isFront();
            mLivingStreamer.switchCamera(front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
            LiveRoomState.getInstance().getStreamStatus().setFront(front);
        } else if (view.getId() == R.id.btn_light_setting_live) {
            mLivingStreamer.toggleTorch();
        } else if (view.getId() == R.id.btn_beauty_setting_live) {
            mLivingStreamer.setFlashMode(0);
        } else if (view.getId() == R.id.btn_type_setting_live) {
            stopStream();
            mVideoMode = !mVideoMode;

            if (mVideoMode) {
                mBtnType.setImageResource(R.drawable.living_video);
            } else {
                mBtnType.setImageResource(R.drawable.living_audio);
            }

            restartStream();
        }

        mLayoutSettingMenu.setVisibility(View.GONE);
    }

    /**
     * Records microphone audio to voice.aac in the cache directory. A stale file that cannot be
     * deleted stops the attempt silently. The recording UI and animation show, and a 10-second
     * timer ends the clip through stopVoiceRecord, which also sends it.
     */
    private void startVoiceRecord() {
        if (mVoiceFile == null) {
            mVoiceFile = new File(getCacheDir(), "voice.aac");
        }

        if (mVoiceFile.exists() && !mVoiceFile.delete()) {
            return;
        }

        mLayoutVoice.setVisibility(View.VISIBLE);
        mIvSonic.setVisibility(View.VISIBLE);
        mIvMicrophone.setVisibility(View.VISIBLE);
        mIvCancel.setVisibility(View.GONE);

        try {
            synchronized (mRecorderLock) {
                // The MediaRecorder setters run in the order the platform requires: source, then
                // format, then encoder and settings, then output, prepare and start. The settings
                // are AAC in ADTS at 44.1 kHz, stereo, 96 kbps.
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setAudioSamplingRate(44100);
                mRecorder.setAudioChannels(2);
                mRecorder.setAudioEncodingBitRate(96000);
                mRecorder.setOutputFile(mVoiceFile.getAbsolutePath());
                mRecorder.prepare();

                mRecorder.start();
                mVoiceStartTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            if (mRecorder != null) {
                mRecorder.release();
            }
            mRecorder = null;
            stopVoiceRecord();
            return;
        }

        // The sonic image's drawable must be an AnimationDrawable for this cast.
        mSonicAnimation = (AnimationDrawable) mIvSonic.getDrawable();
        mSonicAnimation.start();

        mVoiceTimer = Observable.timer(10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        stopVoiceRecord();
                    }
                });
    }

    /**
     * Stops and releases the recorder and nulls it before calling stopVoiceRecord.
     * stopVoiceRecord's send branch runs only for a non-null recorder, so a cancelled clip is
     * never published.
     */
    private void cancelVoiceRecord() {
        if (mSonicAnimation != null && mSonicAnimation.isRunning()) {
            mSonicAnimation.stop();
            mSonicAnimation = null;
        }

        if (mRecorder != null) {
            synchronized (mRecorderLock) {
                try {
                    mRecorder.stop();
                } catch (Exception e) {
                    // eat it
                } finally {
                    mRecorder.release();
                    mRecorder = null;
                }
            }
        }

        Toast.makeText(this, R.string.living_voice_cancelled, Toast.LENGTH_SHORT).show();
        stopVoiceRecord();
    }

    /**
     * Hides the voice UI, cancels the timer and stops the animation. With an active recorder it
     * stops and releases it, and publishes the clip if it ran at least 1000 ms. For example, a
     * release after 800 ms only shows the too-short toast. Without a recorder only the UI is
     * reset.
     */
    private void stopVoiceRecord() {
        mLayoutVoice.setVisibility(View.GONE);

        if (mVoiceTimer != null && !mVoiceTimer.isDisposed()) {
            mVoiceTimer.dispose();
        }

        if (mSonicAnimation != null && mSonicAnimation.isRunning()) {
            mSonicAnimation.stop();
        }

        if (mRecorder != null) {
            synchronized (mRecorderLock) {
                try {
                    // stop() can throw when too little was recorded. That is swallowed so the
                    // recorder is still released.
                    mRecorder.stop();
                } catch (Exception e) {
                    // eat it
                }
                mRecorder.release();
            }

            if (mVoiceFile != null && mVoiceFile.exists()) {
                try {
                    if (System.currentTimeMillis() - mVoiceStartTime >= 1000) {
                        // The clip is Base64-encoded into a voice payload, serialized with Gson
                        // and published as UTF-8 bytes to the room's voice path through
                        // MqttManager.
                        byte[] data = FileUtils.readBytes(mVoiceFile);
                        VoicePlayload message = VoicePlayload.getPlayload(Base64.encodeToString(data, Base64.DEFAULT));
                        String text = new Gson().toJson(message);
                        MqttManager.getInstance().publish(LiveRoomState.getInstance().getVoicePath(), text.getBytes("UTF-8"));
                    } else {
                        Toast.makeText(this, R.string.living_voice_too_short, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    if (AppConfig.logEnabled) e.printStackTrace();
                }
            }

            // Clearing both makes the next recording start from a new file object and a new
            // recorder.
            mVoiceFile = null;
            mRecorder = null;
        }
    }

    /**
     * Outside guest mode the button is press-to-talk. In guest mode, while pushing, a tap toggles
     * the room voice setting instead.
     */
    @OnTouch(R.id.btn_voice_live)
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = true;

        if (!mLivingPresenter.isGuestMode()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mVoiceState = STATE_VOICE_PENDING;
                    // The rectangle is in parent coordinates, while event x and y are relative to
                    // the view, so moves are offset by the view's left and top. For example, left
                    // 100 with x = -10 checks 90, which lies outside.
                    mVoiceTouchRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

                    // A tap shorter than 300 ms is removed on UP before it can start a recording.
                    mHandler.postDelayed(mVoiceStartRunnable, 300);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mVoiceTouchRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        if (mVoiceState == STATE_VOICE_PENDING) {
                            mVoiceState = STATE_VOICE_IDLE;
                            mHandler.removeCallbacks(mVoiceStartRunnable);
                        } else if (mVoiceState == STATE_VOICE_RECORDING) {
                            mVoiceState = STATE_VOICE_IDLE;
                            cancelVoiceRecord();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mHandler.removeCallbacks(mVoiceStartRunnable);
                    mVoiceState = STATE_VOICE_IDLE;
                    stopVoiceRecord();
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // The request asks for the opposite of the current flag. On success the stored
                    // flag is flipped and the icon follows. On error nothing changes.
                    boolean activate = !LiveRoomState.getInstance().isEnabled();

                    mLivingPresenter.toggleVoice(activate, new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }

                        @Override
                        public void onComplete() {
                            LiveRoomState state = LiveRoomState.getInstance();
                            state.setEnabled(!state.isEnabled());

                            if (state.isEnabled()) {
                                mBtnVoice.setImageResource(R.drawable.living_voice_enabled);
                            } else {
                                mBtnVoice.setImageResource(R.drawable.living_voice);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        return handled;
    }

    /**
     * Turns guest mode off, stops the session if it is running and releases it (a release
     * IOException is only logged). It then removes the push views so the next startStream rebuilds
     * them for the current mode. With nothing running it only clears guest mode.
     */
    public void stopStream() {
        mLivingPresenter.setGuestMode(false);

        if (mLivingStreamer != null) {
            if (mLivingStreamer.isRunning()) {
                mLivingStreamer.stop();
            }
            try {
                mLivingStreamer.release();
            } catch (IOException e) {
                if (AppConfig.logEnabled) e.printStackTrace();
            }
            mLivingStreamer = null;
        }

        if (mBroadPlayerView != null) {
            mViewLiving.removeView(mBroadPlayerView);
            mBroadPlayerView = null;
        }
        if (mCameraView != null) {
            mViewLiving.removeView(mCameraView);
            mCameraView = null;
        }
    }

    public void releaseAll() {
        releasePlayer(true);
    }

    /**
     * shouldStop decides whether a pending error retry is cancelled. restartLiving(true) passes
     * false so the retry that is running now is not disposed. An already disposed handle is just
     * cleared. The surface is removed so the next showPreview builds one whose creation starts a
     * new pull.
     */
    private void releasePlayer(boolean shouldStop) {
        if (mPlayerSubscription != null) {
            if (!mPlayerSubscription.isDisposed()) {
                if (shouldStop) {
                    mPlayerSubscription.dispose();
                }
            } else {
                mPlayerSubscription = null;
            }
        }

        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        if (mSurfaceView != null) {
            mViewLiving.removeView(mSurfaceView);
            mSurfaceView = null;
        }
    }

    /**
     * The reason string is passed on to the view model; this class uses "user" and "room_ended".
     * The card dialog, push and pull are all shut down before the view model is told.
     */
    public void endLiving(String reason) {
        dismissAnswerCardDialog();
        stopStream();
        releaseAll();
        mLivingPresenter.notifyRefresh(reason);
    }

    /**
     * Flips the swap flag. When the board sits in an OrderLayout, the two children swap order and
     * layout params. adjustVideoSize then recomputes heights, and the frame takes the board's old
     * params. Re-setting each child's own params makes it lay out again. The cached picture is
     * reloaded so it fits the board's new size.
     */
    void toggleBroadcastLayout() {
        mBroadSwapped = !mBroadSwapped;

        if ((mBroad.getParent() instanceof OrderLayout)) {
            OrderLayout parent = (OrderLayout) mBroad.getParent();

            int viewIndex = parent.indexOfChild(mViewLiving);
            ViewGroup.LayoutParams viewParams = mViewLiving.getLayoutParams();

            int broadIndex = parent.indexOfChild(mBroad);
            ViewGroup.LayoutParams broadParams = mBroad.getLayoutParams();

            parent.swapChildren(viewIndex, broadIndex);

            mBroad.setLayoutParams(viewParams);
            adjustVideoSize();

            mViewLiving.setLayoutParams(broadParams);
            if (mSurfaceView != null) {
                mSurfaceView.setLayoutParams(mSurfaceView.getLayoutParams());
            }

            if (mBroadPlayerView != null) {
                mBroadPlayerView.setLayoutParams(mBroadPlayerView.getLayoutParams());
            }
            if (mCameraView != null) {
                mCameraView.setLayoutParams(mCameraView.getLayoutParams());
            }
        }

        if (mLivingPresenter.getCachedFile() != null) {
            ImageLoader.getFileRequest(this, mLivingPresenter.getCachedFile())
                    .centerInside()
                    .fit()
                    .into(mBroad);
        }
    }

    public void sendVoice(final BinaryMessage message) {
        // Zero-length audio is dropped with no comment shown. Null data still goes through the
        // write path.
        if (message.getData() != null && message.getData().length == 0) {
            return;
        }

        Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> emitter) throws Exception {
                // The file is written on a background scheduler. When it can't be written (an IO
                // failure, or no payload), the error is passed on and the comment is still shown
                // but without audio. The payload is always cleared to free memory.
                File file = new File(getCacheDir(), String.format("voice_%s_%s.m4a", message.getUser().getUserId(), String.valueOf(System.currentTimeMillis())));
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    fileOutputStream.write(message.getData());
                } catch (IOException e) {
                    if (AppConfig.logEnabled) e.printStackTrace();
                    throw e;
                } finally {
                    message.clearData();
                }

                emitter.onNext(file);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) throws Exception {
                        mDanmakuHelper.sendComment(message.getUser(), message.getText(), file);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        mDanmakuHelper.sendComment(message.getUser(), message.getText(), null);
                    }
                });
    }

    public void showLiveMessage(FlaggedNotice message) {
        mDanmakuHelper.sendComment(message.getUser(), message.getText(), null);
    }

    public void showGift(Gift gift) {
        mGiftControl.addGift(gift);
    }

    /**
     * toGuest true: a broadcaster stops pushing and pulls, while a viewer becomes a pusher. On API
     * 23 and up that needs camera and microphone permission; denial posts GuestEndEvent and shows
     * a notice. toGuest false reverses both roles.
     */
    public void showGuestState(boolean toGuest) {
        if (toGuest) {
            if (mLivingPresenter.isBroadcaster()) {
                stopStream();
                resetPreview();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    new RxPermissions(this)
                            .request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean granted) throws Exception {
                                    if (granted) {
                                        releaseAll();
                                        restartStream();
                                    } else {
                                        EventBus.getInstance().post(new GuestEndEvent(mLivingPresenter.getRoom().getRoomId(), AccountManager.getInstance().getUserId()));
                                        new AlertDialog.Builder(LivingActivity.this)
                                                .setTitle(R.string.notify)
                                                .setMessage(R.string.error_push_forbidden)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    }
                                }
                            });
                } else {
                    releaseAll();
                    restartStream();
                }
            }
        } else {
            if (mLivingPresenter.isBroadcaster()) {
                releaseAll();
                restartStream();
            } else {
                stopStream();
                resetPreview();
            }
        }
    }

    /**
     * From an error, the running retry is not disposed. Either way the player is rebuilt and
     * pulling restarts in non-dynamic mode.
     */
    public void restartLiving(boolean fromError) {
        releasePlayer(!fromError);
        resetPreview();
    }

    /**
     * Only one request dialog shows at a time. Reject sends REJECT. Accept stores the user and an
     * unpaused state before sending ALLOW. Success shows the Association controls, and failure
     * clears the stored user and explains. The pending flag clears when a button is pressed, not
     * when the request completes.
     */
    public void showAssociationRequest(final User user) {
        if (!mAssociationPending) {
            mAssociationPending = true;

            new AlertDialog.Builder(this)
                    .setTitle(R.string.notify)
                    .setMessage(String.format(getString(R.string.prompt_association_apply), user.getNickName()))
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mLivingPresenter.applyAssociationAction(ControlAction.REJECT, user.getUserId());
                            dialog.dismiss();
                            mAssociationPending = false;
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LiveRoomState.getInstance().setUser(user);
                            LiveRoomState.getInstance().setPaused(false);
                            mLivingPresenter.applyAssociationAction(ControlAction.ALLOW, user.getUserId(), new CompletableObserver() {
                                @Override
                                public void onSubscribe(Disposable disposable) {
                                }

                                @Override
                                public void onComplete() {
                                    mLivingControl.setMode(LivingController.Mode.Association);
                                    mLivingControl.update();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (AppConfig.logEnabled) e.printStackTrace();

                                    LiveRoomState.getInstance().setUser(null);
                                    LiveRoomState.getInstance().setPaused(false);

                                    new AlertDialog.Builder(LivingActivity.this)
                                            .setTitle(R.string.notify)
                                            .setMessage(R.string.prompt_association_failed)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .create().show();
                                }
                            });
                            dialog.dismiss();
                            mAssociationPending = false;
                        }
                    })
                    .create().show();
        }
    }

    public void inviteFriends(List<Friend> selectedFriends) {
        mLivingPresenter.inviteFriends(selectedFriends);
    }

    /**
     * With a cached file the board shows it and any zoom helper is refreshed. Without one the
     * board is unswapped first, if needed, and hidden.
     */
    public void showBroadImage() {
        File file = mLivingPresenter.getCachedFile();
        if (file != null) {
            ImageLoader.getFileRequest(this, file)
                    .centerInside()
                    .fit()
                    .into(mBroad);

            mBroad.setVisibility(View.VISIBLE);

            if (mBroadGestureHelper != null) {
                mBroadGestureHelper.update();
            }
        } else {
            if (mBroadSwapped) {
                toggleBroadcastLayout();
            }
            mBroad.setVisibility(View.GONE);
        }
    }

    @OnClick({R.id.btn_select_pictures_live, R.id.btn_album_select_live})
    public void onPicturesClick(View view) {
        if (view.getId() == R.id.btn_select_pictures_live) {
            mGalleryFragment.selectPictures();
        } else if (view.getId() == R.id.btn_album_select_live) {
            mGalleryFragment.showAlbum();
        }
    }

    @Override
    public SelectSettings getSettings() {
        // Multi-select with a camera tile, previews, 3 columns and up to 64 files, filling the
        // gallery panel's height.
        return new SelectSettings.Builder()
                .setSingleMode(false)
                .setShowCamera(true)
                .setPreviewEnabled(true)
                .setColumnCount(3)
                .setItemSize(120)
                .setThemeColor(0xff3f51b5)
                .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setMaxCount(64)
                .build();
    }

    @Override
    public List<MediaFile> getSelectedFiles() {
        return mSelectedPictures;
    }

    @Override
    public void onCountChanged(int count) {

    }

    @Override
    public void onPathSelected(String path) {

    }

    @Override
    public void onFileSelected(MediaFile file) {

    }

    /**
     * Closes the gallery. A non-empty selection is added to the card adapter without duplicates,
     * uploaded, and the BlackBroad controls and enabled icon are shown. An empty selection only
     * closes the panel.
     */
    @Override
    public void onFilesConfirmed(List<MediaFile> files) {
        mLayoutGallery.setVisibility(View.GONE);

        if (files.size() > 0) {
            mLivingPresenter.getCardAdapter().addUnique(files);
            mLivingPresenter.uploadPictures();

            mLivingControl.setMode(LivingController.Mode.BlackBroad);
            mLivingControl.update();
            mBtnPictures.setImageResource(R.drawable.living_blackbroad_enabled);
        }
    }

    @Override
    public void onFileDeselected(MediaFile file) {

    }

    /**
     * The hint reflects the current paused flag. Success flips the flag and error leaves it; both
     * end the swapping state.
     */
    private void switchAssociation() {
        if (LiveRoomState.getInstance().isPaused()) {
            mLivingControl.showHint(R.drawable.living_broad_mobile_swapping);
        } else {
            mLivingControl.showHint(R.drawable.living_broad_pc_swapping);
        }

        mLivingPresenter.switchAssociation(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onComplete() {
                LiveRoomState.getInstance().setPaused(!LiveRoomState.getInstance().isPaused());
                mLivingControl.finishSwapping();
            }

            @Override
            public void onError(Throwable e) {
                mLivingControl.finishSwapping();
            }
        });
    }

    /**
     * Only a broadcaster asks the view model to change the guest; success flips the paused flag. A
     * viewer only ends the swapping state locally.
     */
    private void switchMultiSource(String uid) {
        if (mLivingPresenter.isBroadcaster()) {
            mLivingPresenter.changeGuest(uid, new CompletableObserver() {
                @Override
                public void onSubscribe(Disposable disposable) {

                }

                @Override
                public void onComplete() {
                    LiveRoomState.getInstance().setPaused(!LiveRoomState.getInstance().isPaused());
                    mLivingControl.finishSwapping();
                }

                @Override
                public void onError(Throwable e) {

                }
            });
        } else {
            mLivingControl.finishSwapping();
        }
    }

    @Override
    public void onModeChanged(ImageView view, LivingController.Mode mode, LivingController.Mode newMode) {
        mLivingControl.setMode(newMode);
    }

    /**
     * Moves one step back. BlackBroad steps to the previous card and publishes its name, and a
     * broadcaster also shows it on the board. Association toggles the source. MultiSources steps
     * to the previous guest, and viewers restart playback to pull it.
     */
    @Override
    public void onPrevious(ImageView view, LivingController.Mode mode) {
        switch (mode) {
            case BlackBroad:
                MediaFile file = mLivingPresenter.switchCard(-1);
                mLivingPresenter.setPicture(file.getFileName());

                if (mLivingPresenter.isBroadcaster()) {
                    mLivingPresenter.setCachedFile(file.getFile());
                    showBroadImage();
                }
                break;
            case Association:
                switchAssociation();
                break;
            case MultiSources:
                String uid = mLivingPresenter.switchGuest(-1);
                switchMultiSource(uid);

                if (!mLivingPresenter.isBroadcaster()) {
                    restartLiving(false);
                }
                break;
        }
    }

    @Override
    public void onSwitch(ImageView view, LivingController.Mode mode) {
        switch (mode) {
            case Association:
                // Forcing paused to true first makes switchAssociation show the mobile hint, and a
                // successful switch flips the flag back to false.
                LiveRoomState.getInstance().setPaused(true);
                switchAssociation();
                break;
            case MultiSources:
                // Switching here returns the source to the room owner's user id.
                switchMultiSource(mLivingPresenter.getRoom().getUser().getUserId());
                break;
        }
    }

    /**
     * Mirrors onPrevious with a step of +1.
     */
    @Override
    public void onNext(ImageView view, LivingController.Mode mode) {
        switch (mode) {
            case BlackBroad:
                MediaFile file = mLivingPresenter.switchCard(1);
                mLivingPresenter.setPicture(file.getFileName());

                if (mLivingPresenter.isBroadcaster()) {
                    mLivingPresenter.setCachedFile(file.getFile());
                    showBroadImage();
                }
                break;
            case Association:
                switchAssociation();
                break;
            case MultiSources:
                String uid = mLivingPresenter.switchGuest(1);
                switchMultiSource(uid);

                if (!mLivingPresenter.isBroadcaster()) {
                    restartLiving(false);
                }
                break;
        }
    }

    /**
     * Closing BlackBroad hides the board and clears the published picture. Closing Association
     * sends CLOSE for the current user.
     */
    @Override
    public void onClose(ImageView view, LivingController.Mode mode) {
        mLivingControl.showMode(mode);

        switch (mode) {
            case BlackBroad:
                mBroad.setVisibility(View.GONE);
                mLivingPresenter.setPicture("");
                break;
            case Association:
                mLivingPresenter.applyAssociationAction(ControlAction.CLOSE, AccountManager.getInstance().getUserId());
                break;
        }
    }

    /**
     * Any open card dialog is dismissed first, so at most one exists. The constructor receives 1
     * before start and 0 otherwise.
     */
    public void showAnswerCardDialog(boolean beforeStart) {
        dismissAnswerCardDialog();

        if (beforeStart) {
            mAnswerCardDialog = new AnswerCardDialog(this, 1);
        } else {
            mAnswerCardDialog = new AnswerCardDialog(this, 0);
        }
        mAnswerCardDialog.show();
    }

    public void dismissAnswerCardDialog() {
        if (mAnswerCardDialog != null) {
            mAnswerCardDialog.dismiss();
            mAnswerCardDialog = null;
        }
    }

    /**
     * For example, a product with a new id replaces the card, while the same id again hides it.
     */
    public void showRecommendProduct(Product product) {
        // Picking the same product again hides the card, as does none (goods closed); a different
        // product replaces it.
        if (product != null && (mProductView.getProduct() == null || !mProductView.getProduct().getId().equals(product.getId()))) {
            mProductView.setProduct(product);
            mProductView.setVisibility(View.VISIBLE);
        } else {
            mProductView.setProduct(null);
            mProductView.setVisibility(View.GONE);
        }
    }

    public void showProductDialog(Product product, int quantity) {
        new ProductPayDialog(this, product, quantity).show();
    }

    /**
     * Runs each bus event on the UI thread. A ToggleEvent restarts playback only when not pushing.
     * Volume events refresh the lists and scroll to the index carried by the event, and
     * VolumeState also updates the viewer count. Product events open the card or pay dialog
     * (quantity 0 for orders) and then close the cart. An invite asks to leave for the invited
     * room.
     */
    private void handleEvent(final Object event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event instanceof ToggleEvent) {
                    if (!mLivingPresenter.isGuestMode()) {
                        mRetryNeeded = ((ToggleEvent) event).isActive();
                        restartLiving(false);
                    }
                } else if (event instanceof EnabledVolumeState) {
                    mListComment.getAdapter().notifyDataSetChanged();
                    mListComment.scrollToPosition(((EnabledVolumeState) event).getVolume());
                } else if (event instanceof VolumeState) {
                    mListViewers.getAdapter().notifyDataSetChanged();

                    if (((VolumeState) event).isEnabled()) {
                        mListComment.scrollToPosition(((VolumeState) event).getVolume());
                    }

                    mNumViewers.setText(String.valueOf(mLivingPresenter.getRoom().getViewerNumber()));
                } else if (event instanceof ProductItem) {
                    if (event instanceof SingleProductItem) {
                        showRecommendProduct(((SingleProductItem) event).getProduct());
                    } else if (event instanceof CountedProductItem) {
                        showProductDialog(((CountedProductItem) event).getProduct(), ((CountedProductItem) event).getQuantity());
                    } else if (event instanceof ProductOrderItem) {
                        showProductDialog(((ProductOrderItem) event).getProduct(), 0);
                    }

                    if (mShopcartDialog != null) {
                        mShopcartDialog.dismiss();
                        mShopcartDialog = null;
                    }
                } else if (event instanceof InviteEvent) {
                    String nickname = ((InviteEvent) event).getUser().getNickName();
                    // A missing nickname is shown as empty text in the invite message.
                    if (nickname == null) nickname = "";

                    new AlertDialog.Builder(LivingActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(String.format(getString(R.string.message_invite_user_to_room), nickname))
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting ends and finishes this room before posting
                                    // EnterRoomEvent for the invited room.
                                    dialog.dismiss();
                                    endLiving("user");
                                    finish();

                                    EventBus.getInstance().post(new EnterRoomEvent(false, XQApp.getApplication().getApplicationContext(), ((InviteEvent) event).getRoom(), false, false));
                                }
                            })
                            .show();
                }
            }
        });
    }
}
