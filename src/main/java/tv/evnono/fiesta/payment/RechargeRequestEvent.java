/*
 * Wraps a recharge request; PaymentEventHandler sends it and reads its channel id.
 */
package tv.evnono.fiesta.payment;

import tv.evnono.fiesta.data.model.payment.RechargeRequest;

public class RechargeRequestEvent {

  public RechargeRequest request;

  public RechargeRequestEvent(RechargeRequest request) {
    this.request = request;
  }
}
