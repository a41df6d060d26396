package tv.evnono.fiesta.data.model.user;

import java.io.Serializable;

/**
 * createTime is a long, unlike the int times in the payment records.
 */
public class Message implements Serializable {

    //id: 消息id
    public long id;
    //eventType: 消息类型
    public int eventType;
    //description :消息描述
    public String description;
    //refUser : {来源用户信息}
    public RefFriend refUser;
    //createTime:消息时间
    public long createTime;

}
