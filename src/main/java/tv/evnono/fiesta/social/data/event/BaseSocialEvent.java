/*
 * Holds a result code plus a description or exception, shared by the login, pay and share
 * completion events.
 */
package tv.evnono.fiesta.social.data.event;

public class BaseSocialEvent {
    int mCode;
    String mDesc;
    Exception mException;


    /**
     * Exception results always carry code -1.
     */
    public BaseSocialEvent(Exception e) {
        mException = e;
        mCode = -1;
    }

    public BaseSocialEvent(int code) {
        mCode = code;
    }

    public BaseSocialEvent(int code, String desc) {
        mCode = code;
        mDesc = desc;
    }

    public int getCode() {
        return mCode;
    }

    public String getDesc() {
        // The exception message wins over mDesc. With the int-only constructor both are absent, so
        // this returns null.
        return mException != null ? mException.getMessage() : mDesc;
    }

}
