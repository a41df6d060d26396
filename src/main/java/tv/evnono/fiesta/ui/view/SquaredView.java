/*
 * Plain view kept square by reusing its measured width as its height. It also has a helper to show
 * or hide it.
 */
package tv.evnono.fiesta.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SquaredView extends View {

	public SquaredView(final Context context) {
		super(context);
	}

	public SquaredView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Calling super first makes the measured width valid; for example, a width of 48 pixels
		// yields a 48 by 48 view.
		final int width = getMeasuredWidth();
		setMeasuredDimension(width, width);
	}

	public void toggleVisibility() {
		// INVISIBLE keeps the view's layout space. A view that is GONE counts as not visible, so
		// the first toggle makes it VISIBLE.
		setVisibility(getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	}
}
