/*
 * Fixed build constants for the social module: application id, build type, flavor, version and a
 * debug flag.
 */
package tv.evnono.fiesta.social;

public final class SocialConfig {
  public static final String APPLICATION_ID = "tv.evnono.fiesta.social";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fiesta";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0_fiesta";
  public static final boolean DEBUG = false;
}
