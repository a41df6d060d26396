/*
 * Lists recharge packages, each showing its coin amount, any bonus and its price in yuan. A tap
 * builds a RechargeRequest for the current user with the package id, quantity 1 and the channel
 * held in payMethod, then posts it on the app's EventBus for the recharge handler. payMethod is
 * shared by all rows and read at tap time, so setPayMethod changes the next tap without rebinding
 * any row.
 */
package tv.evnono.fiesta.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.model.app.AmtTrans;
import tv.evnono.fiesta.data.model.payment.RechargeRequest;
import tv.evnono.fiesta.payment.RechargeRequestEvent;
import tv.evnono.fiesta.rx.EventBus;

/**
 * Recharge amounts of the recharge dialog. Tapping a row posts a RechargeRequestEvent for that
 * amount, paid through the pay method the dialog last chose (1 alipay, 2 wechat).
 */
public class AmtTransAdapter extends RecyclerView.Adapter<AmtTransAdapter.AmtTransViewHolder> {

    private final List<AmtTrans> amtTransList;
    /**
     * Stays wechat until setPayMethod is called; it is read in onClick, not at bind time.
     */
    private int payMethod = RechargeRequest.CHANNEL_ID_WECHAT;

    public AmtTransAdapter(List<AmtTrans> amtTransList) {
        this.amtTransList = amtTransList;
    }

    /**
     * The channel of the next recharge request: 1 alipay, 2 wechat.
     */
    public void setPayMethod(int payMethod) {
        this.payMethod = payMethod;
    }

    @Override
    public AmtTransViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_recharge, parent, false);
        return new AmtTransViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AmtTransViewHolder holder, int position) {
        AmtTrans amtTrans = amtTransList.get(position);
        holder.amtTrans = amtTrans;
        // amount is in tenths of a coin, payAmt in fen.
        String amount = String.format(Locale.getDefault(), "%d%s", amtTrans.amount / 10,
                holder.itemView.getContext().getString(R.string.money_unit));
        // Integer division drops the last digit: amount 65 shows as 6 plus the unit. The bonus
        // shows only when additional is positive, so 20 appears as 2 in the recharge_additional
        // text.
        if (amtTrans.additional > 0) {
            amount += holder.itemView.getContext().getString(R.string.recharge_additional,
                    amtTrans.additional / 10);
        }
        holder.amountView.setText(amount);
        // A payAmt of 600 fen becomes ¥6.00; the default locale may use a comma as the decimal
        // separator.
        holder.priceView.setText(String.format(Locale.getDefault(), "¥%.2f", amtTrans.payAmt / 100.0));
    }

    @Override
    public int getItemCount() {
        return amtTransList.size();
    }

    public class AmtTransViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView amountView;
        TextView priceView;
        /**
         * Set on every bind, so a recycled holder charges for the package it currently shows.
         */
        AmtTrans amtTrans;

        public AmtTransViewHolder(View itemView) {
            super(itemView);
            amountView = (TextView) itemView.findViewById(R.id.amount_recharge);
            priceView = (TextView) itemView.findViewById(R.id.price_recharge);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Built fresh on each tap, with the user id read from AccountManager at that moment.
            RechargeRequest request = new RechargeRequest();
            request.setUId(AccountManager.getInstance().getUserId());
            request.setGoodId(amtTrans.id);
            request.setQuantity(1);
            request.setChannelId(payMethod);
            EventBus.getInstance().post(new RechargeRequestEvent(request));
        }
    }
}
