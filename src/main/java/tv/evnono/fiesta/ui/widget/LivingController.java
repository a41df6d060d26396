package tv.evnono.fiesta.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tv.evnono.fiesta.config.R;

/**
 * The live room's control bar for what is shown beside the stream: the blackboard pictures, the
 * association with another source, or the guests' sources. Expanded, it shows the buttons of its
 * mode (previous, switch, next, close) and passes taps to its listener; collapsed (showMode), it
 * shows only the mode's icon, and tapping that opens the mode again. While a swap is running
 * (showHint until finishSwapping) a hint covers the bar and its buttons do nothing.
 */
public class LivingController extends FrameLayout {

    public enum Mode {
        BlackBroad,
        Association,
        MultiSources
    }

    public interface Listener {
        void onModeChanged(ImageView view, Mode mode, Mode newMode);

        void onPrevious(ImageView view, Mode mode);

        void onSwitch(ImageView view, Mode mode);

        void onNext(ImageView view, Mode mode);

        void onClose(ImageView view, Mode mode);
    }

    private Listener listener;
    private Mode mode = Mode.BlackBroad;
    /** The mode whose icon the collapsed bar shows. */
    private Mode shownMode = Mode.BlackBroad;
    private boolean swapping;

    private LinearLayout buttonBar;
    private ImageView modeView;
    private ImageView previousView;
    private ImageView switchView;
    private ImageView nextView;
    private ImageView closeView;
    private ImageView hintView;

    public LivingController(Context context) {
        super(context);
        init(context);
    }

    public LivingController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LivingController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        int margin = (int) (4 * getResources().getDisplayMetrics().density);

        buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.CENTER_VERTICAL);
        addView(buttonBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        modeView = addButton(context, size, margin, modeIcon(mode));
        previousView = addButton(context, size, margin, R.drawable.living_control_previous);
        switchView = addButton(context, size, margin, R.drawable.living_control_switch);
        nextView = addButton(context, size, margin, R.drawable.living_control_next);
        closeView = addButton(context, size, margin, R.drawable.living_control_close);

        hintView = new ImageView(context);
        hintView.setVisibility(View.GONE);
        hintView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(hintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick((ImageView) v);
            }
        };
        modeView.setOnClickListener(clickListener);
        previousView.setOnClickListener(clickListener);
        switchView.setOnClickListener(clickListener);
        nextView.setOnClickListener(clickListener);
        closeView.setOnClickListener(clickListener);

        showButtons(false);
    }

    private ImageView addButton(Context context, int size, int margin, int drawable) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawable);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(margin, margin, margin, margin);
        buttonBar.addView(view, lp);
        return view;
    }

    private static int modeIcon(Mode mode) {
        switch (mode) {
            case Association:
                return R.drawable.living_control_association;
            case MultiSources:
                return R.drawable.living_control_multisources;
            case BlackBroad:
            default:
                return R.drawable.living_control_blackbroad;
        }
    }

    private void onButtonClick(ImageView view) {
        if (swapping || listener == null) {
            return;
        }
        if (view == modeView) {
            listener.onModeChanged(view, mode, shownMode);
            update();
        } else if (view == previousView) {
            listener.onPrevious(view, mode);
        } else if (view == switchView) {
            listener.onSwitch(view, mode);
        } else if (view == nextView) {
            listener.onNext(view, mode);
        } else if (view == closeView) {
            listener.onClose(view, mode);
        }
    }

    /**
     * Shows the mode's buttons (expanded) or only the mode's icon (collapsed).
     */
    private void showButtons(boolean expanded) {
        modeView.setVisibility(expanded ? View.GONE : View.VISIBLE);
        previousView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        switchView.setVisibility(expanded && mode != Mode.BlackBroad ? View.VISIBLE : View.GONE);
        nextView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        closeView.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets the mode; update() then shows it.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        this.shownMode = mode;
    }

    /**
     * Shows the bar expanded with the current mode's buttons.
     */
    public void update() {
        setVisibility(View.VISIBLE);
        showButtons(true);
    }

    /**
     * Collapses the bar to the mode's icon, from which the mode can be opened again.
     */
    public void showMode(Mode mode) {
        shownMode = mode;
        modeView.setImageResource(modeIcon(mode));
        setVisibility(View.VISIBLE);
        showButtons(false);
    }

    /**
     * Covers the bar with the hint while a swap runs; the buttons wait for finishSwapping.
     */
    public void showHint(int drawable) {
        swapping = true;
        hintView.setImageResource(drawable);
        hintView.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.INVISIBLE);
    }

    public void finishSwapping() {
        swapping = false;
        hintView.setVisibility(View.GONE);
        buttonBar.setVisibility(View.VISIBLE);
    }
}
