package com.zaltetia.ragib.appbackup.iap;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaltetia.ragib.appbackup.iap";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 335;
  public static final String VERSION_NAME = "33.0.5";
}
