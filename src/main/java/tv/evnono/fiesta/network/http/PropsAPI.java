package tv.evnono.fiesta.network.http;

import io.reactivex.Completable;

import retrofit2.http.Body;
import retrofit2.http.POST;

import tv.evnono.fiesta.data.model.live.props.CommentRequest;
import tv.evnono.fiesta.data.model.live.props.GiftRequest;
import tv.evnono.fiesta.data.model.live.props.TicketRequest;
import tv.evnono.fiesta.data.model.live.props.VoiceRequest;

/**
 * 直播间道具
 */
public interface PropsAPI {

    // 发送礼物
    // POST /props/present
    @POST("props/present")
    Completable sendGift(@Body GiftRequest req);

    // POST /props/ticket
    @POST("props/ticket")
    Completable buyTicket(@Body TicketRequest req);

    // 发送语音
    @POST("props/voice")
    Completable sendVoice(@Body VoiceRequest req);

    // 发送评论
    @POST("props/comment")
    Completable sendComment(@Body CommentRequest req);

}
