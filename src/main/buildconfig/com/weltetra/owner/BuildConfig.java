package com.weltetra.owner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weltetra.owner";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "2.2";
  public static final String SCHEME = "${app.scheme}";
  public static final String PORT = "${app.port}";
}
