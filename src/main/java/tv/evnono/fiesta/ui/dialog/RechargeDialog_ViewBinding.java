/*
 * Connects a RechargeDialog to its layout: the constructor fills the dialog's balance text, list
 * and three button fields from source, and sends clicks on the Alipay, WeChat and close buttons to
 * the dialog's onClick(View). It keeps its own references to the three clickable views so that
 * unbind can detach their listeners after the dialog's fields are nulled.
 */
package tv.evnono.fiesta.ui.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.evnono.fiesta.config.R;

public class RechargeDialog_ViewBinding<T extends RechargeDialog> implements Unbinder {
    protected T target;

    /**
     * Held apart from the target's fields because unbind nulls those before clearing the
     * listeners.
     */
    private View viewBtnAlipay;
    private View viewBtnWechat;
    private View viewBtnClose;

    @UiThread
    public RechargeDialog_ViewBinding(final T target, View source) {
        this.target = target;

        // Views that only need a field are looked up and cast in one step; views that get
        // listeners need the plain view as well.
        target.mTvBalance = Utils.findRequiredViewAsType(source, R.id.text_balance_account, "field 'mTvBalance'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.btn_alipay_recharge, "field 'mBtnAlipay' and method 'onClick'");
        target.mBtnAlipay = Utils.castView(view, R.id.btn_alipay_recharge, "field 'mBtnAlipay'", Button.class);
        viewBtnAlipay = view;
        // Passes the clicked view on, so onClick can branch on its id; all three buttons share
        // this listener shape.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_wechat_recharge, "field 'mBtnWechat' and method 'onClick'");
        target.mBtnWechat = Utils.castView(view, R.id.btn_wechat_recharge, "field 'mBtnWechat'", Button.class);
        viewBtnWechat = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.mListRecharges = Utils.findRequiredViewAsType(source, R.id.list_recharges_account, "field 'mListRecharges'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.close_recharges_account, "field 'mBtnClose' and method 'onClick'");
        target.mBtnClose = Utils.castView(view, R.id.close_recharges_account, "field 'mBtnClose'", Button.class);
        viewBtnClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // Unbinding twice throws, since the first call clears target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.mTvBalance = null;
        target.mBtnAlipay = null;
        target.mBtnWechat = null;
        target.mListRecharges = null;
        target.mBtnClose = null;

        // Listeners are removed so the views no longer call into the dialog after unbinding.
        viewBtnAlipay.setOnClickListener(null);
        viewBtnAlipay = null;
        viewBtnWechat.setOnClickListener(null);
        viewBtnWechat = null;
        viewBtnClose.setOnClickListener(null);
        viewBtnClose = null;

        this.target = null;
    }
}
