/*
 * Draws a bitmap as a circle by painting the circle with a BitmapShader whose matrix, set in
 * onBoundsChange, scales and centres the bitmap on the bounds. With no bitmap, drawing, alpha and
 * colour filter go to a placeholder drawable instead. The matrix is updated only when the bounds
 * change, so until then the bitmap is drawn unscaled from its top left corner.
 */
package tv.evnono.fiesta.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import tv.evnono.fiesta.config.R;

/**
 * A user's avatar drawn as a circle filling the bounds' smaller side, the bitmap scaled to cover
 * it. Without a bitmap (the avatar did not load) the circle shows the placeholder picture.
 */
public class AvatarDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap bitmap;
    private final Drawable placeholder;

    public AvatarDrawable(Context context, Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // CLAMP only matters outside the bitmap, and the covering scale keeps that area beyond
            // the circle.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            placeholder = null;
        } else {
            placeholder = ContextCompat.getDrawable(context, R.drawable.placeholder_picture);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            float side = Math.min(bounds.width(), bounds.height());
            // Scales the bitmap's shorter side to the bounds' smaller side and centres it. Bounds
            // of 100x100 and a 200x400 bitmap give scale 0.5, a 100x200 image, translated by (0,
            // -50). A zero-size bitmap is skipped, leaving the matrix as it was.
            float scale = side / Math.min(bitmap.getWidth(), bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(bounds.exactCenterX() - bitmap.getWidth() * scale / 2f,
                    bounds.exactCenterY() - bitmap.getHeight() * scale / 2f);
            paint.getShader().setLocalMatrix(matrix);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        if (bitmap != null) {
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        } else if (placeholder != null) {
            // The placeholder fills the whole bounds and is not clipped to the circle.
            placeholder.setBounds(bounds);
            placeholder.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Returns -1, the framework's value for no intrinsic size, when only the placeholder is
        // shown.
        return bitmap != null ? bitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap != null ? bitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        if (placeholder != null) {
            placeholder.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        if (placeholder != null) {
            placeholder.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners outside the circle are left clear.
        return PixelFormat.TRANSLUCENT;
    }
}
