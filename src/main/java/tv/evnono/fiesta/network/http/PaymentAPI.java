/*
 * Declares Retrofit endpoints for money flows: recharge with lookup of a recharge order by its
 * number, withdrawal with a per-user withdrawal list, exchange, and per-user account lookup. Each
 * call returns an RxJava Observable, so with Retrofit's RxJava adapter the request runs when
 * subscribed. Withdrawal and exchange take the same request type and return the same response
 * type.
 */
package tv.evnono.fiesta.network.http;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import tv.evnono.fiesta.data.model.payment.Account;
import tv.evnono.fiesta.data.model.payment.RechargeRequest;
import tv.evnono.fiesta.data.model.payment.RechargeResponse;
import tv.evnono.fiesta.data.model.payment.ReqExchangeOrWithdraw;
import tv.evnono.fiesta.data.model.payment.RspExchangeOrWithdraw;
import tv.evnono.fiesta.data.model.payment.RspOrder;

/**
 * The withdrawal list is read with POST and no body, while recharge orders and accounts are read
 * with GET.
 */
public interface PaymentAPI {

    // 支付：充值
    // POST /payment/recharge
    @POST("payment/recharge")
    Observable<RechargeResponse> recharge(@Body RechargeRequest req);

    // 支付：订单查询
    // GET /payment/recharge/{orderNo}
    @GET("payment/recharge/{orderNo}")
    Observable<RspOrder> queryOrder(@Path("orderNo") String orderNo);

    // 提现：提现
    // POST /payment/withdraw/
    @POST("payment/withdraw/")
    Observable<RspExchangeOrWithdraw> withdraw(@Body ReqExchangeOrWithdraw withdraw);

    // 提现：提现查询
    // POST /payment/{uid}/withdraw/
    @POST("payment/{uid}/withdraw/")
    Observable<List<RspOrder>> queryWithdraw(@Path("uid") String uid);

    // 兑换：兑换
    // POST /payment/exchange/
    @POST("payment/exchange/")
    Observable<RspExchangeOrWithdraw> exchange(@Body ReqExchangeOrWithdraw exchange);

    // 支付：查询账户
    // GET /account/{uid}
    @GET("account/{uid}")
    Observable<List<Account>> queryAccount(@Path("uid") String uid);

}
