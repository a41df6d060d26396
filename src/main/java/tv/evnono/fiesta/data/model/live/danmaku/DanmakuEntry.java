/*
 * Holds one on-screen comment: its sender, text and voice file are fixed at construction, while
 * the bitmap and the played flag are set later by callers.
 */
package tv.evnono.fiesta.data.model.live.danmaku;

import android.graphics.Bitmap;

import java.io.File;

import tv.evnono.fiesta.data.model.user.User;

public class DanmakuEntry {

    User mUser;
    String mComment;
    File mVoiceFile;
    Bitmap mBitmap;
    /**
     * Starts false and changes only through setVoicePlayed, so each entry records on its own
     * whether its voice clip has been played.
     */
    boolean mVoicePlayed = false;

    public DanmakuEntry(User user, String comment, File voiceFile) {
        mUser = user;
        mComment = comment;
        mVoiceFile = voiceFile;
    }

    public User getUser() {
        return mUser;
    }

    public String getComment() {
        return mComment;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public File getVoiceFile() {
        return mVoiceFile;
    }

    public boolean isVoicePlayed() {
        return mVoicePlayed;
    }

    public void setVoicePlayed(boolean voicePlayed) {
        mVoicePlayed = voicePlayed;
    }

}
