package tv.evnono.fiesta.payment;

import tv.evnono.fiesta.social.data.pay.PayResult;

/**
 * Payment result paired with the prepay id that handlePayResult uses as the order query key.
 */
public class PayCompletedEvent {

  public String prepayId;
  public PayResult payResult;

  public PayCompletedEvent(String prepayId, PayResult payResult) {
    this.prepayId = prepayId;
    this.payResult = payResult;
  }
}
