package com.obvevik.lutmobile2;

/** Build constants of the application. */
public final class BuildConfig {
  /** Whether this is a debug build. */
  public static final boolean DEBUG = false;

  /** Application ID. */
  public static final String APPLICATION_ID = "com.obvevik.lutmobile2";

  /** Build type. */
  public static final String BUILD_TYPE = "release";

  /** Version code. */
  public static final int VERSION_CODE = 111;

  /** Version name. */
  public static final String VERSION_NAME = "10.0.3";
}
