package cn.draridex.jiyi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.draridex.jiyi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cn";
  public static final String VERSION_NAME = "1.1.30";
  public static final int VERSION_CODE = 94;
  public static final String API_BASE_URL = "https://api.vendor.example/jiyi";
  public static final String WEB_BASE_URL = "https://app.vendor.example";
  public static final String ACCOUNT_BASE_URL = "https://api.vendor.example/jiyi/api/account";
  public static final String WECHAT_APP_ID = "";
  public static final String APP_BRAND_NAME = "记易笔记";
  public static final String APP_REGION = "cn";
  public static final boolean CN_COMPLIANCE = true;
  public static final String VOICEPRINT_MODEL_ID = "camplus-zh-en-advanced-16k-v1";
  public static final long VOICEPRINT_MODEL_BYTES = 28281164L;
  public static final String VOICEPRINT_MODEL_SHA256 = "aa3cfc16963a10586a9393f5035d6d6b57e98d358b347f80c2a30bf4f00ceba2";
}
