/*
 * Connects a GuestRequestDialog to its layout: the constructor looks up the apply button, stores
 * it in the dialog's field and routes its clicks to the dialog's onClick, and unbind undoes all of
 * it.
 */
package tv.evnono.fiesta.ui.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.evnono.fiesta.config.R;

public class GuestRequestDialog_ViewBinding<T extends GuestRequestDialog> implements Unbinder {
    protected T target;

    private View viewBtnGuestApply;

    @UiThread
    public GuestRequestDialog_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // Fails with this description if source has no view with the id.
        view = Utils.findRequiredView(source, R.id.btn_guest_apply_dialog, "field 'mBtnGuestApply' and method 'onClick'");
        target.mBtnGuestApply = Utils.castView(view, R.id.btn_guest_apply_dialog, "field 'mBtnGuestApply'", ImageView.class);
        viewBtnGuestApply = view;
        // Clicks are debounced before reaching onClick, so rapid repeat taps are filtered.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.mBtnGuestApply = null;

        viewBtnGuestApply.setOnClickListener(null);
        viewBtnGuestApply = null;

        this.target = null;
    }
}
