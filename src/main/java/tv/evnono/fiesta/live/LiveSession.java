package tv.evnono.fiesta.live;

import android.content.Context;

import java.io.IOException;

import tv.evnono.fiesta.live.encoder.EncoderBase;

public class LiveSession extends EncoderBase {
    static Context context;

    public static void setContext(Context _context) {
        LiveSession.context = _context;
    }

    /**
     * Returns the context stored by setContext, or null if setContext was never called.
     */
    public static Context initialize() {
        return context;
    }

    /**
     * The context argument is not stored; only setContext fills the static context.
     */
    public LiveSession(Context mContext, boolean localOnly) throws IOException {
        super(localOnly);
    }
}
