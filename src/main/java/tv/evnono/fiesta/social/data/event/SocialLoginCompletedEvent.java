/*
 * Reports a finished login: a token on success, otherwise a code, description or exception.
 */
package tv.evnono.fiesta.social.data.event;

import tv.evnono.fiesta.social.data.login.SnsLoginToken;

public class SocialLoginCompletedEvent extends BaseSocialEvent {

    SnsLoginToken mToken;

    public SocialLoginCompletedEvent(SnsLoginToken token) {
        // Code 0 marks success. Only this constructor sets mToken, so the other paths give null
        // from getToken.
        super(0);
        mToken = token;
    }

    public SocialLoginCompletedEvent(Exception e) {
        super(e);
    }

    public SocialLoginCompletedEvent(int code) {
        super(code);
    }

    public SocialLoginCompletedEvent(int code, String desc) {
        super(code, desc);
    }

    public SnsLoginToken getToken() {
        return mToken;
    }


}
