/*
 * Draws the view's text itself, centered, with a vertical LinearGradient shader set on the
 * TextView's own Paint. Each constructor takes that paint and installs the default shader.
 * onMeasure rebuilds the shader with the current colors whenever the measured height changes, and
 * setTextShaderColors swaps the colors and invalidates so onDraw repaints with the new shader.
 */
package tv.evnono.fiesta.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 渐变自定义颜色的TextView
 */
public class ColorTextView extends TextView {
    /**
     * Both stops hold the same value, so the default shader paints one flat color.
     */
    private static final int[] gradientColors = {Color.parseColor("#ff0099cc"), Color.parseColor("#ff0099cc")};

    private Paint paint;
    private LinearGradient gradient;
    private int[] colors = gradientColors;
    /**
     * Last measured height, used as the gradient's end point; it starts at 0, and onMeasure
     * replaces the shader built in init once it sees a different height.
     */
    private int height = 0;
    private Rect textBounds = new Rect();

    public ColorTextView(Context context) {
        super(context);
        init();
    }

    public ColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // getPaint returns the paint the TextView draws with, so a shader set on it is the one
        // onDraw uses below.
        paint = getPaint();
        applyGradient();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The gradient spans the measured height, so it is built again when that changes.
        if (height != getMeasuredHeight()) {
            height = getMeasuredHeight();
            setTextShaderColors(colors);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Centering by text bounds: x = width/2 - textWidth/2 and baseline y = height/2 +
        // textHeight/2, with integer division truncating; e.g. a 200x60 view and 80x20 text bounds
        // give x 60, y 40.
        canvas.drawText(text, getMeasuredWidth() / 2 - textBounds.width() / 2, getMeasuredHeight() / 2
                + textBounds.height() / 2, paint);
    }

    /**
     * 设置颜色并且重绘
     */
    public void setTextShaderColors(int[] colors) {
        this.colors = colors;
        // The gradient runs vertically over the measured height and repeats past it.
        gradient = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.REPEAT);
        paint.setShader(gradient);
        invalidate();
    }

    /**
     * 应用渐变色
     */
    public void applyGradient() {
        gradient = new LinearGradient(0, 0, 0, height, gradientColors, null, Shader.TileMode.REPEAT);
        paint.setShader(gradient);
        invalidate();
    }

}
