/*
 * Order record read by Gson that echoes the user, good, quantity, channel and amount details of a
 * payment; only the order status has a getter.
 */
package tv.evnono.fiesta.data.model.payment;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class RspOrder {

    @SerializedName("uid")
    public String mUId;

    @SerializedName("orderNo")
    public String mOrderNo;

    /**
     * Typed String here although requests send channelId as an int; Gson reads a JSON number into
     * a String field as its text.
     */
    @SerializedName("channelId")
    public String mChannelId;

    @SerializedName("orderStatus")
    public int mOrderStatus;

    @SerializedName("channelSn")
    public String mChannelSn;

    @SerializedName("description")
    public String mDescription;

    /**
     * Declared int here, unlike the String channelOrderNo in RechargeResponse.
     */
    @SerializedName("channelOrderNo")
    public int mChannelOrderNo;

    @SerializedName("productId")
    public String mProductId;

    @SerializedName("goodId")
    public String mGoodId;

    @SerializedName("quantity")
    public int mQuantity;

    @SerializedName("tranAmt")
    public int mTranAmt;

    @SerializedName("amount")
    public int mAmount;

    public int getOrderStatus() {
        return mOrderStatus;
    }
}
