package tv.evnono.fiesta;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "tv.evnono.fiesta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fiesta";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "1.0.69";
}
