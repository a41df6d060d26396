/*
 * Serializable response to a recharge request, read by Gson from keys such as orderNo, channelSn,
 * amount and tranAmt, with a getter for each field. For WeChat payments, the nested WechatPayInfo
 * under the key wxInvokeInfo carries the partner id, prepay id, nonce string, timestamp and
 * signature used to invoke the payment.
 */
package tv.evnono.fiesta.data.model.payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class RechargeResponse implements Serializable {

    @SerializedName("orderNo")
    public String mOrderNo;

    @SerializedName("channelSn")
    public String mChannelSn;

    @SerializedName("channelOrderNo")
    public String mChannelOrderNo;

    @SerializedName("productId")
    public String mProductId;

    @SerializedName("amount")
    public int mAmount;

    @SerializedName("tranAmt")
    public int mTranAmt;

    /**
     * Gson leaves this null when the response has no wxInvokeInfo object, so getWechatInfo can
     * return null.
     */
    @SerializedName("wxInvokeInfo")
    public WechatPayInfo mWechatInfo;

    public String getOrderNo() {
        return mOrderNo;
    }

    public String getChannelSn() {
        return mChannelSn;
    }

    public String getChannelOrderNo() {
        return mChannelOrderNo;
    }

    public int getTranAmt() {
        return mTranAmt;
    }

    public int getAmount() {
        return mAmount;
    }

    public String getProductId() {
        return mProductId;
    }

    public WechatPayInfo getWechatInfo() {
        return mWechatInfo;
    }

    /**
     * Its fields are package-private and have no setters, so outside this package they are filled
     * only by deserialization and read only through the getters.
     */
    public static class WechatPayInfo implements Serializable {

        @SerializedName("partnerid")
        String mPartnerid;

        @SerializedName("prepayid")
        String mPrePayId;

        @SerializedName("noncestr")
        String mNonceStr;

        @SerializedName("timestamp")
        long mTimeStamp;

        @SerializedName("sign")
        String mSign;

        public String getPartnerid() {
            return mPartnerid;
        }

        public String getPrePayId() {
            return mPrePayId;
        }

        public String getNonceStr() {
            return mNonceStr;
        }

        public long getTimeStamp() {
            return mTimeStamp;
        }

        public String getSign() {
            return mSign;
        }

    }
}
