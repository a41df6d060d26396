/*
 * Fixed build constants. logEnabled turns on the debug logs and stack traces in the event classes.
 */
package tv.evnono.fiesta.config;

public final class AppConfig {

    public static final String buildType = "release";

    public static final String flavor = "fiesta";

    public static final String applicationId = "tv.evnono.fiesta.core";

    public static final int versionCode = 1;

    public static final String versionName = "1.0";

    /**
     * Parsed from the string when the class loads, so it is true here.
     */
    public static final boolean logEnabled = Boolean.parseBoolean("true");

    public static final boolean crashReportEnabled = false;
}
