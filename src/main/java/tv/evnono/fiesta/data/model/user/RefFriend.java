/*
 * Serializable summary of the user a message came from: names, social source, avatar, gender and
 * uid, with no behaviour.
 */
package tv.evnono.fiesta.data.model.user;

import java.io.Serializable;

public class RefFriend implements Serializable {

    public String name;            //真实姓名

    public int snsType;            //好友sns来源

    public String avatar;          //头像

    public String nickname;        //昵称

    public int gender;             //性别

    public String uid;

}
