/*
 * Reports a finished payment, taking its code and description from a PayResult or receiving them
 * directly.
 */
package tv.evnono.fiesta.social.data.event;

import tv.evnono.fiesta.social.data.pay.PayResult;

public class SocialPayCompletedEvent extends BaseSocialEvent {

    private PayResult mPayResult;

    public SocialPayCompletedEvent(PayResult result) {
        // result must be non-null, because its fields are read in the super call.
        super(result.retCode, result.retDesc);
        mPayResult = result;
    }

    public SocialPayCompletedEvent(int code, String desc) {
        super(code, desc);
    }

    public PayResult getPayResult() {
        return mPayResult;
    }

}
