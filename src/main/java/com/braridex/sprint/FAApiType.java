package com.braridex.sprint;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This enum represents the type of the native API.
 */
public enum FAApiType {
  LOGIN("login"),
  REGISTER("register"),
  REMINDER("reminder"),
  HOME("home"),
  ARCHIVE("archive"),
  PROFILE("profile"),
  VALIDATE_SPRINT("validate_sprint"),
  INVALIDATE_SPRINT("invalidate_sprint"),
  POINTHISTORY("pointhistory"),
  POINTEXCHANGE_HISTORY("pointexchange_history"),
  POINTEXCHANGE("pointexchange"),
  POINTLIMIT("pointlimit"),
  REGISTUPDATE("registupdate"),
  CHANGEEMAIL("changeemail"),
  CHANGEPASS("changepass"),
  FAQ("faq"),
  INQUIRY("inquiry"),
  UNSUBSCRIPTION("unsubscription"),
  UNSUBSCRIBED("unsubscribed"),
  KIYAKU("kiyaku"),
  PRIVACY("privacy"),
  LICENSE("license"),
  PEX("pex"),
  NEWS("news"),
  ABOUNT("about"),
  FINISH("finish"),
  MAINTENANCE("maintenance"),
  RELOAD("reload"),
  NEXT_PAGE("next_page"),
  PREV_PAGE("prev_page"),
  CLOSE("close"),
  SOCIAL_ENQUETE("social_enquete"),
  VIDEO_ENQUETE("video_enquete"),
  SPRINT("sprint"),
  SPRINT_STATUS("sprint_status"),
  IMAGE("image"),
  PARTICIPATE("participate"),
  REFUSE("refuse"),
  ANSWERED("answered"),
  ANSWER_ERROR("answer_error"),
  ANNOUNCED("announced"),
  ANNOUNCE_ERROR("announce_error"),
  ROULETTE("roulette"),
  FINISH_SPRINT("finish_sprint"),
  INTERVIEW("interview"),
  UPDATE_CANCEL("update_cancel"),
  START_INTERVIEW("start_interview"),
  END_INTERVIEW("end-interview"),
  REVIEW_1("archive_point_home"),
  REVIEW_2("after_interview"),
  CHECK_REVIEW("review_check"),
  INFORMATION("information"),
  CHECK_INFORMATION("check_information"),
  SCREENSHOT("screenshot"),
  SETTING("setting"),
  // ヘッダーアイコンの種類
  USER("user"),
  COIN("coin"),
  PASS("pass"),
  ADDRESS("address"),
  ABOUNT2("about2"),
  ZENGINZAIRYO("zenginzairyo"),
  HISTORY("history"),
  CHEXCHANGE("chexchange"),
  EXPIRYDATE("expirydate"),
  WITHDRAWAL("withdrawal"),
  /**
   * FAApi.of falls back to this type for URLs it cannot map; it has no title and an empty
   * destination.
   */
  UNKNOWN("unknown");

  private final String name;

  private FAApiType(final String name) {
    this.name = name;
  }

  public String typeName() {
    return name;
  }

  /**
   * Returns null for every type not listed, for example HOME, PROFILE or UNKNOWN, so callers must
   * handle a missing title.
   */
  public String getTitle() {
    switch (this) {
      case LOGIN:
        return "ログイン";
      case REGISTER:
        return "新規登録";
      case ARCHIVE:
        return "回答済み・締切アンケート";
      case POINTHISTORY:
        return "ポイント獲得履歴";
      case POINTEXCHANGE_HISTORY:
        return "ポイント交換履歴";
      case POINTEXCHANGE:
        return "ポイント交換お申し込み";
      case POINTLIMIT:
        return "ポイントの有効期限";
      case REGISTUPDATE:
        return "モニター登録情報の変更";
      case CHANGEEMAIL:
        return "メールアドレスの変更";
      case CHANGEPASS:
        return "パスワードの変更";
      case FAQ:
        return "よくあるご質問・お問い合わせ";
      case INQUIRY:
        return "お問い合わせ";
      case UNSUBSCRIPTION:
        return "退会手続き";
      case NEWS:
        return "運用状況";
      case ABOUNT:
        return "SurveyAppについて";
      case KIYAKU:
        return "モニター規約";
      case PRIVACY:
        return "個人情報の取り扱い";
      case LICENSE:
        return "ライセンス情報";
      case INFORMATION:
        return "お知らせ";
    }
    return null;
  }

  /**
   * Only the two review types have a place. The labels use hyphens where their typeNames use
   * underscores: REVIEW_2 is named "after_interview" but its place is "after-interview".
   */
  public String getReviewPlace() {
    switch (this) {
      case REVIEW_1:
        return "archive-point-home";
      case REVIEW_2:
        return "after-interview";
    }
    return null;
  }

  /**
   * Same as destination(token, null, null): the default host and no app version.
   */
  public String destination(final String token) {
    return destination(token, null);
  }
  public String destination(final String token, final String infomonHost) {
    return destination(token, infomonHost, null);
  }

  /**
   * The token is URL-encoded, but re_id and type are appended as given, so they must already be
   * URL-safe. No constant-specific state is read, so every constant yields the same URL.
   */
  public String screenShotDestination(final String token, final String re_id, final String type) {
    return "https://monitor.survey-app.example/mobile_app/monitor/screenshot_log.php?token=" + encode(token)+"&type="+type+"&re_id="+re_id+"&os=Android";
  }


  /**
   * A null token becomes an empty token= value via encode. infomonHost replaces the host only for
   * SPRINT, ANNOUNCED, ROULETTE and INTERVIEW, and only INQUIRY reads appVersion.
   */
  public String destination(final String token, final String infomonHost, final String appVersion) {
    String dst = "";
    switch (this) {
      case LOGIN: dst = "https://monitor.survey-app.example/mobile_app/login/index.php"; break;
      case REGISTER: dst = "https://monitor.survey-app.example/m/registration/?from=mobile_app"; break;
      case ARCHIVE: dst = "https://monitor.survey-app.example/mobile_app/monitor/archive_list.php?token=" + encode(token) + "&ver=2"; break;
      case POINTHISTORY: dst = "https://monitor.survey-app.example/mobile_app/monitor/pointhistory/index.php?token=" + encode(token); break;
      case POINTEXCHANGE_HISTORY: dst = "https://monitor.survey-app.example/mobile_app/monitor/pointexchange_history/index.php?token=" + encode(token); break;
      case POINTEXCHANGE: dst = "https://monitor.survey-app.example/mobile_app/monitor/pointexchange/index.php?token=" + encode(token); break;
      case POINTLIMIT: dst = "https://monitor.survey-app.example/mobile_app/monitor/mypage_pointlimit.php?token=" + encode(token); break;
      case REGISTUPDATE: dst = "https://monitor.survey-app.example/mobile_app/monitor/registupdate/index.php?token=" + encode(token); break;
      case CHANGEEMAIL: dst = "https://monitor.survey-app.example/mobile_app/monitor/changeemail/index.php?token=" + encode(token); break;
      case CHANGEPASS: dst = "https://monitor.survey-app.example/mobile_app/monitor/changepass/index.php?token=" + encode(token); break;
      case FAQ: dst = "https://monitor.survey-app.example/guest/faq.html?mode=compact&from=mobile_app"; break;
      // app_version is added only when a version is passed; for example "1.2" appends
      // &app_version=1.2.
      case INQUIRY:
        if (appVersion == null) {
          dst = "https://monitor.survey-app.example/mobile_app/inquiry/index.php?token=" + encode(token);
        } else {
          dst = "https://monitor.survey-app.example/mobile_app/inquiry/index.php?token=" + encode(token) + "&app_version=" + encode(appVersion);
        }
        break;
      case UNSUBSCRIPTION: dst = "https://monitor.survey-app.example/mobile_app/monitor/unsubscription/index.php?token=" + encode(token); break;
      case NEWS: dst = "https://jsboard.com/doc/survey-monitor/ja/"; break;
      // Served from the app's bundled assets folder rather than over the network.
      case ABOUNT: dst = "file:///android_asset/about_fastask.html"; break;
      case KIYAKU: dst = "https://monitor.survey-app.example/terms/monitor.html"; break;
      case PRIVACY: dst = "https://monitor.survey-app.example/terms/privacy.html"; break;
      case INFORMATION: dst = "https://monitor.survey-app.example/mobile_app/monitor/mypage_information.php?token=" + encode(token); break;
      // android_sdk carries the device's API level at run time, so the same token yields different
      // URLs on different Android versions.
      case HOME: dst = "https://monitor.survey-app.example/mobile_app/monitor/index.php?token=" + encode(token) + "&ver=2&android_sdk=" + Build.VERSION.SDK_INT; break;
      case REMINDER: dst = "https://monitor.survey-app.example/reminder/"; break;
      case PROFILE: dst = "https://monitor.survey-app.example/mobile_app/monitor/profile.php?token=" + encode(token) + "&ver=3"; break;
      // Same profile page as PROFILE, differing only in sprint_license=1 here and sprint_license=2
      // for INVALIDATE_SPRINT.
      case VALIDATE_SPRINT: dst = "https://monitor.survey-app.example/mobile_app/monitor/profile.php?token=" + encode(token) + "&ver=3&sprint_license=1"; break;
      case INVALIDATE_SPRINT: dst = "https://monitor.survey-app.example/mobile_app/monitor/profile.php?token=" + encode(token) + "&ver=3&sprint_license=2"; break;
      case UNSUBSCRIBED: dst = "https://monitor.survey-app.example/mobile_app/monitor/unsubscription/completion.html"; break;
      case PEX: dst = "http://pex.jp/"; break;
      case MAINTENANCE: dst = "http://jsboard.com/doc/survey-monitor/ja/"; break;
      case SOCIAL_ENQUETE: dst = "https://monitor.survey-app.example/mobile_app/monitor/sprint/social_enquete.php?token=" + encode(token); break;
      case VIDEO_ENQUETE: dst = "https://monitor.survey-app.example/mobile_app/monitor/sprint/video_enquete.php?token=" + encode(token); break;
      case SPRINT: dst = "https://" + ((infomonHost != null) ? infomonHost : "monitor.survey-app.example") + "/mobile_app/monitor/sprint/index.php?token=" + encode(token) + "&ver=2";  break;
      case SPRINT_STATUS: dst = "https://monitor.survey-app.example/mobile_app/monitor/sprint_status.php?token=" + encode(token); break;
      // Unlike the other sprint pages in this switch, this URL carries no token.
      case IMAGE: dst = "https://monitor.survey-app.example/mobile_app/monitor/sprint/image.php"; break;
      // no break: falls through to ROULETTE
      case ANNOUNCED:
      // ANNOUNCED has no body of its own, so it shares this roulette URL and its optional host
      // override.
      case ROULETTE: dst = "https://" + ((infomonHost != null) ? infomonHost : "monitor.survey-app.example") + "/mobile_app/monitor/sprint/roulette.php?token=" + encode(token); break;
      case FINISH_SPRINT: dst = "https://monitor.survey-app.example/mobile_app/monitor/sprint/finish.php?token=" + encode(token); break;
      // Same page as SPRINT, but it ends with interview=enter instead of ver=2.
      case INTERVIEW: dst = "https://" + ((infomonHost != null) ? infomonHost : "monitor.survey-app.example") + "/mobile_app/monitor/sprint/index.php?token=" + encode(token) + "&interview=enter"; break;
      // Same home page as HOME, but with ver=1 and update=cancel appended.
      case UPDATE_CANCEL: dst = "https://monitor.survey-app.example/mobile_app/monitor/index.php?token=" + encode(token) + "&ver=1&android_sdk=" + Build.VERSION.SDK_INT+"&update=cancel"; break;
      case CHECK_REVIEW: dst = "https://monitor.survey-app.example/mobile_app/monitor/review_check.php?token=" + encode(token) + "&ver=2&android_sdk=" + Build.VERSION.SDK_INT; break;
      case CHECK_INFORMATION: dst = "https://monitor.survey-app.example/mobile_app/monitor/mypage_information_check.php?token=" + encode(token); break;
      case SETTING: dst = "https://monitor.survey-app.example/mobile_app/monitor/setting/index.php?token=" + encode(token); break;
    }
    // Empty for types with no case, such as RELOAD, CLOSE, LICENSE or UNKNOWN.
    return dst;
  }

  /**
   * Returns "" for null, and also keeps "" if UTF-8 encoding throws, so a URL is always built; for
   * example "a&b" becomes "a%26b".
   */
  private String encode(final String s) {
    String dst = "";
    if (s != null) {
      try {
        dst = URLEncoder.encode(s, "UTF-8");
      } catch (UnsupportedEncodingException e) {}
    }
    return dst;
  }

  /**
   * Fixed at 100 for every type.
   */
  public int getInitialScale() {
    return 100;
  }

}
