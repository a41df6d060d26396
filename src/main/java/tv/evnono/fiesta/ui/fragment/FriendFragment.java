/*
 * Minimal fragment that inflates the fragment_friend layout, uses the friend string as its title,
 * and hides the toolbar by overriding the base defaults.
 */
package tv.evnono.fiesta.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.evnono.fiesta.config.R;

public class FriendFragment extends BaseFragment {

    public static FriendFragment newInstance() {
        return new FriendFragment();
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend, container, false);

    }

    @Override public int getTitleRes() {
        return R.string.friend;
    }

    /**
     * Overrides the base default of true, so this screen shows no toolbar.
     */
    @Override public boolean isToolbarVisible() {
        return false;
    }
}
