package ocean.nomad.survival.simulator;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ocean.nomad.survival.simulator";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 287;
  public static final String VERSION_NAME = "2.5.1";
}
