/*
 * Binds the views of a PrepareActivity layout to the activity's fields and routes their events to
 * its handler methods. The constructor looks up each view by id under source, casts it to the
 * field's widget type and stores it on target. For interactive views it also keeps the bare View
 * in a private field of this binder and installs a click listener or text watcher that calls back
 * into target. unbind reverses that work: it clears the target fields, detaches every listener and
 * watcher through the kept references, then drops target so a second call fails fast.
 */
package tv.evnono.fiesta.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.evnono.fiesta.config.R;

/**
 * Generic over T so a subclass of PrepareActivity can be bound by this binder; the constructor
 * writes straight into T's fields, so those fields cannot be private to the activity.
 */
public class PrepareActivity_ViewBinding<T extends PrepareActivity> implements Unbinder {
  /**
   * Activity whose fields this binder fills; set first in the constructor and nulled last in
   * unbind, which is how unbind detects a repeat call.
   */
  protected T target;

  /**
   * Each private View field here holds the same view as a target field, typed as plain View, so
   * unbind can still remove the click listener after it has already nulled the matching target
   * field.
   */
  private View viewBtnPrivate;

  private View viewBtnPrice;

  private View viewBtnCamera;

  private View viewBtnPicture;

  private View viewBtnWechat;

  private View viewBtnFriend;

  private View viewBtnQq;

  private View viewBtnWeibo;

  private View viewBtnPosition;

  private View viewBtnSubmit;

  private View viewCheckAccess;

  private View viewCheckOnly;

  private View viewBtnClose;

  private View viewBtnH5private;

  private View viewBtnQuality;

  private View viewCheckRecommend;

  private View viewEditH5p1;

  /**
   * Kept so unbind can pass this exact instance to removeTextChangedListener; a different
   * TextWatcher object would not match, and the old one would stay attached and keep calling into
   * target.
   */
  private TextWatcher h5p1Watcher;

  private View viewEditH5p2;

  private TextWatcher h5p2Watcher;

  private View viewEditH5p3;

  private TextWatcher h5p3Watcher;

  private View viewEditH5p4;

  private TextWatcher h5p4Watcher;

  private View viewCheckVideo;

  private View viewCheckAudio;

  private View viewCheckQualityLow;

  private View viewCheckQualityMid;

  private View viewCheckQualityHigh;

  /**
   * Runs on the main thread, as marked, because it touches views and sets listeners. If any id is
   * missing under source, Butter Knife's Utils throws IllegalStateException carrying the
   * description string; if a view has the wrong class, castView throws with the same text. Either
   * way target is left holding only the fields assigned before the failure.
   */
  @UiThread
  public PrepareActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused by every block that attaches a listener; the listeners get the clicked view as their
    // v parameter rather than capturing this variable, so reassigning it does not affect them.
    View view;
    // Views with no handler use findRequiredViewAsType, a lookup and cast in one call; views that
    // also get a listener are looked up as plain View first so the untyped reference can be kept
    // for unbind.
    target.mViewCamera = Utils.findRequiredViewAsType(source, R.id.view_camera_prepare, "field 'mViewCamera'", SurfaceView.class);
    // The description names both the field and the handler, so a missing btn_private_prepare
    // reports everything that depends on this id.
    view = Utils.findRequiredView(source, R.id.btn_private_prepare, "field 'mBtnPrivate' and method 'onHeaderClick'");
    target.mBtnPrivate = Utils.castView(view, R.id.btn_private_prepare, "field 'mBtnPrivate'", ImageButton.class);
    viewBtnPrivate = view;
    // DebouncingOnClickListener drops a click that arrives before the re-enable posted by the
    // previous click has run, and that flag is shared by all its instances, so two fast taps on
    // any of these views yield one handler call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Private, price, camera, close, h5private and quality buttons all route to onHeaderClick,
        // so that handler has to branch on v, for example on its id, to know which was tapped.
        target.onHeaderClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_price_prepare, "field 'mBtnPrice' and method 'onHeaderClick'");
    target.mBtnPrice = Utils.castView(view, R.id.btn_price_prepare, "field 'mBtnPrice'", ImageButton.class);
    viewBtnPrice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHeaderClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_camera_prepare, "field 'mBtnCamera' and method 'onHeaderClick'");
    target.mBtnCamera = Utils.castView(view, R.id.btn_camera_prepare, "field 'mBtnCamera'", ImageButton.class);
    viewBtnCamera = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHeaderClick(v);
      }
    });
    // No watcher or listener is attached to the title field, so edits there produce no callback
    // from this binder.
    target.mEditTitle = Utils.findRequiredViewAsType(source, R.id.edit_title_prepare, "field 'mEditTitle'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_picture_prepare, "field 'mBtnPicture' and method 'onClick'");
    target.mBtnPicture = Utils.castView(view, R.id.btn_picture_prepare, "field 'mBtnPicture'", Button.class);
    viewBtnPicture = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // onClick is shared by the picture button, the submit button and the four h5p edit fields,
        // so it too must tell its callers apart by v.
        target.onClick(v);
      }
    });
    // Wechat, friend, qq, weibo and position buttons all route to onOpitionsClick, which likewise
    // receives the clicked view.
    view = Utils.findRequiredView(source, R.id.btn_wechat_prepare, "field 'mBtnWechat' and method 'onOpitionsClick'");
    target.mBtnWechat = Utils.castView(view, R.id.btn_wechat_prepare, "field 'mBtnWechat'", ImageButton.class);
    viewBtnWechat = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOpitionsClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_friend_prepare, "field 'mBtnFriend' and method 'onOpitionsClick'");
    target.mBtnFriend = Utils.castView(view, R.id.btn_friend_prepare, "field 'mBtnFriend'", ImageButton.class);
    viewBtnFriend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOpitionsClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_qq_prepare, "field 'mBtnQq' and method 'onOpitionsClick'");
    target.mBtnQq = Utils.castView(view, R.id.btn_qq_prepare, "field 'mBtnQq'", ImageButton.class);
    viewBtnQq = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOpitionsClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_weibo_prepare, "field 'mBtnWeibo' and method 'onOpitionsClick'");
    target.mBtnWeibo = Utils.castView(view, R.id.btn_weibo_prepare, "field 'mBtnWeibo'", ImageButton.class);
    viewBtnWeibo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOpitionsClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_position_prepare, "field 'mBtnPosition' and method 'onOpitionsClick'");
    target.mBtnPosition = Utils.castView(view, R.id.btn_position_prepare, "field 'mBtnPosition'", ImageButton.class);
    viewBtnPosition = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOpitionsClick(v);
      }
    });
    // Container layouts are only looked up and stored; the activity can show, hide or fill them,
    // but they raise no events through this binder.
    target.mLayoutOptions = Utils.findRequiredViewAsType(source, R.id.layout_options_prepare, "field 'mLayoutOptions'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_submit_prepare, "field 'mBtnSubmit' and method 'onClick'");
    target.mBtnSubmit = Utils.castView(view, R.id.btn_submit_prepare, "field 'mBtnSubmit'", Button.class);
    viewBtnSubmit = view;
    // Submit goes through the debouncing listener like the rest, so a double tap before the next
    // frame reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mLayoutDate = Utils.findRequiredViewAsType(source, R.id.layout_date_prepare, "field 'mLayoutDate'", LinearLayout.class);
    target.mLayoutFriend = Utils.findRequiredViewAsType(source, R.id.layout_friend_prepare, "field 'mLayoutFriend'", LinearLayout.class);
    target.mLayoutPermission = Utils.findRequiredViewAsType(source, R.id.layout_permission_prepare, "field 'mLayoutPermission'", LinearLayout.class);
    target.mLayoutPrice = Utils.findRequiredViewAsType(source, R.id.layout_price_prepare, "field 'mLayoutPrice'", LinearLayout.class);
    target.mEditPrice = Utils.findRequiredViewAsType(source, R.id.edit_price_prepare, "field 'mEditPrice'", EditText.class);
    // Access, only, recommend, video, audio and the three quality boxes all route to onCheckClick
    // through a click listener, not a checked-change listener. The handler runs only on taps,
    // never on setChecked from code, and by then CompoundButton has already toggled the box's
    // state.
    view = Utils.findRequiredView(source, R.id.check_access_prepare, "field 'mCheckAccess' and method 'onCheckClick'");
    target.mCheckAccess = Utils.castView(view, R.id.check_access_prepare, "field 'mCheckAccess'", CheckBox.class);
    viewCheckAccess = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.check_only_prepare, "field 'mCheckOnly' and method 'onCheckClick'");
    target.mCheckOnly = Utils.castView(view, R.id.check_only_prepare, "field 'mCheckOnly'", CheckBox.class);
    viewCheckOnly = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_close_prepare, "field 'mBtnClose' and method 'onHeaderClick'");
    target.mBtnClose = Utils.castView(view, R.id.btn_close_prepare, "field 'mBtnClose'", ImageButton.class);
    viewBtnClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHeaderClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_h5private_prepare, "field 'mBtnH5private' and method 'onHeaderClick'");
    target.mBtnH5private = Utils.castView(view, R.id.btn_h5private_prepare, "field 'mBtnH5private'", ImageButton.class);
    viewBtnH5private = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHeaderClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_quality_prepare, "field 'mBtnQuality' and method 'onHeaderClick'");
    target.mBtnQuality = Utils.castView(view, R.id.btn_quality_prepare, "field 'mBtnQuality'", ImageButton.class);
    viewBtnQuality = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHeaderClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.check_recommend_prepare, "field 'mCheckRecommend' and method 'onCheckClick'");
    target.mCheckRecommend = Utils.castView(view, R.id.check_recommend_prepare, "field 'mCheckRecommend'", CheckBox.class);
    viewCheckRecommend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckClick(v);
      }
    });
    // Each h5p edit field gets two hooks: a click listener to the shared onClick and a TextWatcher
    // that forwards to its own per-field handler.
    view = Utils.findRequiredView(source, R.id.edit_h5p1_prepare, "field 'mEditH5p1', method 'onClick', and method 'onH5p1TextChanged'");
    // castView confirms the view is an EditText, a TextView subclass, which is what lets the later
    // (TextView) cast for addTextChangedListener hold.
    target.mEditH5p1 = Utils.castView(view, R.id.edit_h5p1_prepare, "field 'mEditH5p1'", EditText.class);
    viewEditH5p1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // onTextChanged and beforeTextChanged are required by the interface but left empty; only
    // afterTextChanged reports, once per edit, with the whole resulting text.
    h5p1Watcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        // The Editable is the live buffer: the handler sees current content, and any change it
        // makes to editable fires this watcher again, so writing back must avoid endless
        // recursion.
        target.onH5p1TextChanged(editable);
      }
    };
    ((TextView) view).addTextChangedListener(h5p1Watcher);
    view = Utils.findRequiredView(source, R.id.edit_h5p2_prepare, "field 'mEditH5p2', method 'onClick', and method 'onH5p2TextChanged'");
    target.mEditH5p2 = Utils.castView(view, R.id.edit_h5p2_prepare, "field 'mEditH5p2'", EditText.class);
    viewEditH5p2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // A separate watcher instance per field lets unbind remove each one individually; this one
    // forwards to onH5p2TextChanged.
    h5p2Watcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        target.onH5p2TextChanged(editable);
      }
    };
    ((TextView) view).addTextChangedListener(h5p2Watcher);
    view = Utils.findRequiredView(source, R.id.edit_h5p3_prepare, "field 'mEditH5p3', method 'onClick', and method 'onH5p3TextChanged'");
    target.mEditH5p3 = Utils.castView(view, R.id.edit_h5p3_prepare, "field 'mEditH5p3'", EditText.class);
    viewEditH5p3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Same pattern for the third field, forwarding to onH5p3TextChanged.
    h5p3Watcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        target.onH5p3TextChanged(editable);
      }
    };
    ((TextView) view).addTextChangedListener(h5p3Watcher);
    view = Utils.findRequiredView(source, R.id.edit_h5p4_prepare, "field 'mEditH5p4', method 'onClick', and method 'onH5p4TextChanged'");
    target.mEditH5p4 = Utils.castView(view, R.id.edit_h5p4_prepare, "field 'mEditH5p4'", EditText.class);
    viewEditH5p4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Same pattern for the fourth field, forwarding to onH5p4TextChanged.
    h5p4Watcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        target.onH5p4TextChanged(editable);
      }
    };
    ((TextView) view).addTextChangedListener(h5p4Watcher);
    target.mLayoutH5 = Utils.findRequiredViewAsType(source, R.id.layout_h5_prepare, "field 'mLayoutH5'", LinearLayout.class);
    // The video and audio boxes sit apart from mLayoutStreamType below; this binder does not nest
    // or link them, it only stores each reference.
    view = Utils.findRequiredView(source, R.id.check_video_prepare, "field 'mCheckVideo' and method 'onCheckClick'");
    target.mCheckVideo = Utils.castView(view, R.id.check_video_prepare, "field 'mCheckVideo'", CheckBox.class);
    viewCheckVideo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.check_audio_prepare, "field 'mCheckAudio' and method 'onCheckClick'");
    target.mCheckAudio = Utils.castView(view, R.id.check_audio_prepare, "field 'mCheckAudio'", CheckBox.class);
    viewCheckAudio = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckClick(v);
      }
    });
    target.mLayoutStreamType = Utils.findRequiredViewAsType(source, R.id.layout_stream_type_prepare, "field 'mLayoutStreamType'", LinearLayout.class);
    // Low, mid and high quality are three independent CheckBoxes, each sending its tap to
    // onCheckClick; nothing here makes them exclusive, so any such rule lives in the handler.
    view = Utils.findRequiredView(source, R.id.check_quality_low_prepare, "field 'mCheckQualityLow' and method 'onCheckClick'");
    target.mCheckQualityLow = Utils.castView(view, R.id.check_quality_low_prepare, "field 'mCheckQualityLow'", CheckBox.class);
    viewCheckQualityLow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.check_quality_mid_prepare, "field 'mCheckQualityMid' and method 'onCheckClick'");
    target.mCheckQualityMid = Utils.castView(view, R.id.check_quality_mid_prepare, "field 'mCheckQualityMid'", CheckBox.class);
    viewCheckQualityMid = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.check_quality_high_prepare, "field 'mCheckQualityHigh' and method 'onCheckClick'");
    target.mCheckQualityHigh = Utils.castView(view, R.id.check_quality_high_prepare, "field 'mCheckQualityHigh'", CheckBox.class);
    viewCheckQualityHigh = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckClick(v);
      }
    });
    // The two quality layouts are resolved last; a missing id here throws after every listener
    // above has already been attached.
    target.mLayoutVideoQuality = Utils.findRequiredViewAsType(source, R.id.layout_video_quality_prepare, "field 'mLayoutVideoQuality'", LinearLayout.class);
    target.mLayoutQuality = Utils.findRequiredViewAsType(source, R.id.layout_quality_prepare, "field 'mLayoutQuality'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // A local copy gives the null check and all the field clears a single read of this.target.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // After these clears the activity must not use any of these views; each field reads null until
    // a new binding runs.
    target.mViewCamera = null;
    target.mBtnPrivate = null;
    target.mBtnPrice = null;
    target.mBtnCamera = null;
    target.mEditTitle = null;
    target.mBtnPicture = null;
    target.mBtnWechat = null;
    target.mBtnFriend = null;
    target.mBtnQq = null;
    target.mBtnWeibo = null;
    target.mBtnPosition = null;
    target.mLayoutOptions = null;
    target.mBtnSubmit = null;
    target.mLayoutDate = null;
    target.mLayoutFriend = null;
    target.mLayoutPermission = null;
    target.mLayoutPrice = null;
    target.mEditPrice = null;
    target.mCheckAccess = null;
    target.mCheckOnly = null;
    target.mBtnClose = null;
    target.mBtnH5private = null;
    target.mBtnQuality = null;
    target.mCheckRecommend = null;
    target.mEditH5p1 = null;
    target.mEditH5p2 = null;
    target.mEditH5p3 = null;
    target.mEditH5p4 = null;
    target.mLayoutH5 = null;
    target.mCheckVideo = null;
    target.mCheckAudio = null;
    target.mLayoutStreamType = null;
    target.mCheckQualityLow = null;
    target.mCheckQualityMid = null;
    target.mCheckQualityHigh = null;
    target.mLayoutVideoQuality = null;
    target.mLayoutQuality = null;

    // Listeners are removed through the binder's own View references, since the target fields were
    // just nulled; this breaks the path from each view back to target through the anonymous
    // listener.
    viewBtnPrivate.setOnClickListener(null);
    viewBtnPrivate = null;
    viewBtnPrice.setOnClickListener(null);
    viewBtnPrice = null;
    viewBtnCamera.setOnClickListener(null);
    viewBtnCamera = null;
    viewBtnPicture.setOnClickListener(null);
    viewBtnPicture = null;
    viewBtnWechat.setOnClickListener(null);
    viewBtnWechat = null;
    viewBtnFriend.setOnClickListener(null);
    viewBtnFriend = null;
    viewBtnQq.setOnClickListener(null);
    viewBtnQq = null;
    viewBtnWeibo.setOnClickListener(null);
    viewBtnWeibo = null;
    viewBtnPosition.setOnClickListener(null);
    viewBtnPosition = null;
    viewBtnSubmit.setOnClickListener(null);
    viewBtnSubmit = null;
    viewCheckAccess.setOnClickListener(null);
    viewCheckAccess = null;
    viewCheckOnly.setOnClickListener(null);
    viewCheckOnly = null;
    viewBtnClose.setOnClickListener(null);
    viewBtnClose = null;
    viewBtnH5private.setOnClickListener(null);
    viewBtnH5private = null;
    viewBtnQuality.setOnClickListener(null);
    viewBtnQuality = null;
    viewCheckRecommend.setOnClickListener(null);
    viewCheckRecommend = null;
    // For each h5p field the watcher is removed while its field still holds the instance, and only
    // then nulled; reversing those two steps would pass null and leave the original watcher
    // attached.
    viewEditH5p1.setOnClickListener(null);
    ((TextView) viewEditH5p1).removeTextChangedListener(h5p1Watcher);
    h5p1Watcher = null;
    viewEditH5p1 = null;
    // Same removal order for the second field: click listener, watcher, then both references.
    viewEditH5p2.setOnClickListener(null);
    ((TextView) viewEditH5p2).removeTextChangedListener(h5p2Watcher);
    h5p2Watcher = null;
    viewEditH5p2 = null;
    viewEditH5p3.setOnClickListener(null);
    ((TextView) viewEditH5p3).removeTextChangedListener(h5p3Watcher);
    h5p3Watcher = null;
    viewEditH5p3 = null;
    // Fourth h5p field, last of the views that carry both a click listener and a text watcher.
    viewEditH5p4.setOnClickListener(null);
    ((TextView) viewEditH5p4).removeTextChangedListener(h5p4Watcher);
    h5p4Watcher = null;
    viewEditH5p4 = null;
    // The check boxes hold only click listeners, so each needs just one removal before its
    // reference is dropped.
    viewCheckVideo.setOnClickListener(null);
    viewCheckVideo = null;
    viewCheckAudio.setOnClickListener(null);
    viewCheckAudio = null;
    viewCheckQualityLow.setOnClickListener(null);
    viewCheckQualityLow = null;
    viewCheckQualityMid.setOnClickListener(null);
    viewCheckQualityMid = null;
    viewCheckQualityHigh.setOnClickListener(null);
    viewCheckQualityHigh = null;

    // Cleared last, so this binder releases the activity and marks itself spent for the guard at
    // the top of unbind.
    this.target = null;
  }
}
