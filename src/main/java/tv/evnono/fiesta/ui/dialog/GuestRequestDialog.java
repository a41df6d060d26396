/*
 * Shows a bottom-anchored, full-width dialog with one image button that asks to join the current
 * live room as a guest. A tap sends the request for the LiveRoomState room on behalf of the
 * AccountManager user, or shows an error alert on older platform levels, and then closes the
 * dialog.
 */
package tv.evnono.fiesta.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.network.http.ApiClient;

public class GuestRequestDialog extends Dialog {

    @BindView(R.id.btn_guest_apply_dialog)
    ImageView mBtnGuestApply;

    public GuestRequestDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_guest_apply);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The dialog spans the full screen width.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
        // Binding needs the inflated layout, so it follows setContentView; it also wires the
        // button to onClick.
        ButterKnife.bind(this);
        setCancelable(true);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    @OnClick(R.id.btn_guest_apply_dialog)
    public void onClick() {
        // Only API 18 and above send the request; below that an error alert is shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The network call runs on the io scheduler; subscribe is given no consumers, so the
            // reply is not read here.
            ApiClient.getLiveApi().guestApply(LiveRoomState.getInstance().getRoom().getRoomId(),
                    AccountManager.getInstance().getUserId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        } else {
            // The alert is built on the dialog's context and shown on its own, so it stays up
            // after this dialog is dismissed below.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_guest_request)
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        // Runs after both branches, so the dialog closes after any tap.
        this.dismiss();
    }
}
