/*
 * Gson-mapped live room as the server sends it: ids and round numbers, type and status, start
 * time, cover and title, location, ticket price, an associated uid, guest state, the next room,
 * the owner's User and per-room properties. Most fields are public and also have getters. Only
 * type, user, viewer number, round sequence and guest info have setters.
 */
package tv.evnono.fiesta.data.model.live;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.evnono.fiesta.data.model.live.helper.GuestInfo;
import tv.evnono.fiesta.data.model.user.User;

public class Room implements Serializable {

    /**
     * Values expected in mType.
     */
    public static final int ROOM_TYPE_PUBLIC = 1;   // 公共房间
    public static final int ROOM_TYPE_PRIVATE = 2;  // 私人房间

    /**
     * Values expected in mStatus.
     */
    public static final int ROOM_STATUS_TRAILER = 1;  // 预览状态
    public static final int ROOM_STATUS_LIVING = 2;  // 直播状态

    @SerializedName("roomid") public String mRoomId;      //房主roomid
    @SerializedName("roundNo") public String mRroundNo;    //房间round号

    /**
     * Read from the JSON key memberAmount, while the accessors call it the viewer number.
     */
    @SerializedName("memberAmount") public int mViewerNumber;   //当前观看人数
    
    @SerializedName("roundSeq") public String mRroundSeq;  // 第几场直播

    @SerializedName("type") public int mType;             //房间类型 1：公共，2：私人
    @SerializedName("status") public int mStatus;          //房间状态 1：直播预览 2：直播中
    
    @SerializedName("bucket") public String mBucket;            //直播bucket
    @SerializedName("startTime") public long mStartTime;       //开播时间 时间戳
    
    @SerializedName("cover") public String mCover;             //封面图
    @SerializedName("picName") public String mPicName;         //图片名称
    /**
     * hasPic() returns this flag as sent; nothing here ties it to whether mCover or mPicName is
     * set.
     */
    @SerializedName("hasPic") public boolean mHasPic;           //true 有封面图 false 无封面图
    
    @SerializedName("title") public String mTitle;             //标题
    
    @SerializedName("liveKey") public String mLiveKey;          //直播key
    
    @SerializedName("location") public String mLocation;       //房间地址
    /**
     * Exposed only as the raw int, unlike RoomProperties, whose flags become booleans.
     */
    @SerializedName("locationVisible") public int mLocationVisible; //房间属性 1可见 0 不可见
    
    @SerializedName("ticketPrice") public int mTicketPrice;     //门票费用
    
    @SerializedName("assoUid") public String mAssoUid;       //马甲号uid
    @SerializedName("hasAsso") public boolean mHasAsso;       //拥有马甲号 true
    
    @SerializedName("guest") public String mGuest;       //连麦账号
    @SerializedName("guestStatus") public int mGuestStatus;       //连麦状态
    @SerializedName("guestInfo") public GuestInfo mGuestInfo;

    /**
     * Null when the server sends no nextRoom object, so getNextRoom callers must allow for that.
     */
    @SerializedName("nextRoom") public NextRoom mNextRoom;
    @SerializedName("info") public User mUser; //房主信息

    /**
     * Visibility flags and product data; null when absent from the JSON.
     */
    @SerializedName("properties") public RoomProperties mProperties;

    public String getRoomId() {
        return mRoomId;
    }

    public String getRroundNo() {
        return mRroundNo;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getBucket() {
        return mBucket;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public String getCover() {
        return mCover;
    }

    public int getLocationVisible() {
        return mLocationVisible;
    }

    public String getLocation() {
        return mLocation;
    }

    public User getUser() {
        return mUser;
    }

    /**
     * Replaces the owner User that Gson filled from the info key.
     */
    public void setUser(User user) {
        this.mUser = user;
    }

    public int getTicketPrice() {
        return mTicketPrice;
    }

    public String getGuest() {
        return mGuest;
    }

    public int getGuestStatus() {
        return mGuestStatus;
    }

    public String getLiveKey() {
        return mLiveKey;
    }


    public NextRoom getNextRoom() {
        return mNextRoom;
    }

    /**
     * Overwrites the memberAmount value loaded by Gson.
     */
    public void setViewerNumber(int viewerNumber) {
        this.mViewerNumber = viewerNumber;
    }

    public int getViewerNumber() {
        return mViewerNumber;
    }

    public String getRroundSeq() {
        return mRroundSeq;
    }

    public void setRroundSeq(String roundSeq) {
        this.mRroundSeq = roundSeq;
    }

    public GuestInfo getGuestInfo() {
        return mGuestInfo;
    }

    /**
     * Replaces only the nested guest info; mGuest and mGuestStatus keep their values.
     */
    public void setGuestInfo(GuestInfo guestInfo) {
        this.mGuestInfo = guestInfo;
    }

    public boolean hasPic() {
        return mHasPic;
    }

    public String getPicName() {
        return mPicName;
    }

    public RoomProperties getProperties() {
        return mProperties;
    }

    public boolean hasAsso() {
        return mHasAsso;
    }

    public String getAssoUid() {
        return mAssoUid;
    }
}
