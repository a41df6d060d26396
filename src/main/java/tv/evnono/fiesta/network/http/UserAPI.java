package tv.evnono.fiesta.network.http;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import tv.evnono.fiesta.data.model.CodeToken;
import tv.evnono.fiesta.data.model.IdArray;
import tv.evnono.fiesta.data.model.Phone;
import tv.evnono.fiesta.data.model.Uid;
import tv.evnono.fiesta.data.model.login.CodeLogin;
import tv.evnono.fiesta.data.model.login.PwdWithCode;
import tv.evnono.fiesta.data.model.user.Friend;
import tv.evnono.fiesta.data.model.user.FriendTag;
import tv.evnono.fiesta.data.model.user.Messages;
import tv.evnono.fiesta.data.model.user.Tags;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.data.model.user.req.FriendRequest;
import tv.evnono.fiesta.data.model.user.req.Remark;
import tv.evnono.fiesta.data.model.user.req.Tag;

/**
 * 用户登录、基础信息和好友等信息
 */
public interface UserAPI {

    // 基础信息
    // GET /user/{uid}
    @GET("user/{uid}")
    Observable<User> getUser(@Path("uid") String uid);

    // 头像设置
    // POST /user/{uid}/avatar/
    // - high / mid / low
    @POST("user/{uid}/avatar/")
    @Multipart
    Completable uploadAvatar(@Path("uid") String uid,
                             @Part("high") RequestBody high,
                             @Part("mid") RequestBody mid,
                             @Part("low") RequestBody low);

    // 改名
    // PUT /user/{uid}/name
    // - name
    @PUT("user/{uid}/name")
    @FormUrlEncoded
    Completable changeName(@Path("uid") String uid, @Field("name") String name);

    // 修改简介
    // PUT /user/{uid}
    // - nickname
    // - gender
    // - region
    @PUT("user/{uid}")
    @FormUrlEncoded
    Completable modifyInfo(@Path("uid") String uid,
                           @Field("nickname") String nickname,
                           @Field("gender") int gender,
                           @Field("region") String region);

    // 手机号：更换手机号-获取验证码
    // POST /user/{uid}/phone/change
    // - Phone
    // Return:
    // - CodeToken
    @POST("user/{uid}/phone/change")
    Observable<CodeToken> changePhone(@Path("uid") String uid, @Body Phone phone);

    // 手机号：更换手机号-提交验证码+新手机号
    // POST /user/{uid}/phone/change/{token}
    // - CodeLogin
    @POST("user/{uid}/phone/change/{token}")
    Completable changePhone(@Path("uid") String uid, @Path("token") String token, @Body CodeLogin code);

    // 密码：修改密码-获取验证码
    // POST /user/{uid}/password/change
    // Return:
    // - CodeToken
    @POST("user/{uid}/password/change")
    Observable<CodeToken> changePassword(@Path("uid") String uid);

    // 密码：修改密码-提交验证码+新密码
    // PUT /user/{uid}/password/change/{token}
    // - PwdWithCode
    // Return:
    // - Uid
    @PUT("user/{uid}/password/change/{token}")
    Observable<Uid> changePassword(@Path("uid") String uid, @Path("token") String token, @Body PwdWithCode pwdWithCode);

    // 标签：获取标签
    // GET /user/{uid}/tag
    @GET("user/{uid}/tag")
    Observable<Tags> getTags(@Path("uid") String uid);

    // 标签：新增标签
    // POST /user/{uid}/tag
    @POST("user/{uid}/tag")
    Observable<Uid> addTag(@Path("uid") String uid, @Body Tag tag);

    // 标签：修改标签
    // PUT /user/{uid}/tag/{tid}
    @PUT("user/{uid}/tag/{tid}")
    Completable addTag(@Path("uid") String uid, @Path("tid") String tid, @Body Tag tag);

    // 标签：删除标签
    // DELETE /user/{uid}/tag/{tid}
    @HTTP(method = "DELETE", path = "user/{uid}/tag/{tid}", hasBody = true)
    Completable deleteTag(@Path("uid") String uid, @Path("tid") String tid, @Body IdArray tags);

    // 好友：获取好友列表
    // GET /user/{uid}/friend
    @GET("user/{uid}/friend")
    Observable<List<Friend>> getFriends(@Path("uid") String uid);

    // 好友：搜索用户
    // GET /user/search ? q=...
    @GET("user/search")
    Observable<List<Friend>> searchFriends(@Query("q") String query);

    // 好友：添加好友
    // POST /user/{uid}/friend
    @POST("user/{uid}/friend")
    Completable addFriend(@Path("uid") String uid, @Body FriendRequest request);

    // 好友：备注好友
    // PUT /user/{uid}/friend/{fid}
    // - remark
    @PUT("user/{uid}/friend/{fid}")
    Completable remarkFriend(@Path("uid") String uid, @Path("fid") String fid, @Body Remark remark);

    // 好友：标记好友
    // POST /user/{uid}/friend/{fid}/tag
    @POST("user/{uid}/friend/{fid}/tag")
    Completable tagFriend(@Path("uid") String uid, @Path("fid") String fid, @Body List<FriendTag> tags);

    // 消息：获取好友消息
    // GET /user/{uid}/friend/message ? timestamp=...
    // - timestamp 之后才收到的消息
    @GET("user/{uid}/friend/message")
    Observable<Messages> getMessages(@Path("uid") String uid, @Query("timestamp") String timestamp);

    // 好友：申请好友/同意好友
    // PUT /user/{uid}/friend/{fid}
    @PUT("user/{uid}/friend/{fid}")
    Completable applyFriend(@Path("uid") String uid, @Path("fid") String fid);

    // 删除朋友
    // DELETE /user/{uid}/friend/{fid}
    @DELETE("user/{uid}/friend/{fid}")
    Completable deleteFriend(@Path("uid") String uid, @Path("fid") String fid);

}
