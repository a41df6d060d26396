/*
 * Result of an exchange or withdraw request as read by Gson: order number, amount, fee and
 * transaction amount, all held as ints.
 */
package tv.evnono.fiesta.data.model.payment;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class RspExchangeOrWithdraw {

    @SerializedName("orderNo")
    public int mOrderNo;

    @SerializedName("amount")
    public int mAmount;

    @SerializedName("feeAmt")
    public int mFeeAmt;

    @SerializedName("tranAmt")
    public int mTranAmt;
}
