package tv.evnono.fiesta.network.http;

import io.reactivex.Observable;

import retrofit2.http.POST;
import retrofit2.http.Path;

import tv.evnono.fiesta.data.model.lb.StreamServerResponse;

/**
 * 获取直播流服务器
 */
public interface LbAPI {

    // POST /lb/master/{uid}/push/{roomid}
    // uid: 主播用户ID
    // roomid: 房间ID
    @POST("lb/master/{uid}/push/{roomid}")
    Observable<StreamServerResponse> getBroadcasterPushInfo(@Path("uid") String uid, @Path("roomid") String roomId);

    // POST /lb/master/{uid}/pull/{roomid}
    // uid: 主播用户ID
    // roomid: 房间ID
    @POST("lb/master/{uid}/pull/{roomid}")
    Observable<StreamServerResponse> getBroadcasterPullInfo(@Path("uid") String uid, @Path("roomid") String roomId);

    // POST /lb/guest/{uid}/push/{roomid}
    // uid: 嘉宾用户ID
    // roomid: 房间ID
    @POST("lb/guest/{uid}/push/{roomid}")
    Observable<StreamServerResponse> getViewerPushInfo(@Path("uid") String uid, @Path("roomid") String roomId);

    // POST /lb/audience/{uid}/pull/{roomid}
    // uid: 观众用户ID
    // roomid: 房间ID
    @POST("lb/audience/{uid}/pull/{roomid}")
    Observable<StreamServerResponse> getViewerPullInfo(@Path("uid") String uid, @Path("roomid") String roomId);

}
