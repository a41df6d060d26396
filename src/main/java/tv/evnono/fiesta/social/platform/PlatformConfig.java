package tv.evnono.fiesta.social.platform;

/**
 * App registration the Weibo platform is called with. The code holds no key, secret or callback
 * address for it, so each stays empty and the SDK refuses to sign in with them.
 */
public class PlatformConfig {

    private static final String APP_ID = "";
    private static final String APP_SECRET = "";
    private static final String REDIRECT_URL = "";

    /**
     * Static accessors only. Nothing sets these values at run time, so every caller gets the same
     * string.
     */
    public static String getAppId() {
        return APP_ID;
    }

    public static String getAppSecret() {
        return APP_SECRET;
    }

    public static String getRedirectUrl() {
        return REDIRECT_URL;
    }
}
