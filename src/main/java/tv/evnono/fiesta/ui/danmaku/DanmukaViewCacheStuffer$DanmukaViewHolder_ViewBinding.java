/*
 * Fills DanmukaViewHolder's four view fields by id from the inflated source view and nulls them
 * again on unbind. A bind fails immediately if any required view is absent or of the wrong type.
 * unbind may run only once per binding.
 */
package tv.evnono.fiesta.ui.danmaku;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.evnono.fiesta.config.R;
import de.hdodenhof.circleimageview.CircleImageView;

public class DanmukaViewCacheStuffer$DanmukaViewHolder_ViewBinding<T extends DanmukaViewCacheStuffer.DanmukaViewHolder>
        implements Unbinder {
    protected T target;

    @UiThread
    public DanmukaViewCacheStuffer$DanmukaViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view is not of the given class. The
        // quoted field name is used in that error message.
        target.mAvatar = Utils.findRequiredViewAsType(source, R.id.avatar_danmuka, "field 'mAvatar'", CircleImageView.class);
        target.mName = Utils.findRequiredViewAsType(source, R.id.name_danmuka, "field 'mName'", TextView.class);
        target.mText = Utils.findRequiredViewAsType(source, R.id.text_danmuka, "field 'mText'", TextView.class);
        target.mImageView = Utils.findRequiredViewAsType(source, R.id.voice_danmuka, "field 'mImageView'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // target is nulled at the end of unbind, so a second call lands here and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mAvatar = null;
        target.mName = null;
        target.mText = null;
        target.mImageView = null;

        this.target = null;
    }
}
