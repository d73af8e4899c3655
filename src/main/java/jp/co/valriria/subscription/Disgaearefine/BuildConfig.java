package jp.co.valriria.subscription.Disgaearefine;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.valriria.subscription.Disgaearefine";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1010008;
  public static final String VERSION_NAME = "1.1.0";
}
