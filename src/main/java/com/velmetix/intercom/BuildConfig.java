package com.velmetix.intercom;

/**
 * Build information for the app.
 * 
 * Contains details such as version name/code and package name.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velmetix.intercom";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.3.1";
}
