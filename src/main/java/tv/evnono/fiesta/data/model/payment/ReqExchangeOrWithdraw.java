/*
 * Base JSON body for exchange or withdraw requests, holding user id, good id and quantity; unlike
 * the recharge request, it is not Serializable.
 */
package tv.evnono.fiesta.data.model.payment;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class ReqExchangeOrWithdraw {

    @SerializedName("uid")
    public String mUId;

    @SerializedName("goodId")
    public String mGoodId;

    @SerializedName("quantity")
    public int mQuantity;

}
