package tv.evnono.fiesta.social.data.login;

import java.io.Serializable;

import tv.evnono.fiesta.social.data.SnsType;

/**
 * Serializable so a token can travel in a Bundle or Intent; implementations must keep their fields
 * serializable too.
 */
public interface SnsLoginToken extends Serializable {

    public SnsType getSnsType();

    public String getAccessToken();

    public String getOpenId();
}
