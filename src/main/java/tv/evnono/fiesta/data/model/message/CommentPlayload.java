/*
 * Builds a serializable comment message that bundles the current account's id, nickname and avatar
 * with the comment text, under the JSON keys user and comment.
 */
package tv.evnono.fiesta.data.model.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.model.user.User;

public class CommentPlayload implements Serializable {

    @SerializedName("user")
    UserPlayload user;

    @SerializedName("comment")
    String comment;

    /**
     * Reads the user from AccountManager at call time, so it assumes a non-null user; getNickName
     * supplies a fallback label when the nickname is null.
     */
    public static CommentPlayload getPlayload(String comment) {
        UserPlayload userPlayload = new UserPlayload();
        User user = AccountManager.getInstance().getUser();
        userPlayload.uid = user.getUserId();
        userPlayload.nickname = user.getNickName();
        userPlayload.avatar = user.getAvatar();
        CommentPlayload commentPlayload = new CommentPlayload();
        commentPlayload.user = userPlayload;
        commentPlayload.comment = comment;
        return commentPlayload;
    }

}
