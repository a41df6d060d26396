/*
 * Serializable withdrawal record read from JSON: creation time, withdrawn amount, a numeric order
 * status and that status's text description, with no methods.
 */
package tv.evnono.fiesta.data.model.payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class RecordWithdraw implements Serializable {

    /** 订单创建的时间 */
    @SerializedName("createTime")
    public int mCreateTime;

    /** 提现金额 */
    @SerializedName("tranAmt")
    public int mTranAmt;

    /** 订单状态 */
    @SerializedName("orderStatus")
    public int mOrderStatus;

    /** 订单状态描述 */
    @SerializedName("orderStatusDesc")
    public String mOrderStatusDesc;
}
