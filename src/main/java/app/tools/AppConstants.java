/*
 * Collects in one final holder the string keys and integer codes shared across the app, so that
 * code writing a value under a key and code reading it back use the same literal. The class has no
 * state: every member is a constant, and the static getters and lowercase fields only give second
 * names to some keys. The literals mix camelCase and snake_case, so a reader must match each
 * string exactly.
 */
package app.tools;

import org.jetbrains.annotations.NotNull;

public final class AppConstants {
  @NotNull
  public static final String MAIN_TO_UPDATE_KEY = "main_to_update";

  @NotNull
  public static final String VIDEO_ID_KEY = "videoId";
  @NotNull
  public static final String VIDEO_NAME_KEY = "videoName";
  @NotNull
  public static final String VIDEO_PIC_KEY = "videoPic";
  @NotNull
  public static final String VIDEO_EPISODE_KEY = "videoEpisode";
  @NotNull
  public static final String VIDEO_SOURCE_ID_KEY = "videoSourceId";
  @NotNull
  public static final String VIDEO_DOWNLOAD_KEY = "videoDownload";
  /**
   * Its value begins with the value of VIDEO_DOWNLOAD_KEY, so a match on a prefix rather than on
   * the whole string would not tell the two apart.
   */
  @NotNull
  public static final String VIDEO_DOWNLOAD_SKITS_KEY = "videoDownload_skits";

  @NotNull
  public static final String GENRE_INTENT_KEY = "genre_intent";

  public static final int STATUS_CODE_1 = 1;
  public static final int STATUS_CODE_2 = 2;
  /**
   * Has the same value as STATUS_CODE_2, so a comparison with either constant accepts the same
   * input, and a switch cannot use both as case labels.
   */
  public static final int STATUS_CODE_2_ALT = 2;
  public static final int STATUS_CODE_3 = 3;
  public static final int STATUS_CODE_4 = 4;
  @NotNull
  public static final String UPGRADE_KEY = "upgrade";
  @NotNull
  public static final String UPDATE_V2_STATUS_KEY = "update_v2_status";
  /**
   * These codes differ only in their last digits, and although each sits next to a string key,
   * nothing in this class ties a code to a key.
   */
  public static final int CODE_1000400000 = 1000400000;

  @NotNull
  public static final String SHOW_DIALOG_KEY = "show_dialog";
  public static final int CODE_1000400001 = 1000400001;
  public static final int CODE_1000400003 = 1000400003;
  @NotNull
  public static final String SHOW_DIALOG_ERROR_KEY = "show_dialog_error";
  public static final int CODE_1000400004 = 1000400004;
  @NotNull
  public static final String SHOW_DIALOG_TIMES_KEY = "show_dialog_times";
  public static final int CODE_1000400005 = 1000400005;
  @NotNull
  public static final String UPDATE_FORCE_KEY = "update_force";
  public static final int CODE_1000400010 = 1000400010;
  @NotNull
  public static final String UPDATE_USER_ACTION_KEY = "update_user_action";

  /**
   * STATE_1 to STATE_19 each equal their own suffix, a run from 1 to 19 with no gaps; the key
   * declared between STATE_1 and STATE_2 is not part of the run.
   */
  public static final int STATE_1 = 1;
  @NotNull
  public static final String UPDATE_ACTIVITY_STATUS_KEY = "update_activity_status";
  public static final int STATE_2 = 2;
  public static final int STATE_3 = 3;
  public static final int STATE_4 = 4;
  public static final int STATE_5 = 5;
  public static final int STATE_6 = 6;
  public static final int STATE_7 = 7;
  public static final int STATE_8 = 8;
  public static final int STATE_9 = 9;
  public static final int STATE_10 = 10;
  public static final int STATE_11 = 11;
  public static final int STATE_12 = 12;
  public static final int STATE_13 = 13;
  public static final int STATE_14 = 14;
  public static final int STATE_15 = 15;
  public static final int STATE_16 = 16;
  public static final int STATE_17 = 17;
  public static final int STATE_18 = 18;
  public static final int STATE_19 = 19;

  /**
   * A shared instance of a class with no instance fields, so it gives access only to the same
   * static constants.
   */
  @NotNull
  public static final AppConstants INSTANCE = new AppConstants();

  @NotNull
  public static final String APP_MODE_KEY = "appMode";
  @NotNull
  public static final String APP_TOKEN_KEY = "appToken";
  @NotNull
  public static final String TOKEN_EXPIRE_TIME_KEY = "tokenExpireTime";
  @NotNull
  public static final String NOTIFY_SYSTEM_ID_KEY = "notifySystemId";

  @NotNull
  public static final String LATEST_NET_APP_VERSION_KEY = "latestNetAppVersion";

  @NotNull
  public static final String IS_NO_MORE_DISPLAY_KEY = "isNoMoreDisplay";

  @NotNull
  public static final String IS_NEED_LOCATION_KEY = "isNeedLocation";
  @NotNull
  public static final String IS_REFUSE_NOTIFICATION_KEY = "isRefuseNotification";

  @NotNull
  public static final String WEB_PLAYER_USER_ID_KEY = "web_player_user_id";

  @NotNull
  public static final String VERIFY_NUM_RESULT_KEY = "verifyNumResult";

  @NotNull
  public static final String APP_THEME_KEY = "app_theme";

  /** Kotlin callers read these keys as AppConstants.appMode etc. */
  @NotNull
  public static final String appMode = APP_MODE_KEY;
  /**
   * Each lowercase field holds the same string as its _KEY constant, so a value stored under one
   * name is found under the other.
   */
  @NotNull
  public static final String appTheme = APP_THEME_KEY;
  @NotNull
  public static final String isNoMoreDisplay = IS_NO_MORE_DISPLAY_KEY;
  @NotNull
  public static final String isRefuseNotification = IS_REFUSE_NOTIFICATION_KEY;
  @NotNull
  public static final String latestNetAppVersion = LATEST_NET_APP_VERSION_KEY;
  @NotNull
  public static final String notifySystemId = NOTIFY_SYSTEM_ID_KEY;

  /**
   * The getters return the _KEY constants unchanged; five of them, for isNeedLocation, appToken,
   * tokenExpireTime, webPlayerUserId and verifyNumResult, have no lowercase field, so for those
   * keys the getter is the only second name.
   */
  @NotNull
  public static String getAppMode() {
    return APP_MODE_KEY;
  }

  @NotNull
  public static String getAppTheme() {
    return APP_THEME_KEY;
  }

  @NotNull
  public static String getIsNeedLocation() {
    return IS_NEED_LOCATION_KEY;
  }

  @NotNull
  public static String getIsNoMoreDisplay() {
    return IS_NO_MORE_DISPLAY_KEY;
  }

  @NotNull
  public static String getIsRefuseNotification() {
    return IS_REFUSE_NOTIFICATION_KEY;
  }

  @NotNull
  public static String getLatestNetAppVersion() {
    return LATEST_NET_APP_VERSION_KEY;
  }

  @NotNull
  public static String getNotifySystemId() {
    return NOTIFY_SYSTEM_ID_KEY;
  }

  @NotNull
  public static String getAppToken() {
    return APP_TOKEN_KEY;
  }

  @NotNull
  public static String getTokenExpireTime() {
    return TOKEN_EXPIRE_TIME_KEY;
  }

  @NotNull
  public static String getWebPlayerUserId() {
    return WEB_PLAYER_USER_ID_KEY;
  }

  @NotNull
  public static String getVerifyNumResult() {
    return VERIFY_NUM_RESULT_KEY;
  }
}
