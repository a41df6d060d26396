/*
 * Request body for a comment: uid, roundNo, pid and the comment text, each a public field the
 * caller fills in before serializing.
 */
package tv.evnono.fiesta.data.model.live.props;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommentRequest implements Serializable {

    @SerializedName("uid")
    public String uid;

    @SerializedName("roundNo")
    public String roundNo;

    @SerializedName("pid")
    public String pid;

    @SerializedName("comment")
    public String comment;

}
