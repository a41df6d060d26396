/*
 * Declares a Retrofit call that fetches, as an RxJava Observable, the pictures stored for one room
 * round.
 */
package tv.evnono.fiesta.network.http;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;

import tv.evnono.fiesta.data.model.live.helper.Picture;

/**
 * The room id, round number and round sequence are all Strings placed in the path in that order.
 */
public interface KmAPI {

    // 下载图片
    // GET /km/pic/{roomid}/{roundNo}/{roundSeq}
    // roomid: 房间 ID
    @GET("km/pic/{roomid}/{roundNo}/{roundSeq}")
    Observable<List<Picture>> downloadPictures(@Path("roomid") String roomId,
                                     @Path("roundNo") String roundNo,
                                     @Path("roundSeq") String roundSeq);

}
