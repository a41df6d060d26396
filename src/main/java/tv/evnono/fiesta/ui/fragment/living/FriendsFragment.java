/*
 * Screen listing friends so the user can pick them. onCreateView binds the views, then sets up the
 * list with a sectioned layout manager and a FriendListAdapter. The OK button sends the adapter's
 * selected friends to the host activity when it is a LivingActivity. Both buttons then go back.
 */
package tv.evnono.fiesta.ui.fragment.living;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tonicartos.superslim.LayoutManager;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.ui.activity.LivingActivity;
import tv.evnono.fiesta.ui.adapter.FriendListAdapter;
import tv.evnono.fiesta.ui.fragment.BaseFragment;

public class FriendsFragment extends BaseFragment {

	@BindView(R.id.back_friends_live)
	ImageButton mBtnBack;
	@BindView(R.id.btn_friends_live)
	Button mBtnOk;
	@BindView(R.id.list_friends_live)
	RecyclerView mListFriends;
	FriendListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friends_list, container, false);
		// Binding must come before the list is configured, since mListFriends is null until
		// ButterKnife assigns it; the returned Unbinder is released by BaseFragment.onDestroyView.
		unbinder = ButterKnife.bind(this, view);

		mListFriends.setLayoutManager(new LayoutManager(getActivity()));
		adapter = new FriendListAdapter();
		mListFriends.setAdapter(adapter);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@OnClick({R.id.back_friends_live, R.id.btn_friends_live})
	public void onClick(View view) {
		if (view.getId() == R.id.back_friends_live) {
		} else if (view.getId() == R.id.btn_friends_live) {
			// The selection is sent only when the host is a LivingActivity; with any other host
			// the tap only navigates back.
			if (getActivity() instanceof LivingActivity) {
				((LivingActivity)getActivity()).inviteFriends(adapter.getSelectedFriends());
			}
		}

		// Runs for both buttons, so Back and OK each close this screen after their branch.
		getActivity().onBackPressed();
	}

	public void refreshFriends() {
		// adapter exists only after onCreateView, so calls made before the view is created do
		// nothing.
		if (adapter != null) {
			adapter.clearSelection();
		}
	}

}
