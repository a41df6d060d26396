/*
 * Gson-mapped gift order record parsed from JSON: who sent which pid to whom, in which round, how
 * many, its amount and fee, its status and its timestamps. parse builds one, and every field is
 * read-only afterward.
 */
package tv.evnono.fiesta.data.model.live.props;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Present {

    @SerializedName("orderNo")
    String mOrderNo;

    @SerializedName("roundNo")
    String mRoundNo;

    @SerializedName("uid")
    String mUId;

    @SerializedName("pid")
    String mPId;

    @SerializedName("destUid")
    String mDestUid;

    @SerializedName("quantity")
    int mQuantity;

    @SerializedName("amount")
    int mAmount;

    @SerializedName("feeAmt")
    int mFeeAmt;

    @SerializedName("description")
    String mDescription;

    /**
     * Status and both timestamps are read as long values; their codes and units are not
     * interpreted here.
     */
    @SerializedName("orderStatus")
    long mOrderStatus;

    @SerializedName("createTime")
    long mCreateTime;

    @SerializedName("updateTime")
    long mUpdateTime;

    @SerializedName("voucherNo")
    String mVoucherNo;

    public String getOrderNo() {
        return mOrderNo;
    }

    public String getVoucherNo() {
        return mVoucherNo;
    }

    public String getRoundNo() {
        return mRoundNo;
    }

    public String getUId() {
        return mUId;
    }

    public String getPId() {
        return mPId;
    }

    public String getDestUid() {
        return mDestUid;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public int getAmount() {
        return mAmount;
    }

    public int getFeeAmt() {
        return mFeeAmt;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getOrderStatus() {
        return mOrderStatus;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    /**
     * Catches any Gson failure, prints it and returns null, so a malformed response and a null or
     * empty one both end as null for the caller.
     */
    public static Present parse(String response) {
        Present present = null;
        try {
            present = new Gson().fromJson(response, Present.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return present;
    }
}
