/*
 * Request body of uid, roundNo and pid, each a public field that the caller assigns directly.
 */
package tv.evnono.fiesta.data.model.live.props;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VoiceRequest implements Serializable {

    @SerializedName("uid")
    public String uid;

    @SerializedName("roundNo")
    public String roundNo;

    @SerializedName("pid")
    public String pid;

}
