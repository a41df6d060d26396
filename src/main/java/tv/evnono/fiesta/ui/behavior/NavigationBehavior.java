/*
 * Reuses the app bar scrolling-view behaviour unchanged and adds nothing of its own.
 */
package tv.evnono.fiesta.ui.behavior;

import android.support.design.widget.AppBarLayout;

public class NavigationBehavior extends AppBarLayout.ScrollingViewBehavior {
}
