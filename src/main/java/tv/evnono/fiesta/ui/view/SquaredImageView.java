/*
 * Image view that is always square. It measures normally, then reuses the measured width as the
 * height. For example, a view measured at 300 by 120 pixels ends up 300 by 300, whatever the
 * height spec asked for.
 */
package tv.evnono.fiesta.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquaredImageView extends ImageView {

	public SquaredImageView(final Context context) {
		super(context);
	}

	public SquaredImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Must run first, since getMeasuredWidth is only valid after the normal measurement.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}
}
