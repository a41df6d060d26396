/*
 * Gson-mapped amount transaction record: id, type, amount, paid amount, product id and an
 * additional value. Nothing in this class checks that type holds one of the three codes below.
 */
package tv.evnono.fiesta.data.model.app;

import com.google.gson.annotations.SerializedName;

public class AmtTrans {
    /**
     * Type codes for recharge, exchange and withdraw.
     */
    public static final int AMT_TRANS_TYPE_RECHARGE = 1;
    public static final int AMT_TRANS_TYPE_EXCHAGE = 2;
    public static final int AMT_TRANS_TYPE_WITHDRAW = 3;

    @SerializedName("id") public String id;
    @SerializedName("type") public int type;
    @SerializedName("amount") public int amount;
    @SerializedName("payAmt") public int payAmt;
    @SerializedName("productId") public String productId;
    @SerializedName("additional") public int additional;



}
