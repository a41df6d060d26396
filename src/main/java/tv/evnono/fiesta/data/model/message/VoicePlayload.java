/*
 * Builds a serializable voice message that bundles the current account's id, nickname and avatar
 * with a voice URL, under the JSON keys user and voice.
 */
package tv.evnono.fiesta.data.model.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.model.user.User;

public class VoicePlayload implements Serializable {

    @SerializedName("user")
    UserPlayload user;

    @SerializedName("voice")
    String voice;

    /**
     * Same steps as the comment payload builder: it takes the user from AccountManager at call
     * time and assumes that user is non-null.
     */
    public static VoicePlayload getPlayload(String url) {
        UserPlayload userPlayload = new UserPlayload();
        User user = AccountManager.getInstance().getUser();
        userPlayload.uid = user.getUserId();
        userPlayload.nickname = user.getNickName();
        userPlayload.avatar = user.getAvatar();
        VoicePlayload voicePlayload = new VoicePlayload();
        voicePlayload.user = userPlayload;
        voicePlayload.voice = url;
        return voicePlayload;
    }

}
