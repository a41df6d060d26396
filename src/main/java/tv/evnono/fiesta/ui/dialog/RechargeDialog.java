/*
 * Full-screen recharge dialog that shows the primary account balance, lists recharge amounts from
 * PropsCache and lets the user pick the Alipay or WeChat channel, which is handed to the list
 * adapter. While it exists it listens on the app EventBus for order status events, toasts their
 * outcome and, unless the order failed, closes itself and posts an EventMarker. The subscription
 * is opened in onCreate and released in onStop.
 */
package tv.evnono.fiesta.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Locale;

import tv.evnono.fiesta.api.models.EventMarker;
import tv.evnono.fiesta.payment.OrderStatusEvent;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.PropsCache;
import tv.evnono.fiesta.data.model.app.AmtTrans;
import tv.evnono.fiesta.data.model.payment.RechargeRequest;
import tv.evnono.fiesta.ui.adapter.AmtTransAdapter;

public class RechargeDialog extends Dialog {

    @BindView(R.id.text_balance_account)
    TextView mTvBalance;
    @BindView(R.id.btn_alipay_recharge)
    Button mBtnAlipay;
    @BindView(R.id.btn_wechat_recharge)
    Button mBtnWechat;
    @BindView(R.id.list_recharges_account)
    RecyclerView mListRecharges;
    @BindView(R.id.close_recharges_account)
    Button mBtnClose;
    private AmtTransAdapter adapter;
    /**
     * EventBus subscription opened in onCreate and disposed in onStop.
     */
    private Disposable subscription;

    public RechargeDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_recharge);
        // With no window there is nothing to size or bind, so the dialog closes before any view is
        // touched.
        if (getWindow() == null) {
            dismiss();
            return;
        }
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        ButterKnife.bind(this);

        // Every bus event arrives here, not just order events; filtering happens below on the main
        // thread.
        subscription = EventBus.getInstance().getObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) throws Exception {
                // Moves to the main thread before touching toasts or the dialog, whatever thread
                // the bus delivered on.
                Observable.just(event)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object event) throws Exception {
                                if (event instanceof OrderStatusEvent) {
                                    OrderStatusEvent orderEvent = (OrderStatusEvent) event;
                                    String message;
                                    // 0: succeeded, 1: pending, 2: failed
                                    switch (orderEvent.getOrderStatus()) {
                                        case 0:
                                            message = getContext().getString(R.string.account_recharge_ok);
                                            break;
                                        case 1:
                                            message = getContext().getString(R.string.account_recharge_pedding);
                                            break;
                                        case 2:
                                            message = getContext().getString(R.string.account_recharge_failed);
                                            break;
                                        // Any other status is ignored: no toast, and the dialog
                                        // stays open.
                                        default:
                                            return;
                                    }
                                    // A non-null message from the event replaces the default text
                                    // for its status, so a pending order carrying its own message
                                    // shows that message instead.
                                    if (orderEvent.getMessage() != null) {
                                        message = orderEvent.getMessage();
                                    }
                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                    // Success (0) and pending (1) close the dialog and post an
                                    // EventMarker; a failure (2) only shows the toast and leaves
                                    // the dialog open.
                                    if (orderEvent.getOrderStatus() != 2) {
                                        RechargeDialog.this.dismiss();
                                        EventBus.getInstance().post(new EventMarker());
                                    }
                                }
                            }
                        });
            }
        });
        // The balance is divided by 10 with integer division, so a stored 1234 is shown as 123
        // between the label and unit strings.
        mTvBalance.setText(String.format(Locale.getDefault(), "%s%d%s",
                getContext().getString(R.string.account_balance),
                AccountManager.getInstance().getPrimaryAccount().getBalance() / 10,
                getContext().getString(R.string.money_unit)));
        mListRecharges.setLayoutManager(new LinearLayoutManager(getContext()));
        // Must be assigned before the onClick call below, which calls setPayMethod on it.
        adapter = new AmtTransAdapter(PropsCache.getInstance().getAmtTransByType(AmtTrans.AMT_TRANS_TYPE_RECHARGE));
        mListRecharges.setAdapter(adapter);
        // Preselects WeChat by passing the WeChat button to the click handler, whose id matches
        // that branch.
        onClick(mBtnWechat);
    }

    /**
     * Disposing here stops toasts and bus posts once the dialog stops; the null check covers
     * onCreate returning early on a missing window.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    @Override
    public void show() {

        super.show();
    }

    /**
     * Choosing a channel selects its button and deselects the other, so exactly one is
     * highlighted, and tells the adapter which channel to use; the close button only dismisses.
     */
    @OnClick({R.id.btn_alipay_recharge, R.id.btn_wechat_recharge, R.id.close_recharges_account})
    public void onClick(View v) {
        if (v.getId() == R.id.btn_alipay_recharge) {
            setButtonSelected(mBtnAlipay, true);
            setButtonSelected(mBtnWechat, false);
            adapter.setPayMethod(RechargeRequest.CHANNEL_ID_ALIPAY);
        } else if (v.getId() == R.id.btn_wechat_recharge) {
            setButtonSelected(mBtnAlipay, false);
            setButtonSelected(mBtnWechat, true);
            adapter.setPayMethod(RechargeRequest.CHANNEL_ID_WECHAT);
        } else if (v.getId() == R.id.close_recharges_account) {
            dismiss();
        }
    }

    /**
     * Selected buttons get the primary color and others black, using the theme-aware getColor from
     * API 23 on.
     */
    private void setButtonSelected(Button button, boolean selected) {
        button.setSelected(selected);
        button.setTextColor(selected ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? getContext().getResources().getColor(R.color.colorPrimary, getContext().getTheme())
                : getContext().getResources().getColor(R.color.colorPrimary)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? getContext().getResources().getColor(android.R.color.black, getContext().getTheme())
                : getContext().getResources().getColor(android.R.color.black));
        // Runs after the color above, so the Alipay button ends gray whether or not it is
        // selected.
        if (button.getId() == R.id.btn_alipay_recharge) {
            button.setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
        }
    }
}
