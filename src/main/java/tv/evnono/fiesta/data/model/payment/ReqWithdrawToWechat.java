/*
 * Withdraw request whose only addition is channelId, preset to RechargeRequest.CHANNEL_ID_WECHAT.
 */
package tv.evnono.fiesta.data.model.payment;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class ReqWithdrawToWechat extends ReqExchangeOrWithdraw{

    @SerializedName("channelId")
    public int mChannelId = RechargeRequest.CHANNEL_ID_WECHAT;

}
