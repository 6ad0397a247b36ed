package com.dravolin.importer;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.dravolin.importer";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String DEEP_LINK_SCHEME = "dravolin";
  public static final String LOCAL_IMPORT_ORIGIN = "";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.1.5";
}
