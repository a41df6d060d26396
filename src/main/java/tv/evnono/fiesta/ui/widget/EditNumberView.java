/*
 * Builds a horizontal minus / number / plus counter entirely in code. initViews creates the three
 * children and adds them in that order. onClick reads the current value through getNumber, steps
 * it by one and writes it back as text, so the EditText's text is the only state. The minus button
 * stops at 1, while the plus button has no upper limit in this code.
 */
package tv.evnono.fiesta.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.init.DensityUtils;

public class EditNumberView extends LinearLayout implements View.OnClickListener {

    private Button plusButton, minusButton;
    private EditText numberInput;

    public EditNumberView(Context context) {
        super(context);
        initViews();
    }

    public EditNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EditNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public EditNumberView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    void initViews() {
        this.setOrientation(LinearLayout.HORIZONTAL);

        // Both buttons share the stroke background, zero padding, bold text of size 10 (scaled
        // pixels, the default unit of setTextSize) and a 20dp minimum height, matching their
        // 20dp-wide columns below.
        plusButton = new Button(getContext());
        plusButton.setBackgroundResource(R.drawable.stroke);
        plusButton.setPadding(0, 0, 0, 0);
        plusButton.setText("+");
        plusButton.setTypeface(Typeface.DEFAULT_BOLD);
        plusButton.setTextSize(10);
        plusButton.setMinimumHeight(DensityUtils.dpToPx(getContext(), 20));
        plusButton.setGravity(Gravity.CENTER);
        plusButton.setOnClickListener(this);

        minusButton = new Button(getContext());
        minusButton.setBackgroundResource(R.drawable.stroke);
        minusButton.setPadding(0, 0, 0, 0);
        minusButton.setText("-");
        minusButton.setTypeface(Typeface.DEFAULT_BOLD);
        minusButton.setTextSize(10);
        minusButton.setMinimumHeight(DensityUtils.dpToPx(getContext(), 20));
        minusButton.setGravity(Gravity.CENTER);
        minusButton.setOnClickListener(this);

        numberInput = new EditText(getContext());
        numberInput.setBackgroundResource(R.drawable.stroke);
        // TYPE_NULL gives the field no input type, so the soft keyboard does not open for it and
        // the value normally changes through the buttons or setNumber.
        numberInput.setInputType(InputType.TYPE_NULL);
        numberInput.setMinimumHeight(DensityUtils.dpToPx(getContext(), 25));
        numberInput.setPadding(0, 0, 0, 0);
        numberInput.setTextSize(10);
        // Starts at 1, the same floor that onClick enforces for the minus button and getNumber
        // falls back to.
        numberInput.setText("1");
        numberInput.setGravity(Gravity.CENTER);

        LayoutParams minusParams = new LayoutParams(DensityUtils.dpToPx(getContext(), 20),
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.addView(minusButton, minusParams);

        LayoutParams numberParams = new LayoutParams(DensityUtils.dpToPx(getContext(), 25),
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The -1dp left margin pulls each child one dp over the previous one, so their stroke
        // borders lie on top of each other instead of side by side.
        numberParams.leftMargin = DensityUtils.dpToPx(getContext(), -1);
        this.addView(numberInput, numberParams);

        LayoutParams plusParams = new LayoutParams(DensityUtils.dpToPx(getContext(), 20),
                ViewGroup.LayoutParams.MATCH_PARENT);
        plusParams.leftMargin = DensityUtils.dpToPx(getContext(), -1);
        this.addView(plusButton, plusParams);
    }

    @Override
    public void onClick(View v) {
        int newNumber = getNumber();
        // A click from any view other than the two buttons leaves the text unchanged.
        if (v.equals(plusButton)) {
            newNumber++;
            numberInput.setText(String.valueOf(newNumber));
        } else if (v.equals(minusButton)) {
            newNumber--;
            // Clamp at 1: pressing minus at 1 gives 0, which is reset to 1, so this button never
            // takes the value below 1.
            if (newNumber < 1) {
                newNumber = 1;
            }
            numberInput.setText(String.valueOf(newNumber));
        }
    }

    public void setNumber(int number) {
        // Writes any int, including 0 or negatives; no clamping happens here.
        numberInput.setText(String.valueOf(number));
    }

    public int getNumber() {
        int result = 1;
        try {
            // Integer.valueOf throws NumberFormatException for empty text, non-digits or values
            // past int range, e.g. "abc" or "99999999999", and the catch then leaves the result at
            // 1.
            result = Integer.valueOf(numberInput.getText().toString());
        } catch (Exception e) {
            // not a number: keep the default of 1
        }

        return result;
    }
}
