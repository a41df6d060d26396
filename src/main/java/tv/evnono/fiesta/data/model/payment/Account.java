/*
 * Serializable wallet account read from the JSON keys acid, accType, accStatus and balance. The
 * type constants mark consumer, income and frozen accounts, and the balance is stored in units of
 * one tenth of a coin.
 */
package tv.evnono.fiesta.data.model.payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class Account implements Serializable {

    //消费账户
    public static final int ACCOUNT_TYPE_CONSUMER = 1;

    //收益账户
    public static final int ACCOUNT_TYPE_INCOME = 2;

    //冻结账户
    public static final int ACCOUNT_TYPE_FROZEN = 3;

    /**
     * 账户id
     */
    @SerializedName("acid")
    public String mId;

    /**
     * 账户类型
     */
    @SerializedName("accType")
    public int mType;

    /**
     * 账户状态
     */
    @SerializedName("accStatus")
    public int mStatus;

    /**
     * 余额， 1个币 = 10
     */
    @SerializedName("balance")
    public long mBalance;

    /**
     * Only the type is set here; id, status and balance keep their defaults (null, 0, 0) until
     * deserialization or setBalance fills them.
     */
    public Account(int accountType) {
        mType = accountType;
    }

    public String getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public int getStatus() {
        return mStatus;
    }

    public long getBalance() {
        return mBalance;
    }

    public void setBalance(long balance) {
        mBalance = balance;
    }

    /**
     * Integer division by the 10-units-per-coin rule: a balance of 125 displays as 12, dropping
     * the remainder, and negative balances truncate toward zero.
     */
    public long getDispalyBalance() {
        return mBalance/10;
    }

}
