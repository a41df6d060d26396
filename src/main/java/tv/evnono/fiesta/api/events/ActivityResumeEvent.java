/*
 * Event holding an activity and an optional intent. AccountEventHandler starts going online when
 * it receives this type.
 */
package tv.evnono.fiesta.api.events;

import android.app.Activity;
import android.content.Intent;

public class ActivityResumeEvent {

    final Activity activity;

    final Intent intent;

    /**
     * Leaves intent null, so callers of getIntent must handle null.
     */
    public ActivityResumeEvent(Activity activity) {
        this.activity = activity;
        this.intent = null;
    }

    public ActivityResumeEvent(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public Activity getActivity() {
        return activity;
    }

    public Intent getIntent() {
        return intent;
    }
}
