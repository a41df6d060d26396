/*
 * ButterKnife view binding for FriendsFragment. The constructor looks up the two buttons and the
 * list by id, stores them in the target's fields, and routes clicks on both buttons to the
 * target's onClick through debouncing listeners. unbind reverses all of this, clears the fields
 * and detaches the listeners. Once unbound, the object cannot be unbound again.
 */
package tv.evnono.fiesta.ui.fragment.living;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.evnono.fiesta.config.R;

public class FriendsFragment_ViewBinding<T extends FriendsFragment> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can detach the click listener after the target's field is cleared.
   */
  private View backView;

  private View okView;

  @UiThread
  public FriendsFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method for ButterKnife's error message if the
    // layout has no view with this id.
    view = Utils.findRequiredView(source, R.id.back_friends_live, "field 'mBtnBack' and method 'onClick'");
    target.mBtnBack = Utils.castView(view, R.id.back_friends_live, "field 'mBtnBack'", ImageButton.class);
    backView = view;
    // The debouncing listener drops rapid repeat taps, so a double tap does not trigger onClick
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_friends_live, "field 'mBtnOk' and method 'onClick'");
    target.mBtnOk = Utils.castView(view, R.id.btn_friends_live, "field 'mBtnOk'", Button.class);
    okView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mListFriends = Utils.findRequiredViewAsType(source, R.id.list_friends_live, "field 'mListFriends'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is set to null at the end of unbind, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mBtnBack = null;
    target.mBtnOk = null;
    target.mListFriends = null;

    // Removing the listener drops the anonymous class's reference to the fragment held by the
    // view.
    backView.setOnClickListener(null);
    backView = null;
    okView.setOnClickListener(null);
    okView = null;

    this.target = null;
  }
}
