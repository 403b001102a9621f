package biz.fenmeren.added.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "biz.fenmeren.added.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String ADDED_SDK_VERSION = "0.7.1";
  public static final String DEVSERVER_BASE_URL = "";
  public static final String LOCALSERVER_BASE_URL = "";
  public static final String SERVER_BASE_URL = "https://sdk-server.example";
}
