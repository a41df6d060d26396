/*
 * Request body for sending a gift with a pid from uid to destUid in a given round.
 */
package tv.evnono.fiesta.data.model.live.props;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GiftRequest implements Serializable {

    @SerializedName("uid")
    public String uid;

    @SerializedName("destUid")
    public String destUid;

    @SerializedName("roundNo")
    public String roundNo;

    @SerializedName("pid")
    public String pid;

    /**
     * The four-argument constructor leaves this at 1; the five-argument one overwrites it with
     * whatever the caller passes, without range checks.
     */
    @SerializedName("quantity")
    public int quantity = 1;

    public GiftRequest(String uid, String destUid, String roundNo, String pid) {
        super();
        this.uid = uid;
        this.destUid = destUid;
        this.roundNo = roundNo;
        this.pid = pid;
    }

    public GiftRequest(String uid, String destUid, String roundNo, String pid, int quantity) {
        super();
        this.uid = uid;
        this.destUid = destUid;
        this.roundNo = roundNo;
        this.pid = pid;
        this.quantity = quantity;
    }
}
