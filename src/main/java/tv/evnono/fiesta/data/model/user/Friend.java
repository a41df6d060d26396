/*
 * Friend entry read from JSON with a database id, relation id, real name, social source, avatar,
 * nickname, remark and gender, exposed only through getters. generateFriendHeader returns a Friend
 * whose fields all keep their defaults except nickname, which holds the given group name.
 */
package tv.evnono.fiesta.data.model.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Friend implements Serializable {

    @SerializedName("id")
    String id;              //数据库id

    @SerializedName("uid")
    String uid;             //关系id

    @SerializedName("name")
    String name;            //真实姓名

    @SerializedName("snsType")
    int snsType;            //好友sns来源

    @SerializedName("avatar")
    String avatar;          //头像

    @SerializedName("nickname")
    String nickname;        //昵称

    @SerializedName("remark")
    String remark;          //备注名

    @SerializedName("gender")
    int gender;             //性别

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public int getSnsType() {
        return snsType;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public String getRemark() {
        return remark;
    }

    public int getGender() {
        return gender;
    }

    /**
     * A header built here has null id and uid and zero snsType and gender, so code can tell it
     * apart from a loaded friend only by those defaults, for example a null uid.
     */
    public static Friend generateFriendHeader(String groupName) {
        Friend friend = new Friend();
        friend.nickname = groupName;
        return friend;
    }
}
