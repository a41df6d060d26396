/*
 * Request body naming a sender uid, a destination uid and a round number, all set once by the
 * constructor as public JSON fields.
 */
package tv.evnono.fiesta.data.model.live.props;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TicketRequest implements Serializable {

    @SerializedName("uid")
    public String uid;

    @SerializedName("destUid")
    public String destUid;

    @SerializedName("roundNo")
    public String roundNo;

    public TicketRequest(String uid, String destUid, String roundNo) {
        super();
        this.uid = uid;
        this.destUid = destUid;
        this.roundNo = roundNo;
    }
}
