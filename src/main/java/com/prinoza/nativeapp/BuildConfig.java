package com.prinoza.nativeapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prinoza.nativepreview";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "0.4.32-native-preview";
  public static final String FIREBASE_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";
  public static final String FIREBASE_SENDER_ID = "YOUR_FIREBASE_SENDER_ID";
  public static final String FIREBASE_APP_ID = "YOUR_FIREBASE_APP_ID";
  public static final String FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY";
}
