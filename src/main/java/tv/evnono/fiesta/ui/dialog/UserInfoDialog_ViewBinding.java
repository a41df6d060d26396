/*
 * Binds the views of a UserInfoDialog layout to the dialog's fields and routes clicks on eight
 * buttons to the dialog's onClick. The constructor looks up each view by id in source; a missing
 * view or one of the wrong type makes the lookup fail. It keeps the clickable views so that unbind
 * can detach their listeners. unbind clears every field it set on the dialog, then the listeners
 * and finally target, so it can succeed only once.
 */
package tv.evnono.fiesta.ui.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.evnono.fiesta.config.R;
import de.hdodenhof.circleimageview.CircleImageView;

public class UserInfoDialog_ViewBinding<T extends UserInfoDialog> implements Unbinder {
  /**
   * Set by the constructor and cleared at the end of unbind; null means the bindings are already
   * cleared.
   */
  protected T target;

  /**
   * Each of the eight view fields is kept only so unbind can remove its click listener; the
   * dialog's matching button field holds the same view.
   */
  private View viewReport;

  private View viewClose;

  private View viewInviteGuest;

  private View viewInviteCall;

  private View viewAddFriend;

  private View viewKickoff;

  private View viewSilentGuest;

  private View viewBlock;

  @UiThread
  public UserInfoDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.report_user_info, "field 'mBtnReport' and method 'onClick'");
    target.mBtnReport = Utils.castView(view, R.id.report_user_info, "field 'mBtnReport'", Button.class);
    viewReport = view;
    // The debouncing listener ignores a click that comes while a previous debounced click is still
    // being handled on the main thread, so a rapid double tap gives one onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // All eight buttons share the dialog's single onClick, which has to tell them apart by
        // view id.
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.close_user_info, "field 'mBtnClose' and method 'onClick'");
    target.mBtnClose = Utils.castView(view, R.id.close_user_info, "field 'mBtnClose'", ImageButton.class);
    viewClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // Views that take no clicks are looked up and type-checked in one call and get no listener.
    target.mTvNickname = Utils.findRequiredViewAsType(source, R.id.nickname_user_info, "field 'mTvNickname'", TextView.class);
    target.mIvGender = Utils.findRequiredViewAsType(source, R.id.gender_user_info, "field 'mIvGender'", ImageView.class);
    target.mTvLevel = Utils.findRequiredViewAsType(source, R.id.level_user_info, "field 'mTvLevel'", TextView.class);
    target.mLayout = Utils.findRequiredViewAsType(source, R.id.layout_user_info, "field 'mLayout'", LinearLayout.class);
    target.mTvLocation = Utils.findRequiredViewAsType(source, R.id.location_user_info, "field 'mTvLocation'", TextView.class);
    target.mFriends = Utils.findRequiredViewAsType(source, R.id.friends_user_info, "field 'mFriends'", TextView.class);
    view = Utils.findRequiredView(source, R.id.invite_guest_user_info, "field 'mBtnInviteGuest' and method 'onClick'");
    target.mBtnInviteGuest = Utils.castView(view, R.id.invite_guest_user_info, "field 'mBtnInviteGuest'", Button.class);
    viewInviteGuest = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.invite_call_user_info, "field 'mBtnInviteCall' and method 'onClick'");
    target.mBtnInviteCall = Utils.castView(view, R.id.invite_call_user_info, "field 'mBtnInviteCall'", Button.class);
    viewInviteCall = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mLayoutInvites = Utils.findRequiredViewAsType(source, R.id.buttons_invites_user_info, "field 'mLayoutInvites'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.add_friend_user_info, "field 'mBtnAddFriend' and method 'onClick'");
    target.mBtnAddFriend = Utils.castView(view, R.id.add_friend_user_info, "field 'mBtnAddFriend'", Button.class);
    viewAddFriend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.kickoff_user_info, "field 'mBtnKickoff' and method 'onClick'");
    target.mBtnKickoff = Utils.castView(view, R.id.kickoff_user_info, "field 'mBtnKickoff'", Button.class);
    viewKickoff = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.silent_guest_user_info, "field 'mBtnSilentGuest' and method 'onClick'");
    target.mBtnSilentGuest = Utils.castView(view, R.id.silent_guest_user_info, "field 'mBtnSilentGuest'", Button.class);
    viewSilentGuest = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.block_user_info, "field 'mBtnBlock' and method 'onClick'");
    target.mBtnBlock = Utils.castView(view, R.id.block_user_info, "field 'mBtnBlock'", Button.class);
    viewBlock = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mLayoutActions = Utils.findRequiredViewAsType(source, R.id.buttons_actions_user_info, "field 'mLayoutActions'", LinearLayout.class);
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.avatar_user_info, "field 'mAvatar'", CircleImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling these fields stops the dialog from holding the views after unbinding.
    target.mBtnReport = null;
    target.mBtnClose = null;
    target.mTvNickname = null;
    target.mIvGender = null;
    target.mTvLevel = null;
    target.mLayout = null;
    target.mTvLocation = null;
    target.mFriends = null;
    target.mBtnInviteGuest = null;
    target.mBtnInviteCall = null;
    target.mLayoutInvites = null;
    target.mBtnAddFriend = null;
    target.mBtnKickoff = null;
    target.mBtnSilentGuest = null;
    target.mBtnBlock = null;
    target.mLayoutActions = null;
    target.mAvatar = null;

    // The listeners capture target, so they are removed to stop the views from keeping the dialog
    // reachable.
    viewReport.setOnClickListener(null);
    viewReport = null;
    viewClose.setOnClickListener(null);
    viewClose = null;
    viewInviteGuest.setOnClickListener(null);
    viewInviteGuest = null;
    viewInviteCall.setOnClickListener(null);
    viewInviteCall = null;
    viewAddFriend.setOnClickListener(null);
    viewAddFriend = null;
    viewKickoff.setOnClickListener(null);
    viewKickoff = null;
    viewSilentGuest.setOnClickListener(null);
    viewSilentGuest = null;
    viewBlock.setOnClickListener(null);
    viewBlock = null;

    // Clearing target last makes any later unbind fail the check above.
    this.target = null;
  }
}
