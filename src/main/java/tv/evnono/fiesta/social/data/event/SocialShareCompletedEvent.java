/*
 * Reports a finished share with only a code, description or exception; it carries no payload.
 */
package tv.evnono.fiesta.social.data.event;

public class SocialShareCompletedEvent extends BaseSocialEvent {

    public SocialShareCompletedEvent(int code) {
        super(code);
    }

    public SocialShareCompletedEvent(int code, String desc) {
        super(code, desc);
    }

    public SocialShareCompletedEvent(Exception e) {
        super(e);
    }

}
