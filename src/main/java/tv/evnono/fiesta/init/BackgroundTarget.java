/*
 * Sends a Picasso load to a View's background rather than to an image: the loaded bitmap, or a
 * non-null placeholder or error drawable, becomes the background of the view given at
 * construction.
 */
package tv.evnono.fiesta.init;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * 设置View背景
 */
public class BackgroundTarget implements Target {

    View targetView;

    public BackgroundTarget(View targetView) {
        this.targetView = targetView;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        targetView.setBackground(new BitmapDrawable(bitmap));
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        // A null error drawable leaves the view's current background in place.
        if (drawable != null) {
            targetView.setBackground(drawable);
        }
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
        if (drawable != null) {
            targetView.setBackground(drawable);
        }
    }

}
