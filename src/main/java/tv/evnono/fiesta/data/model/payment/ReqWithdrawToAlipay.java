/*
 * Withdraw request to an Alipay account that adds the account and a username, with channelId
 * preset to RechargeRequest.CHANNEL_ID_ALIPAY.
 */
package tv.evnono.fiesta.data.model.payment;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class ReqWithdrawToAlipay extends ReqExchangeOrWithdraw{

    @SerializedName("channelId")
    public int mChannelId = RechargeRequest.CHANNEL_ID_ALIPAY;

    @SerializedName("channelAccount")
    public String mChannelAccount;

    @SerializedName("username")
    public String mUsername;

}
