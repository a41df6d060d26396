/*
 * Connects a LivingActivity to its layout. The constructor looks up each view by id and stores it
 * in the activity's field. For buttons it also installs a listener that forwards to one of the
 * activity's handlers: onClick, onToolbarClick, onSettingMenuClick, onPicturesClick or onTouch.
 * Every view that gets a listener is also kept in a field here, because unbind must later detach
 * those listeners, including the two picture buttons the activity never stores. unbind clears all
 * of this once and throws if called again.
 */
package tv.evnono.fiesta.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import master.flame.danmaku.ui.widget.DanmakuView;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.ui.widget.LeftGiftControlLayout;
import tv.evnono.fiesta.ui.widget.LivingController;
import tv.evnono.fiesta.ui.widget.ProductView;

/**
 * Binds the live room's views by id, wires the toolbar, setting-menu, picture and avatar buttons to
 * their click handlers and the voice button to onTouch, and undoes it in unbind.
 * findRequiredView and findRequiredViewAsType throw if an id is missing or has the wrong type.
 */
public class LivingActivity_ViewBinding<T extends LivingActivity> implements Unbinder {
    /**
     * The activity being bound. unbind sets it to null, which is how a second unbind is detected.
     */
    protected T target;

    /**
     * One field per view that carries a listener, kept only so unbind can remove each listener.
     * The activity's fields hold the same views, but unbind nulls those first.
     */
    private View viewAvatarOwnerLive;

    private View viewBtnCommentLive;

    /**
     * The voice button is kept for a touch listener rather than a click listener, so unbind clears
     * it with setOnTouchListener.
     */
    private View viewBtnVoiceLive;

    private View viewBtnPicturesLive;

    private View viewBtnShopcartLive;

    private View viewBtnResourceLive;

    private View viewBtnAnswerLive;

    private View viewBtnRedLive;

    private View viewBtnGiftLive;

    private View viewBtnSettingLive;

    private View viewBtnShareLive;

    private View viewBtnCameoLive;

    private View viewBtnAddLive;

    private View viewBtnHomeLive;

    private View viewBtnDanmaku;

    private View viewBackEndLiving;

    private View viewBtnLightSettingLive;

    private View viewBtnCameraSettingLive;

    private View viewBtnBeautySettingLive;

    private View viewBtnTypeSettingLive;

    /**
     * The two picture-select buttons have no activity field, so this field and the next are the
     * only references to them that this binding holds.
     */
    private View viewBtnSelectPicturesLive;

    private View viewBtnAlbumSelectLive;

    /**
     * Must run on the UI thread. Lookups go one by one, and the first missing or mistyped id
     * throws, leaving the fields bound before it set and the rest null.
     */
    @UiThread
    public LivingActivity_ViewBinding(final T target, View source) {
        this.target = target;

        // One local variable is reused for each listener-bearing view before it is copied into its
        // keeping field.
        View view;
        // findRequiredView fetches the view and castView then checks its class. The description
        // string only names the field and method in the exception message if either step fails.
        view = Utils.findRequiredView(source, R.id.avatar_owner_live, "field 'mAvatarOwner' and method 'onClick'");
        target.mAvatarOwner = Utils.castView(view, R.id.avatar_owner_live, "field 'mAvatarOwner'", CircleImageView.class);
        viewAvatarOwnerLive = view;
        // DebouncingOnClickListener lets one click through and ignores further clicks until its
        // re-enable has run on the main thread, so a rapid double tap reaches onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The avatar and the add button go to onClick; most toolbar buttons go to
                // onToolbarClick, which must tell them apart by the view's id.
                target.onClick(v);
            }
        });
        // Views bound without a handler use findRequiredViewAsType, which does the lookup and the
        // class check in one call.
        target.mNumViewers = Utils.findRequiredViewAsType(source, R.id.num_viewers_live, "field 'mNumViewers'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_comment_live, "field 'mBtnComment' and method 'onToolbarClick'");
        target.mBtnComment = Utils.castView(view, R.id.btn_comment_live, "field 'mBtnComment'", ImageView.class);
        viewBtnCommentLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarClick(v);
            }
        });
        // Voice needs down, move and up events rather than clicks, so it gets a plain
        // OnTouchListener with no debouncing.
        view = Utils.findRequiredView(source, R.id.btn_voice_live, "field 'mBtnVoice' and method 'onTouch'");
        target.mBtnVoice = Utils.castView(view, R.id.btn_voice_live, "field 'mBtnVoice'", ImageView.class);
        viewBtnVoiceLive = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The activity's boolean is passed back unchanged; returning true there consumes
                // the touch, so the view's own click handling is skipped.
                return target.onTouch(v, event);
            }
        });
        // Each toolbar button takes the same four steps: look it up, cast and store it in the
        // activity, keep it in a field here, and attach the debounced listener. A new button needs
        // all four, plus its two matching lines in unbind.
        view = Utils.findRequiredView(source, R.id.btn_pictures_live, "field 'mBtnPictures' and method 'onToolbarClick'");
        target.mBtnPictures = Utils.castView(view, R.id.btn_pictures_live, "field 'mBtnPictures'", ImageView.class);
        viewBtnPicturesLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarClick(v);
            }
        });
        // mBtnShtopcart is bound under that exact name; renaming the activity's field requires the
        // same name here and in unbind.
        view = Utils.findRequiredView(source, R.id.btn_shopcart_live, "field 'mBtnShtopcart' and method 'onToolbarClick'");
        target.mBtnShtopcart = Utils.castView(view, R.id.btn_shopcart_live, "field 'mBtnShtopcart'", ImageView.class);
        viewBtnShopcartLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_resource_live, "field 'mBtnResource' and method 'onToolbarClick'");
        target.mBtnResource = Utils.castView(view, R.id.btn_resource_live, "field 'mBtnResource'", ImageView.class);
        viewBtnResourceLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_answer_live, "field 'mBtnAnswer' and method 'onToolbarClick'");
        target.mBtnAnswer = Utils.castView(view, R.id.btn_answer_live, "field 'mBtnAnswer'", ImageView.class);
        viewBtnAnswerLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_red_live, "field 'mBtnRed' and method 'onToolbarClick'");
        target.mBtnRed = Utils.castView(view, R.id.btn_red_live, "field 'mBtnRed'", ImageView.class);
        viewBtnRedLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_gift_live, "field 'mBtnGift' and method 'onToolbarClick'");
        target.mBtnGift = Utils.castView(view, R.id.btn_gift_live, "field 'mBtnGift'", ImageView.class);
        viewBtnGiftLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarClick(v);
            }
        });
        // The setting button goes to onToolbarClick like the other toolbar buttons; the setting
        // menu's own buttons are bound further down to onSettingMenuClick.
        view = Utils.findRequiredView(source, R.id.btn_setting_live, "field 'mBtnSetting' and method 'onToolbarClick'");
        target.mBtnSetting = Utils.castView(view, R.id.btn_setting_live, "field 'mBtnSetting'", ImageView.class);
        viewBtnSettingLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_share_live, "field 'mBtnShare' and method 'onToolbarClick'");
        target.mBtnShare = Utils.castView(view, R.id.btn_share_live, "field 'mBtnShare'", ImageView.class);
        viewBtnShareLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_cameo_live, "field 'mBtnCameo' and method 'onToolbarClick'");
        target.mBtnCameo = Utils.castView(view, R.id.btn_cameo_live, "field 'mBtnCameo'", ImageView.class);
        viewBtnCameoLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarClick(v);
            }
        });
        // mBtnAdd, like the avatar, forwards to onClick, not onToolbarClick.
        view = Utils.findRequiredView(source, R.id.btn_add_live, "field 'mBtnAdd' and method 'onClick'");
        target.mBtnAdd = Utils.castView(view, R.id.btn_add_live, "field 'mBtnAdd'", ImageView.class);
        viewBtnAddLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_home_live, "field 'mBtnHome' and method 'onToolbarClick'");
        target.mBtnHome = Utils.castView(view, R.id.btn_home_live, "field 'mBtnHome'", ImageView.class);
        viewBtnHomeLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarClick(v);
            }
        });
        // Layouts, lists and text views from here on are only looked up; they get no listener and
        // no keeping field in this class.
        target.mLayoutControl = Utils.findRequiredViewAsType(source, R.id.layout_control_live, "field 'mLayoutControl'", RelativeLayout.class);
        target.mLayoutLogo = Utils.findRequiredViewAsType(source, R.id.layout_logo_live, "field 'mLayoutLogo'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.btn_danmaku, "field 'mBtnDanmaku' and method 'onToolbarClick'");
        // The danmaku toggle is cast to Button, not ImageView like the toolbar buttons around it,
        // so its layout element must be a Button or a subclass.
        target.mBtnDanmaku = Utils.castView(view, R.id.btn_danmaku, "field 'mBtnDanmaku'", Button.class);
        viewBtnDanmaku = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarClick(v);
            }
        });
        target.mSwitchDanmaku = Utils.findRequiredViewAsType(source, R.id.switch_tag_live, "field 'mSwitchDanmaku'", SwitchCompat.class);
        target.mListComment = Utils.findRequiredViewAsType(source, R.id.list_live, "field 'mListComment'", RecyclerView.class);
        target.mLayoutInput = Utils.findRequiredViewAsType(source, R.id.layout_input_live, "field 'mLayoutInput'", LinearLayout.class);
        target.mEditDanmaku = Utils.findRequiredViewAsType(source, R.id.input_live, "field 'mEditDanmaku'", EditText.class);
        target.mLayoutButtons = Utils.findRequiredViewAsType(source, R.id.layout_buttons_live, "field 'mLayoutButtons'", RelativeLayout.class);
        // App widgets such as LeftGiftControlLayout, LivingController and ProductView are
        // class-checked too, so the layout must declare these types or subclasses of them.
        target.mGiftControl = Utils.findRequiredViewAsType(source, R.id.gift_control_live, "field 'mGiftControl'", LeftGiftControlLayout.class);
        target.mLayoutSettingMenu = Utils.findRequiredViewAsType(source, R.id.layout_settings, "field 'mLayoutSettingMenu'", LinearLayout.class);
        target.mIvMicrophone = Utils.findRequiredViewAsType(source, R.id.iv_microphone_live, "field 'mIvMicrophone'", ImageView.class);
        target.mIvCancel = Utils.findRequiredViewAsType(source, R.id.iv_cancel_voice_live, "field 'mIvCancel'", ImageView.class);
        target.mTvCancel = Utils.findRequiredViewAsType(source, R.id.tv_cancel_voice_live, "field 'mTvCancel'", TextView.class);
        target.mIvSonic = Utils.findRequiredViewAsType(source, R.id.iv_sonic_wave_live, "field 'mIvSonic'", ImageView.class);
        target.mLayoutVoice = Utils.findRequiredViewAsType(source, R.id.layout_voice_live, "field 'mLayoutVoice'", LinearLayout.class);
        target.mBroad = Utils.findRequiredViewAsType(source, R.id.broad_live, "field 'mBroad'", ImageView.class);
        target.mTxtNumberEndLiving = Utils.findRequiredViewAsType(source, R.id.txt_number_end_living, "field 'mTxtNumberEndLiving'", TextView.class);
        target.mTxtDurationEndLiving = Utils.findRequiredViewAsType(source, R.id.txt_duration_end_living, "field 'mTxtDurationEndLiving'", TextView.class);
        target.mAvatarEndLiving = Utils.findRequiredViewAsType(source, R.id.avatar_end_living, "field 'mAvatarEndLiving'", CircleImageView.class);
        target.mNicknameEndLiving = Utils.findRequiredViewAsType(source, R.id.nickname_end_living, "field 'mNicknameEndLiving'", TextView.class);
        target.mLayoutEndLiving = Utils.findRequiredViewAsType(source, R.id.layout_end_living, "field 'mLayoutEndLiving'", LinearLayout.class);
        // The back button of the end-of-live screen is a Button routed to onToolbarClick along
        // with the toolbar buttons.
        view = Utils.findRequiredView(source, R.id.back_end_living, "field 'mBtnBackEndLiving' and method 'onToolbarClick'");
        target.mBtnBackEndLiving = Utils.castView(view, R.id.back_end_living, "field 'mBtnBackEndLiving'", Button.class);
        viewBackEndLiving = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onToolbarClick(v);
            }
        });
        target.mListViewers = Utils.findRequiredViewAsType(source, R.id.list_living_viewers, "field 'mListViewers'", RecyclerView.class);
        target.mTxtStatus = Utils.findRequiredViewAsType(source, R.id.txt_status_live, "field 'mTxtStatus'", TextView.class);
        target.mViewLiving = Utils.findRequiredViewAsType(source, R.id.view_living, "field 'mViewLiving'", FrameLayout.class);
        target.mLivingControl = Utils.findRequiredViewAsType(source, R.id.controller_living, "field 'mLivingControl'", LivingController.class);
        target.mLayoutGallery = Utils.findRequiredViewAsType(source, R.id.frame_gallery_live, "field 'mLayoutGallery'", LinearLayout.class);
        target.mIvLogo = Utils.findRequiredViewAsType(source, R.id.icon_living, "field 'mIvLogo'", ImageView.class);
        target.mTvLogo = Utils.findRequiredViewAsType(source, R.id.name_living, "field 'mTvLogo'", TextView.class);
        target.mProductView = Utils.findRequiredViewAsType(source, R.id.product_view_living, "field 'mProductView'", ProductView.class);
        // The four setting-menu buttons are ImageButtons and all share onSettingMenuClick, which
        // must tell them apart by id.
        view = Utils.findRequiredView(source, R.id.btn_light_setting_live, "field 'mBtnLight' and method 'onSettingMenuClick'");
        target.mBtnLight = Utils.castView(view, R.id.btn_light_setting_live, "field 'mBtnLight'", ImageButton.class);
        viewBtnLightSettingLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSettingMenuClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_camera_setting_live, "field 'mBtnCamera' and method 'onSettingMenuClick'");
        target.mBtnCamera = Utils.castView(view, R.id.btn_camera_setting_live, "field 'mBtnCamera'", ImageButton.class);
        viewBtnCameraSettingLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSettingMenuClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_beauty_setting_live, "field 'mBtnBeauty' and method 'onSettingMenuClick'");
        target.mBtnBeauty = Utils.castView(view, R.id.btn_beauty_setting_live, "field 'mBtnBeauty'", ImageButton.class);
        viewBtnBeautySettingLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSettingMenuClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_type_setting_live, "field 'mBtnType' and method 'onSettingMenuClick'");
        target.mBtnType = Utils.castView(view, R.id.btn_type_setting_live, "field 'mBtnType'", ImageButton.class);
        viewBtnTypeSettingLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSettingMenuClick(v);
            }
        });
        target.mLayoutFriends = Utils.findRequiredViewAsType(source, R.id.frame_friends_live, "field 'mLayoutFriends'", FrameLayout.class);
        // DanmakuView comes from the danmaku library and is bound like any other view.
        target.mDanmakuView = Utils.findRequiredViewAsType(source, R.id.danmaku_view_live, "field 'mDanmakuView'", DanmakuView.class);
        // Only a method is bound for this button, so its view is kept in this class alone and no
        // castView is needed.
        view = Utils.findRequiredView(source, R.id.btn_select_pictures_live, "method 'onPicturesClick'");
        viewBtnSelectPicturesLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPicturesClick(v);
            }
        });
        // Both picture buttons share onPicturesClick, which must tell them apart by id.
        view = Utils.findRequiredView(source, R.id.btn_album_select_live, "method 'onPicturesClick'");
        viewBtnAlbumSelectLive = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPicturesClick(v);
            }
        });
    }

    /**
     * CallSuper requires a subclass that overrides unbind to call this method; otherwise the
     * listeners and fields stay set.
     */
    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran; a second call throws here instead of failing
        // later on the null view fields.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Nulling the fields stops the activity from referencing views of a layout that may
        // already be torn down.
        target.mAvatarOwner = null;
        target.mNumViewers = null;
        target.mBtnComment = null;
        target.mBtnVoice = null;
        target.mBtnPictures = null;
        target.mBtnShtopcart = null;
        target.mBtnResource = null;
        target.mBtnAnswer = null;
        target.mBtnRed = null;
        target.mBtnGift = null;
        target.mBtnSetting = null;
        target.mBtnShare = null;
        target.mBtnCameo = null;
        target.mBtnAdd = null;
        target.mBtnHome = null;
        target.mLayoutControl = null;
        target.mLayoutLogo = null;
        target.mBtnDanmaku = null;
        target.mSwitchDanmaku = null;
        target.mListComment = null;
        target.mLayoutInput = null;
        target.mEditDanmaku = null;
        target.mLayoutButtons = null;
        target.mGiftControl = null;
        target.mLayoutSettingMenu = null;
        target.mIvMicrophone = null;
        target.mIvCancel = null;
        target.mTvCancel = null;
        target.mIvSonic = null;
        target.mLayoutVoice = null;
        target.mBroad = null;
        target.mTxtNumberEndLiving = null;
        target.mTxtDurationEndLiving = null;
        target.mAvatarEndLiving = null;
        target.mNicknameEndLiving = null;
        target.mLayoutEndLiving = null;
        target.mBtnBackEndLiving = null;
        target.mListViewers = null;
        target.mTxtStatus = null;
        target.mViewLiving = null;
        target.mLivingControl = null;
        target.mLayoutGallery = null;
        target.mIvLogo = null;
        target.mTvLogo = null;
        target.mProductView = null;
        target.mBtnLight = null;
        target.mBtnCamera = null;
        target.mBtnBeauty = null;
        target.mBtnType = null;
        target.mLayoutFriends = null;
        // Every field the constructor binds is listed above; a new bound field needs a matching
        // line here, or the activity keeps its view after unbind.
        target.mDanmakuView = null;

        // Each listener is detached before its field is cleared, because the listener captures the
        // target and would keep the activity reachable from the view.
        viewAvatarOwnerLive.setOnClickListener(null);
        viewAvatarOwnerLive = null;
        viewBtnCommentLive.setOnClickListener(null);
        viewBtnCommentLive = null;
        // The voice button carries a touch listener, so it is cleared with setOnTouchListener; a
        // click-listener call would leave the touch listener in place.
        viewBtnVoiceLive.setOnTouchListener(null);
        viewBtnVoiceLive = null;
        viewBtnPicturesLive.setOnClickListener(null);
        viewBtnPicturesLive = null;
        viewBtnShopcartLive.setOnClickListener(null);
        viewBtnShopcartLive = null;
        viewBtnResourceLive.setOnClickListener(null);
        viewBtnResourceLive = null;
        viewBtnAnswerLive.setOnClickListener(null);
        viewBtnAnswerLive = null;
        viewBtnRedLive.setOnClickListener(null);
        viewBtnRedLive = null;
        viewBtnGiftLive.setOnClickListener(null);
        viewBtnGiftLive = null;
        viewBtnSettingLive.setOnClickListener(null);
        viewBtnSettingLive = null;
        viewBtnShareLive.setOnClickListener(null);
        viewBtnShareLive = null;
        viewBtnCameoLive.setOnClickListener(null);
        viewBtnCameoLive = null;
        viewBtnAddLive.setOnClickListener(null);
        viewBtnAddLive = null;
        viewBtnHomeLive.setOnClickListener(null);
        viewBtnHomeLive = null;
        viewBtnDanmaku.setOnClickListener(null);
        viewBtnDanmaku = null;
        viewBackEndLiving.setOnClickListener(null);
        viewBackEndLiving = null;
        viewBtnLightSettingLive.setOnClickListener(null);
        viewBtnLightSettingLive = null;
        viewBtnCameraSettingLive.setOnClickListener(null);
        viewBtnCameraSettingLive = null;
        viewBtnBeautySettingLive.setOnClickListener(null);
        viewBtnBeautySettingLive = null;
        viewBtnTypeSettingLive.setOnClickListener(null);
        viewBtnTypeSettingLive = null;
        // The picture buttons are reachable only through these fields, so this is the one place
        // their listeners can be removed.
        viewBtnSelectPicturesLive.setOnClickListener(null);
        viewBtnSelectPicturesLive = null;
        viewBtnAlbumSelectLive.setOnClickListener(null);
        viewBtnAlbumSelectLive = null;

        // Cleared last, so the guard at the top throws on any later call.
        this.target = null;
    }
}
