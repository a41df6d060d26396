package tv.evnono.fiesta.payment;

import tv.evnono.fiesta.social.data.pay.PayResult;

/**
 * Payment result paired with its prepay id, under which handlePayResult finds the order number.
 */
public class PayCompletedEvent {

  public String prepayId;
  public PayResult payResult;

  public PayCompletedEvent(String prepayId, PayResult payResult) {
    this.prepayId = prepayId;
    this.payResult = payResult;
  }
}
