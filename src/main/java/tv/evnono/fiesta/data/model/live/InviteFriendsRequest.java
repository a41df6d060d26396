/*
 * Request body listing invited friends' uids under the JSON key uid.
 */
package tv.evnono.fiesta.data.model.live;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tv.evnono.fiesta.data.model.user.Friend;

public class InviteFriendsRequest implements Serializable{

    @SerializedName("uid") List<String> mUIds;

    public InviteFriendsRequest(List<String> uids) {
        mUIds = uids;
    }

    /**
     * Copies each friend's uid in list order into a list presized to friends.size(); an empty
     * friends list gives an empty uid list.
     */
    public static InviteFriendsRequest generateRequest(List<Friend> friends) {
        List<String> uids = new ArrayList<>(friends.size());
        for(Friend friend : friends) {
            uids.add(friend.getUid());
        }

        return new InviteFriendsRequest(uids);
    }
}
