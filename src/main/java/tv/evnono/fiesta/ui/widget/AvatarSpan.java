package tv.evnono.fiesta.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Puts an avatar drawable in a line of text in place of the characters it spans, centred on the
 * line's height.
 */
public class AvatarSpan extends ImageSpan {

    public AvatarSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        canvas.save();
        // Centres on top..bottom and ignores the baseline y. With top 0, bottom 60 and a drawable
        // 40 high, the offset is 10. The drawable's bounds must be set before this.
        float transY = top + (bottom - top - drawable.getBounds().height()) / 2f;
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
