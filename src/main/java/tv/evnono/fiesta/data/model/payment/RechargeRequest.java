/*
 * Serializable recharge order request for Gson, with channel constants for Alipay and WeChat and a
 * trade type that defaults to "APP". Callers fill uid, good id, quantity and channel through the
 * setters before the request is sent.
 */
package tv.evnono.fiesta.data.model.payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class RechargeRequest implements Serializable {

    public static final String TRADE_TYPE_APP = "APP";

    /**
     * These channel ids are also the preset channelId values in ReqWithdrawToAlipay and
     * ReqWithdrawToWechat.
     */
    public static final int CHANNEL_ID_ALIPAY = 1;
    public static final int CHANNEL_ID_WECHAT = 2;

    @SerializedName("uid")
    public String mUId;

    @SerializedName("goodId")
    public String mGoodId;

    @SerializedName("quantity")
    public int mQuantity;

    /**
     * The field initializer means every new request carries "APP" unless the field is reassigned.
     */
    @SerializedName("tradeType")
    public String mTradeType = TRADE_TYPE_APP;

    @SerializedName("channelId")
    public int mChannelId;

    public int getChannelId() {
        return mChannelId;
    }

    public String getUId() {
        return mUId;
    }

    public String getGoodId() {
        return mGoodId;
    }

    public int getQuantity() {
        return mQuantity;
    }

    /**
     * Accepts any int; nothing here checks that the value is one of the CHANNEL_ID constants.
     */
    public void setChannelId(int channelId) {
        mChannelId = channelId;
    }

    public void setUId(String userId) {
        mUId = userId;
    }

    public void setGoodId(String goodId) {
        mGoodId = goodId;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }


}
