/*
 * Shows a user's profile card (avatar, nickname, gender icon) and picks which action buttons
 * appear from the DialogType given at construction. Each action button posts an event carrying the
 * user on the app EventBus, report shows a toast, and every click closes the dialog.
 */
package tv.evnono.fiesta.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import tv.evnono.fiesta.api.models.FriendAddEvent;
import tv.evnono.fiesta.api.models.FriendDeleteEvent;
import tv.evnono.fiesta.api.models.GuestInviteEvent;
import tv.evnono.fiesta.api.models.KickEvent;
import tv.evnono.fiesta.api.models.SilentEvent;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.model.user.User;
import de.hdodenhof.circleimageview.CircleImageView;
import tv.evnono.fiesta.init.ImageLoader;

public class UserInfoDialog extends Dialog {

    @BindView(R.id.report_user_info)
    Button mBtnReport;
    @BindView(R.id.close_user_info)
    ImageButton mBtnClose;
    @BindView(R.id.layout_user_info)
    LinearLayout mLayout;
    @BindView(R.id.nickname_user_info)
    TextView mTvNickname;
    @BindView(R.id.level_user_info)
    TextView mTvLevel;
    @BindView(R.id.location_user_info)
    TextView mTvLocation;
    @BindView(R.id.gender_user_info)
    ImageView mIvGender;
    @BindView(R.id.friends_user_info)
    TextView mFriends;
    @BindView(R.id.invite_guest_user_info)
    Button mBtnInviteGuest;
    @BindView(R.id.invite_call_user_info)
    Button mBtnInviteCall;
    @BindView(R.id.buttons_invites_user_info)
    LinearLayout mLayoutInvites;
    @BindView(R.id.buttons_actions_user_info)
    LinearLayout mLayoutActions;
    @BindView(R.id.add_friend_user_info)
    Button mBtnAddFriend;
    @BindView(R.id.kickoff_user_info)
    Button mBtnKickoff;
    @BindView(R.id.silent_guest_user_info)
    Button mBtnSilentGuest;
    @BindView(R.id.block_user_info)
    Button mBtnBlock;
    @BindView(R.id.avatar_user_info)
    CircleImageView mAvatar;

    /**
     * Fixed at construction and read in onCreate; a null type would make the switch below throw a
     * NullPointerException.
     */
    private final DialogType dialogType;
    private final User user;

    public UserInfoDialog(Context context, User user, DialogType dialogType) {
        super(context);
        this.user = user;
        this.dialogType = dialogType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_user_info);
        ButterKnife.bind(this);
        // Set after binding: full width and content height, and the transparent drawable removes
        // the default window background behind the layout.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A null avatar leaves the view's default image in place.
        if (user.getAvatar() != null) {
            ImageLoader.display(getContext(), user.getAvatar(), mAvatar);
        }
        mTvNickname.setText(user.getNickName());
        // 1: male, 2: female, 3: not disclosed
        switch (user.getGender()) {
            case User.GENDER_MALE:
                mIvGender.setImageResource(R.drawable.gender_male);
                break;
            case User.GENDER_FEMALE:
                mIvGender.setImageResource(R.drawable.gender_female);
                break;
            case User.GENDER_SECRET:
                mIvGender.setImageResource(R.drawable.gender_secret);
                break;
        }
        // The level text is LV.1 for every user.
        mTvLevel.setText(String.format("LV.%d", 1));
        // SELF hides the report button and both button rows; VIEWER hides the invite row, kick and
        // block but keeps report, add friend and silence; BROADCASTER shows everything.
        switch (dialogType) {
            case DIALOG_TYPE_SELF:
                mBtnReport.setVisibility(View.GONE);
                mLayoutInvites.setVisibility(View.GONE);
                mLayoutActions.setVisibility(View.GONE);
                break;
            case DIALOG_TYPE_VIEWER:
                mLayoutInvites.setVisibility(View.GONE);
                mBtnKickoff.setVisibility(View.GONE);
                mBtnBlock.setVisibility(View.GONE);
                break;
            case DIALOG_TYPE_BROADCASTER:

                break;
        }
    }

    /**
     * One handler for all eight buttons, branching on the clicked view's id.
     */
    @OnClick({R.id.report_user_info, R.id.close_user_info,
            R.id.invite_guest_user_info, R.id.invite_call_user_info,
            R.id.add_friend_user_info, R.id.kickoff_user_info,
            R.id.silent_guest_user_info, R.id.block_user_info})
    public void onClick(View v) {
        if (v.getId() == R.id.report_user_info) {
            // Reporting only shows a toast; no event is posted.
            Toast.makeText(v.getContext(), "已举报", Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.close_user_info) {
            // only dismisses
        } else if (v.getId() == R.id.invite_guest_user_info) {
            // Guest invite, add friend, kick, silence and block each post their own event type
            // carrying this user.
            EventBus.getInstance().post(new GuestInviteEvent(user));
        } else if (v.getId() == R.id.invite_call_user_info) {
            // only dismisses
        } else if (v.getId() == R.id.add_friend_user_info) {
            EventBus.getInstance().post(new FriendAddEvent(user));
        } else if (v.getId() == R.id.kickoff_user_info) {
            EventBus.getInstance().post(new KickEvent(user));
        } else if (v.getId() == R.id.silent_guest_user_info) {
            EventBus.getInstance().post(new SilentEvent(user));
        } else if (v.getId() == R.id.block_user_info) {
            // Block posts a FriendDeleteEvent, not a separate block event.
            EventBus.getInstance().post(new FriendDeleteEvent(user));
        }
        // Reached from every branch, so each click closes the dialog.
        dismiss();
    }

    /**
     * Chosen by the caller; it decides which controls onCreate hides.
     */
    public enum DialogType {
        DIALOG_TYPE_SELF,
        DIALOG_TYPE_BROADCASTER,
        DIALOG_TYPE_VIEWER
    }
}
