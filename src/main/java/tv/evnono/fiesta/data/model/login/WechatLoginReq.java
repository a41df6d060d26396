/*
 * Extends the social login request with a unionId, set after the superclass constructor fills
 * openId and accessToken.
 */
package tv.evnono.fiesta.data.model.login;

public class WechatLoginReq extends SnsLoginReq {

    public String unionId;

    public WechatLoginReq(String userId, String token, String unionId) {
        super(userId, token);
        this.unionId = unionId;
    }

}
