package tv.evnono.fiesta.init;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Window;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * dp/sp to pixel conversion, and a modal loading indicator kept per activity.
 */
public class DensityUtils {

    /**
     * Loading dialogs by the activity that shows them; weak keys, so a finished activity is not
     * kept. Touched only on the UI thread.
     */
    private static final Map<Activity, Dialog> loadingDialogs = new WeakHashMap<>();

    public static int dpToPx(Context context, float dp) {
        // Rounded to whole pixels: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5, rounded
        // to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int spToPx(Context context, float sp) {
        // sp also follows the user's font scale, so the result can be larger than dpToPx gives for
        // the same number.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Shows a non-cancelable spinner over the activity; a second call while one is showing does
     * nothing. May be called from any thread.
     */
    public static void showLoading(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no dialog; while an entry is in the map, a second call
                // returns without showing another.
                if (activity.isFinishing() || loadingDialogs.containsKey(activity)) {
                    return;
                }
                Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(new ProgressBar(activity));
                dialog.setCancelable(false);
                dialog.show();
                // Put in the map only after show, so hideLoading for this activity dismisses
                // exactly this dialog.
                loadingDialogs.put(activity, dialog);
            }
        });
    }

    /**
     * Hides the spinner shown for this activity, if any. May be called from any thread.
     */
    public static void hideLoading(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = loadingDialogs.remove(activity);
                // A dialog that is no longer showing is only dropped from the map, not dismissed.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }
}
