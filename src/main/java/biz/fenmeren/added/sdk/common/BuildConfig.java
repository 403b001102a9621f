package biz.fenmeren.added.sdk.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "biz.fenmeren.added.sdk.common";
  public static final String BUILD_TYPE = "release";
  public static final String ADDED_SDK_VERSION = "0.2.1";
  public static final String DEVSERVER_BASE_URL = "";
  public static final String LOCALSERVER_BASE_URL = "";
  public static final String SERVER_BASE_URL = "https://sdk-server.example";
}
