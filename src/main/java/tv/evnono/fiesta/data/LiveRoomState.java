/*
 * Keeps the state of the current live room session in one shared instance that is created when the
 * class loads and reached through getInstance. Callers store and read the room, the stream
 * servers, guest stream info, user status, the media card, the token and the stream key through
 * plain accessors. Two accessors do more: the stream status is created the first time it is asked
 * for, and a new user status is merged into the one already held. The path builders format topic
 * strings from the current room, so a room must be set before they are called.
 */
package tv.evnono.fiesta.data;

import android.animation.ObjectAnimator;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import tv.evnono.fiesta.data.media.MediaFile;
import tv.evnono.fiesta.data.login.OnlineState;
import tv.evnono.fiesta.data.model.lb.StreamServerResponse;
import tv.evnono.fiesta.data.model.live.GuestStreamInfo;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.live.StreamStatus;
import tv.evnono.fiesta.data.model.live.UserStatus;
import tv.evnono.fiesta.data.model.live.helper.Picture;
import tv.evnono.fiesta.data.model.user.User;

public class LiveRoomState {

    /**
     * Starts true, so a new instance counts as enabled until setEnabled(false) is called.
     */
    private boolean enabled = true;

    /**
     * Created once when the class loads; the private constructor keeps every caller on this one
     * instance.
     */
    private static LiveRoomState instance = new LiveRoomState();
    private StreamStatus streamStatus;
    private Room room;

    /**
     * Keyed by string and handed out as the same map object by getAnimators, so anything added or
     * removed there is seen by all callers.
     */
    HashMap<String, ObjectAnimator> animators = new HashMap<>();
    private UserStatus userStatus;
    private StreamServerResponse mainStreamServer;
    private StreamServerResponse backupStreamServer;
    private GuestStreamInfo guestStreamInfo;
    private List<Picture> pictures;
    private User user;
    private boolean paused = false;
    private MediaFile currentCard;
    private String token;
    private JSONObject json;
    private String streamKey;
    /**
     * Begins as OFFLINE until setConnectionState is called.
     */
    private OnlineState connectionState = OnlineState.OFFLINE;

    private LiveRoomState() {}

    public static LiveRoomState getInstance() {
        return instance;
    }

    /**
     * Created on first use and there is no setter, so every call returns the same non-null object.
     */
    public StreamStatus getStreamStatus() {
        if (this.streamStatus == null) {
            this.streamStatus = new StreamStatus();
        }
        return streamStatus;
    }

    public OnlineState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(OnlineState connectionState) {
        this.connectionState = connectionState;
    }

    public UserStatus getUserStatus() {
        return userStatus;
    }

    /**
     * If either the held status or the new one is null, the new value replaces the old; otherwise
     * it is passed to update on the existing object, so callers holding that object keep the same
     * reference.
     */
    public void setUserStatus(UserStatus userStatus) {
        if (this.userStatus == null || userStatus == null) {
            this.userStatus = userStatus;
        } else {
            this.userStatus.update(userStatus);
        }
    }

    public Room getRoom() {
        return room;
    }

    /**
     * Setting null also clears the guest stream info and the main stream server; the backup server
     * and the other fields keep their values.
     */
    public void setRoom(Room room) {

        this.room = room;

        if(this.room == null) {
            this.guestStreamInfo = null;
            this.mainStreamServer = null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Needs a non-null room, or getRoomId throws. For room id 42 the result is "/room/42/#".
     */
    public String getRoomPath() {
        return String.format("/room/%s/#", this.room.getRoomId());
    }

    public String getBucketPath() {
        // Joins room id and bucket with a colon: room 42 with bucket b gives "/bucket/42:b/#".
        return String.format("/bucket/%s:%s/#", this.room.getRoomId(), this.room.getBucket());
    }

    public String getCommentPath() {
        // Adds the signed-in user id from AccountManager after the bucket, e.g.
        // "/post/bucket/42:b/comment/7" for user 7.
        return String.format("/post/bucket/%s:%s/comment/%s", this.room.getRoomId(), this.room.getBucket(), AccountManager.getInstance().getUserId());
    }

    public String getVoicePath() {
        // Same room and user id pattern without the bucket, e.g. "/post/room/42/voice/7".
        return String.format("/post/room/%s/voice/%s", this.room.getRoomId(), AccountManager.getInstance().getUserId());
    }

    public StreamServerResponse getMainStreamServer() {
        return mainStreamServer;
    }

    public void setMainStreamServer(StreamServerResponse mainStreamServer) {
        this.mainStreamServer = mainStreamServer;
    }

    public StreamServerResponse getBackupStreamServer() {
        return backupStreamServer;
    }

    public void setBackupStreamServer(StreamServerResponse backupStreamServer) {
        this.backupStreamServer = backupStreamServer;
    }

    public GuestStreamInfo getGuestStreamInfo() {
        return guestStreamInfo;
    }

    public void setGuestStreamInfo(GuestStreamInfo guestStreamInfo) {
        this.guestStreamInfo = guestStreamInfo;
    }

    public HashMap<String, ObjectAnimator> getAnimators() {
        return animators;
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public void setPictures(List<Picture> pictures) {
        this.pictures = pictures;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public MediaFile getCurrentCard() {
        return currentCard;
    }

    public void setCurrentCard(MediaFile currentCard) {
        this.currentCard = currentCard;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }
}
