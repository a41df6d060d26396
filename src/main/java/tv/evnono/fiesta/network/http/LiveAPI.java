package tv.evnono.fiesta.network.http;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

import tv.evnono.fiesta.data.model.live.EnterRoomRequest;
import tv.evnono.fiesta.data.model.live.GuestStreamInfo;
import tv.evnono.fiesta.data.model.live.HeartbeatRequest;
import tv.evnono.fiesta.data.model.live.InviteFriendsRequest;
import tv.evnono.fiesta.data.model.live.OnlineRequest;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.live.RoomList;
import tv.evnono.fiesta.data.model.live.RoomUserList;
import tv.evnono.fiesta.data.model.live.UserStatus;
import tv.evnono.fiesta.data.model.live.VoiceSwitch;
import tv.evnono.fiesta.data.model.live.helper.PointRequest;
import tv.evnono.fiesta.data.model.live.shop.RecommendRequest;

/**
 * 房间的生命周期、状态，以及配套的可见用户管理
 */
public interface LiveAPI {

    // 准备开播
    // POST /live/room/{roomid}/open
    @Multipart
    @POST("live/room/{roomid}/open")
    Observable<Room> createRoom(@Path("roomid") String roomId,
                            @Part MultipartBody.Part file,
                              @PartMap Map<String, RequestBody> params);

        // 开始直播
    // POST /live/room/{roomid}/live
    @POST("live/room/{roomid}/live")
    Observable<Room> startLive(@Path("roomid") String roomId);

    // 结束直播
    // POST /live/room/{roomid}/close ? reason=...
    @POST("live/room/{roomid}/close")
    Completable closeRoom(@Path("roomid") String roomId, @Query("reason") String reason);

    // 获取房间列表
    // GET /live/room/query/{uid}
    @GET("live/room/query/{uid}")
    Observable<RoomList> getRoomList(@Path("uid") String uid);

    // 查询嘉宾房间列表
    // GET /live/room/search ? page=...&size=...
    @GET("live/room/search")
    Observable<List<Room>> getGuestRoomList(@Query("page") int page, @Query("size") int size);

    // 用户准入
    // POST /live/room/{roomid}/access/{uid}
    @POST("live/room/{roomid}/access/{uid}")
    Observable<Room> enterRoom(@Path("roomid") String roomId,
                           @Path("uid") String uid,
                           @Body EnterRoomRequest request);

    // 用户退出
    // POST /live/room/{roomid}/leave/{uid}
    @POST("live/room/{roomid}/leave/{uid}")
    Completable leaveRoom(@Path("roomid") String roomId, @Path("uid") String uid);

    // 邀请朋友
    // POST /live/room/{roomid}/invite/{uid}
    @POST("live/room/{roomid}/invite/{uid}")
    Completable invite(@Path("roomid") String roomId, @Path("uid") String uid, @Body
            InviteFriendsRequest request);

    // 设置授权
    // POST /live/room/{roomid}/authorization/{uid}
    @POST("live/room/{roomid}/authorization/{uid}")
    Completable authorization(@Path("roomid") String roomId,
                              @Path("uid") String uid);

    // 请求连麦
    // POST /live/room/{roomid}/guest/apply/{uid}
    @POST("live/room/{roomid}/guest/apply/{uid}")
    Completable guestApply(@Path("roomid") String roomId, @Path("uid") String uid);

    // 邀请连麦
    // POST /live/room/{roomid}/guest/invite/{uid}
    @POST("live/room/{roomid}/guest/invite/{uid}")
    Observable<GuestStreamInfo> guestInvite(@Path("roomid") String roomId, @Path("uid") String uid);

    // 同意连麦
    // POST /live/room/{roomid}/guest/accept/{uid}
    @POST("live/room/{roomid}/guest/accept/{uid}")
    Observable<GuestStreamInfo> guestAccept(@Path("roomid") String roomId, @Path("uid") String uid);

    // 结束连麦
    // POST /live/room/{roomid}/guest/timeout/{uid}
    @POST("live/room/{roomid}/guest/timeout/{uid}")
    Completable guestEnd(@Path("roomid") String roomId, @Path("uid") String uid);

    // 踢出观众
    // POST /live/room/{roomid}/kickoff/{uid}
    @POST("live/room/{roomid}/kickoff/{uid}")
    Completable kickoff(@Path("roomid") String roomId, @Path("uid") String uid);

    // 加入禁言
    // POST /live/room/{roomid}/silent/{uid}
    @POST("live/room/{roomid}/silent/{uid}")
    Completable silent(@Path("roomid") String roomId, @Path("uid") String uid);

    // 切换权限
    // POST /live/room/{roomid}/switch/{uid}
    @POST("live/room/{roomid}/switch/{uid}")
    Completable changeGuest(@Path("roomid") String roomId, @Path("uid") String uid);

    // 允许关联
    // POST /live/room/{roomid}/association/allow/{uid}
    @POST("live/room/{roomid}/association/allow/{uid}")
    Completable allowAssociation(@Path("roomid") String roomId, @Path("uid") String uid);

    // 拒绝关联
    // POST /live/room/{roomid}/association/reject/{uid}
    @POST("live/room/{roomid}/association/reject/{uid}")
    Completable rejectAssociation(@Path("roomid") String roomId, @Path("uid") String uid);

    // 切换关联
    // POST /live/room/{roomid}/association/switch/{uid}
    @POST("live/room/{roomid}/association/switch/{uid}")
    Completable switchAssociation(@Path("roomid") String roomId, @Path("uid") String uid);

    // 关闭关联
    // POST /live/room/{roomid}/association/switch/{uid}
    @POST("live/room/{roomid}/association/switch/{uid}")
    Completable closeAssociation(@Path("roomid") String roomId, @Path("uid") String uid);

    // 心跳
    // POST /live/user/heartbeat/{uid}
    @POST("live/user/heartbeat/{uid}")
    Observable<UserStatus> heartbeat(@Path("uid") String uid, @Body HeartbeatRequest request);

    // 上线
    // POST /live/user/online/{uid}
    @POST("live/user/online/{uid}")
    Observable<UserStatus> online(@Path("uid") String uid, @Body OnlineRequest request);

    // 拉流
    // POST /live/room/{roomid}/pullstream/{uid}
    @POST("live/room/{roomid}/pullstream/{uid}")
    Observable<Room> pullStream(@Path("roomid") String roomId, @Path("uid") String uid);

    // 离线
    // POST /live/user/offline/{uid}
    @POST("live/user/offline/{uid}")
    Completable offline(@Path("uid") String uid);

    // 语音开关
    // POST /live/room/{roomid}/voice
    @POST("live/room/{roomid}/voice")
    Completable toggleVoice(@Path("roomid") String roomId, @Body VoiceSwitch request);

    // 查看在线用户
    // GET /live/room/{roomid}/user
    @GET("live/room/{roomid}/user")
    Observable<RoomUserList> getRoomUser(@Path("roomid") String roomId);

    // 搜索
    // GET /live/room/search ? q=...
    @GET("live/room/search")
    Observable<List<Room>> searchRoom(@Query("q") String query);

    // 推荐商品
    // POST /live/room/{roomid}/goods/recommend
    @POST("live/room/{roomid}/goods/recommend")
    Completable recommendProduct(@Path("roomid") String roomId, @Body RecommendRequest request);

    // 商品关闭
    // POST /live/room/{roomid}/goods/recommend/close
    @POST("live/room/{roomid}/goods/recommend/close")
    Completable endRecommendProduct(@Path("roomid") String roomId);

    // 上传照片
    // POST /live/room/{roomid}/pic/{uid}
    @Multipart
    @POST("live/room/{roomid}/pic/{uid}")
    Completable uploadPictures(@Path("roomid") String roomId, @Path("uid") String uid,
                               @Part List<MultipartBody.Part> parts, @PartMap Map<String, RequestBody> params);

    // 设置幻灯片
    // POST /live/room/{roomid}/pic/{uid}/point
    @POST("live/room/{roomid}/pic/{uid}/point")
    Completable setPicture(@Path("roomid") String roomid, @Path("uid") String uid, @Body PointRequest request);

}
