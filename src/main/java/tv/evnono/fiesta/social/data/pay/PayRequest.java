/*
 * Carries the parameters of a payment request as private fields with getters and setters. Unlike
 * the login responses, it has no @SerializedName annotations.
 */
package tv.evnono.fiesta.social.data.pay;

public class PayRequest {
    private String mPartnerId;
    private String mOrderNo;
    private String mNonceStr;
    private String mSign;
    private long mTimestamp;

    /**
     * Four of the five arguments are Strings, so swapping partner id, order number, nonce or sign
     * compiles silently.
     */
    public PayRequest(String mPartnerId, String mOrderNo, String mNonceStr, String mSign, long mTimestamp) {
        this.mPartnerId = mPartnerId;
        this.mOrderNo = mOrderNo;
        this.mNonceStr = mNonceStr;
        this.mSign = mSign;
        this.mTimestamp = mTimestamp;
    }

    public String getOrderNo() {
        return mOrderNo;
    }

    public void setOrderNo(String mOrderNo) {
        this.mOrderNo = mOrderNo;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public String getSign() {
        return mSign;
    }

    /**
     * The setters change fields independently; nothing recomputes mSign when another field
     * changes.
     */
    public void setSign(String mSign) {
        this.mSign = mSign;
    }

    public String getNonceStr() {
        return mNonceStr;
    }

    public void setNonceStr(String mNonceStr) {
        this.mNonceStr = mNonceStr;
    }

    public String getPartnerId() {
        return mPartnerId;
    }

    public void setPartnerId(String mPartnerId) {
        this.mPartnerId = mPartnerId;
    }
}
