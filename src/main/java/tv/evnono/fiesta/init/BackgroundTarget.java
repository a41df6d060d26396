package tv.evnono.fiesta.init;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.d.a.af;
import com.d.a.v;

/**
 * 设置View背景
 */
public class BackgroundTarget implements af {

    View targetView;

    public BackgroundTarget(View targetView) {
        this.targetView = targetView;
    }

    @Override
    public void a(Bitmap bitmap, v.d from) {
        // Uses the BitmapDrawable constructor without resources, so the bitmap keeps its own
        // density.
        targetView.setBackground(new BitmapDrawable(bitmap));
    }

    @Override
    public void a(Drawable drawable) {
        // A null placeholder or error drawable leaves the current background in place.
        if (drawable != null) {
            targetView.setBackground(drawable);
        }
    }

    @Override
    public void b(Drawable drawable) {
        if (drawable != null) {
            targetView.setBackground(drawable);
        }
    }

}
