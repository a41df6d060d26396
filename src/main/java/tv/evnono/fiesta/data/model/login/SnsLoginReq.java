/*
 * Serializable request body carrying a social-platform user id and an access token; the
 * constructor maps userId to openId and token to accessToken.
 */
package tv.evnono.fiesta.data.model.login;

import java.io.Serializable;

public class SnsLoginReq implements Serializable {

    /** sns用户id */
    public String openId;
    /** token */
    public String accessToken;

    public SnsLoginReq(String userId, String token) {
        this.openId = userId;
        this.accessToken = token;
    }

}
