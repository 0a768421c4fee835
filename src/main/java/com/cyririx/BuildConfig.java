package com.cyririx;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.MediaPhotoFramePressConferenceEditor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "comMediaPhotoFramePressConferenceEditor";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
