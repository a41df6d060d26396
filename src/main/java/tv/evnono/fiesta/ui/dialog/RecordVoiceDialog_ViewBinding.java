/*
 * Fills a RecordVoiceDialog's three image fields from source by id, failing if any is missing or
 * of another type, and unbind nulls them again. No click listeners are attached, so unbind only
 * clears the fields and target.
 */
package tv.evnono.fiesta.ui.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.evnono.fiesta.config.R;

public class RecordVoiceDialog_ViewBinding<T extends RecordVoiceDialog> implements Unbinder {
    protected T target;

    @UiThread
    public RecordVoiceDialog_ViewBinding(T target, View source) {
        this.target = target;

        target.mSonic = Utils.findRequiredViewAsType(source, R.id.sonic_voice_dialog, "field 'mSonic'", ImageView.class);
        target.mMp = Utils.findRequiredViewAsType(source, R.id.mp_voice_dialog, "field 'mMp'", ImageView.class);
        target.mCancel = Utils.findRequiredViewAsType(source, R.id.cancel_voice_dialog, "field 'mCancel'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // Unbinding twice throws, because the first call clears target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.mSonic = null;
        target.mMp = null;
        target.mCancel = null;

        this.target = null;
    }
}
