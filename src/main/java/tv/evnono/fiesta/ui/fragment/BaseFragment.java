/*
 * Abstract base for the app's support fragments. It releases a ButterKnife Unbinder in
 * onDestroyView and offers overridable toolbar hooks with defaults: toolbar shown, app name as
 * title, and no left or right views. It also keeps static header and footer views that every
 * fragment in the process shares, plus helpers that build Toolbar layout params for end-aligned or
 * centred children.
 */
package tv.evnono.fiesta.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;

import tv.evnono.fiesta.config.R;

public abstract class BaseFragment extends Fragment {

    /**
     * Static fields, so a view set through one fragment is seen by all fragments until it is
     * replaced.
     */
    static View headerView, footerView;
    /**
     * Subclasses assign this when they bind views; it stays null for fragments that never bind.
     */
    public Unbinder unbinder;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off options-menu callbacks for every subclass unless a subclass turns them back
        // on.
        setHasOptionsMenu(false);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // The null check covers fragments that never bound views with ButterKnife.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /*
     * 是否显示ActionBar
     */
    public boolean isToolbarVisible() {
        return true;
    }

    /*
     * Fragment title res
     */
    public int getTitleRes() {
        return R.string.app_name;
    }

    /*
     * 顶部左侧View
     */
    public View createLeftView(Context context) {
        // Returning null means no custom view on the left side of the toolbar.
        return null;
    }

    /*
     * 顶部右侧View
     */
    public View createRightView(Context context) {
        return null;
    }

    public static View getHeaderView() {
        return headerView;
    }

    public static void setHeaderView(View header) {
        headerView = header;
    }

    public static View getFooterView() {
        return footerView;
    }

    public static void setFooterView(View footer) {
        footerView = footer;
    }

    protected Toolbar.LayoutParams createEndLayoutParams() {
        Toolbar.LayoutParams layoutParams =
                new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // END follows layout direction, so in right-to-left layouts the child sits on the left,
        // vertically centred.
        layoutParams.gravity = GravityCompat.END | Gravity.CENTER_VERTICAL;
        return layoutParams;
    }

    protected Toolbar.LayoutParams createCenterLayoutParams() {
        Toolbar.LayoutParams layoutParams =
                new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }
}
