/*
 * Draws a custom check box on a square of the view's smaller side, anchored at the top left.
 * setChecked and setCheckBoxColor store the state and invalidate, so onDraw repaints from it.
 */
package tv.evnono.fiesta.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Material-style check box: a rounded square outlined when unchecked, filled in the check box
 * colour with a white tick when checked.
 */
public class MDCheckBox extends View {

	private boolean checked;
	private int checkBoxColor = 0xff3f51b5;
	/**
	 * The paint, rect and path are reused, so drawing allocates nothing.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF box = new RectF();
	private final Path tick = new Path();

	public MDCheckBox(final Context context) {
		super(context);
	}

	public MDCheckBox(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public void setCheckBoxColor(int color) {
		this.checkBoxColor = color;
		invalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		// All sizes scale with the square: size 48 gives stroke 4, radius 6 and a box from 4 to
		// 44. Below size 24 the stroke stays at 2.
		float stroke = Math.max(2f, size / 12f);
		float radius = size / 8f;
		box.set(stroke, stroke, size - stroke, size - stroke);
		paint.setStrokeWidth(stroke);
		if (checked) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(checkBoxColor);
			canvas.drawRoundRect(box, radius, radius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			tick.reset();
			// The tick's points are fractions of size, and it is drawn in white with the same
			// stroke width.
			tick.moveTo(size * 0.25f, size * 0.52f);
			tick.lineTo(size * 0.43f, size * 0.70f);
			tick.lineTo(size * 0.76f, size * 0.32f);
			canvas.drawPath(tick, paint);
		} else {
			paint.setStyle(Paint.Style.FILL);
			// Unchecked, the box is a translucent black fill under a white outline.
			paint.setColor(0x66000000);
			canvas.drawRoundRect(box, radius, radius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			canvas.drawRoundRect(box, radius, radius, paint);
		}
	}
}
