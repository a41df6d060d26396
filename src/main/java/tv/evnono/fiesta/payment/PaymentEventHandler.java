/*
 * Routes payment events: a recharge request is sent to the server, and for WeChat the returned
 * order number is stored under the prepay id before the WeChat payment starts. When a payment
 * result arrives, the order number is looked up by that prepay id, the order is queried, and an
 * OrderStatusEvent with the order's status goes onto the event bus, or one with status 2 if the
 * payment failed. AccountManager's extras are the shared state linking recharge to result, so the
 * recharge must be handled first; otherwise handlePayCompleted finds no order number and reports
 * status 2.
 */
package tv.evnono.fiesta.payment;

import android.support.annotation.NonNull;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import tv.evnono.fiesta.XQApp;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.model.payment.RechargeRequest;
import tv.evnono.fiesta.data.model.payment.RechargeResponse;
import tv.evnono.fiesta.data.model.payment.RspOrder;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.network.http.PaymentAPI;
import tv.evnono.fiesta.social.SocialManager;
import tv.evnono.fiesta.social.data.SnsType;
import tv.evnono.fiesta.social.data.event.SocialPayCompletedEvent;
import tv.evnono.fiesta.social.data.pay.PayRequest;

public class PaymentEventHandler {

  /**
   * Sends the recharge on an io thread and handles the response on the main thread; only the
   * WeChat channel leads to further steps.
   */
  private static void handleRechargeRequest(@NonNull RechargeRequestEvent event) {
    ApiClient.getPaymentApi().recharge(event.request)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<RechargeResponse>() {
          @Override
          public void accept(RechargeResponse response) throws Exception {
            // channel 2 is paid through WeChat
            if (event.request.getChannelId() == RechargeRequest.CHANNEL_ID_WECHAT) {
              // Keys the order number by prepay id, so the later payment result, which carries
              // only the prepay id, can find its order.
              AccountManager.getInstance()
                  .putExtra(response.getWechatInfo().getPrePayId(), response.getOrderNo());
              PayRequest request = new PayRequest(
                  response.getWechatInfo().getPartnerid(),
                  response.getWechatInfo().getPrePayId(),
                  response.getWechatInfo().getNonceStr(),
                  response.getWechatInfo().getSign(),
                  response.getWechatInfo().getTimeStamp());
              // Starts the WeChat payment with partner id, prepay id, nonce, sign and timestamp,
              // all taken from the server response.
              SocialManager.getInstance().pay(XQApp.getApplication(), SnsType.WECHAT, request);
            }
          }
        });
  }

  private static void handlePayCompleted(@NonNull final SocialPayCompletedEvent event) {
    final String orderNo = AccountManager.getInstance().getExtra(event.getPayResult().prepayid);
    // A nonzero return code, or no stored order number for this prepay id, posts status 2 with the
    // result's description and skips the order query.
    if (event.getPayResult().retCode != 0 || orderNo == null) {
      EventBus.getInstance().post(new OrderStatusEvent(2, event.getPayResult().retDesc));
    } else {
      // Drops the mapping before querying, so a second result with the same prepay id finds no
      // order number and takes the status-2 branch.
      AccountManager.getInstance().removeExtra(event.getPayResult().prepayid);
      ApiClient.getPaymentApi().queryOrder(orderNo)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Consumer<RspOrder>() {
            @Override
            public void accept(RspOrder order) throws Exception {
              EventBus.getInstance()
                  .post(new OrderStatusEvent(order.getOrderStatus(), event.getPayResult().retDesc));
            }
          }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) throws Exception {
              // A failed query is only printed when logging is on, and no status event is posted
              // for it.
              if (AppConfig.logEnabled) {
                error.printStackTrace();
              }
            }
          });
    }
  }

  /**
   * Queries the order stored under the event's prepay id when the recharge was made.
   */
  private static void handlePayResult(@NonNull final PayCompletedEvent event) {
    PaymentAPI api = ApiClient.getPaymentApi();
    // On success this path queries with the stored order number but, unlike handlePayCompleted,
    // leaves the mapping in place.
    if (event.payResult.retCode == 0) {
      api.queryOrder(AccountManager.getInstance().getExtra(event.prepayId))
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Consumer<RspOrder>() {
            @Override
            public void accept(RspOrder order) throws Exception {
              EventBus.getInstance()
                  .post(new OrderStatusEvent(order.getOrderStatus(), event.payResult.retDesc));
            }
          });
    } else {
      EventBus.getInstance().post(new OrderStatusEvent(2, event.payResult.retDesc));
    }
  }

  /**
   * Dispatches by runtime type; other objects are ignored, and false is returned in every case.
   */
  public static boolean handleEvent(@NonNull Object event) {
    if (event instanceof RechargeRequestEvent) {
      handleRechargeRequest((RechargeRequestEvent) event);
    } else if (event instanceof PayCompletedEvent) {
      handlePayResult((PayCompletedEvent) event);
    } else if (event instanceof SocialPayCompletedEvent) {
      handlePayCompleted((SocialPayCompletedEvent) event);
    }
    return false;
  }
}
