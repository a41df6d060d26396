/*
 * Carries an order status code and message; PaymentEventHandler posts 2 when a payment fails, else
 * the queried order's status.
 */
package tv.evnono.fiesta.payment;

public class OrderStatusEvent {

  public int orderStatus;
  public String message;

  public OrderStatusEvent(int orderStatus, String message) {
    this.orderStatus = orderStatus;
    this.message = message;
  }

  public int getOrderStatus() {
    return orderStatus;
  }

  public String getMessage() {
    return message;
  }
}
