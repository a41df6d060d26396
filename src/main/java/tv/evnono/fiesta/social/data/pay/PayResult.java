/*
 * Public mutable fields; SocialPayCompletedEvent copies retCode and retDesc into its base event.
 */
package tv.evnono.fiesta.social.data.pay;

public class PayResult {
    public String order;
    public String prepayid;
    public int retCode;
    public String retDesc;
}
