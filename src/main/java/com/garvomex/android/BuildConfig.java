package com.garvomex.android;

public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.garvomex.android";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "pocket";

  public static final int VERSION_CODE = 117022;

  public static final String VERSION_NAME = "1.17.2-pocket";

  /** Whether Hermes is enabled. */
  public static final boolean IS_HERMES_ENABLED = true;

  /** Whether the New Architecture is enabled. */
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
