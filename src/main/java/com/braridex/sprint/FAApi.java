package com.braridex.sprint;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a native API, performed by clicking
 * a HTML link with href attribute begins with {@code FAAPI_PREFIX}.
 */
public class FAApi implements Cloneable {
  /**
   * A URL must start with this prefix for of to treat it as an API call; any other URL becomes
   * UNKNOWN.
   */
  private static final String FAAPI_PREFIX = "fa-api://";
  private static Map<String, FAApi> apiMap = new HashMap<String, FAApi>() {
    {
      put(FAApiType.LOGIN.typeName(), new FAApi(FAApiType.LOGIN));
      put(FAApiType.REGISTER.typeName(), new FAApi(FAApiType.REGISTER));
      put(FAApiType.REMINDER.typeName(), new FAApi(FAApiType.REMINDER));
      put(FAApiType.HOME.typeName(), new FAApi(FAApiType.HOME));
      put(FAApiType.PROFILE.typeName(), new FAApi(FAApiType.PROFILE));
      put(FAApiType.VALIDATE_SPRINT.typeName(), new FAApi(FAApiType.VALIDATE_SPRINT));
      put(FAApiType.INVALIDATE_SPRINT.typeName(), new FAApi(FAApiType.INVALIDATE_SPRINT));
      put(FAApiType.ARCHIVE.typeName(), new FAApi(FAApiType.ARCHIVE));
      put(FAApiType.POINTHISTORY.typeName(), new FAApi(FAApiType.POINTHISTORY));
      put(FAApiType.POINTEXCHANGE_HISTORY.typeName(), new FAApi(FAApiType.POINTEXCHANGE_HISTORY));
      put(FAApiType.POINTEXCHANGE.typeName(), new FAApi(FAApiType.POINTEXCHANGE));
      put(FAApiType.POINTLIMIT.typeName(), new FAApi(FAApiType.POINTLIMIT));
      put(FAApiType.REGISTUPDATE.typeName(), new FAApi(FAApiType.REGISTUPDATE));
      put(FAApiType.CHANGEEMAIL.typeName(), new FAApi(FAApiType.CHANGEEMAIL));
      put(FAApiType.CHANGEPASS.typeName(), new FAApi(FAApiType.CHANGEPASS));
      put(FAApiType.FAQ.typeName(), new FAApi(FAApiType.FAQ));
      put(FAApiType.INQUIRY.typeName(), new FAApi(FAApiType.INQUIRY));
      put(FAApiType.UNSUBSCRIPTION.typeName(), new FAApi(FAApiType.UNSUBSCRIPTION));
      put(FAApiType.PEX.typeName(), new FAApi(FAApiType.PEX));
      put(FAApiType.NEWS.typeName(), new FAApi(FAApiType.NEWS));
      put(FAApiType.ABOUNT.typeName(), new FAApi(FAApiType.ABOUNT));
      put(FAApiType.KIYAKU.typeName(), new FAApi(FAApiType.KIYAKU));
      put(FAApiType.PRIVACY.typeName(), new FAApi(FAApiType.PRIVACY));
      put(FAApiType.LICENSE.typeName(), new FAApi(FAApiType.LICENSE));
      put(FAApiType.FINISH.typeName(), new FAApi(FAApiType.FINISH));
      put(FAApiType.RELOAD.typeName(), new FAApi(FAApiType.RELOAD));
      put(FAApiType.NEXT_PAGE.typeName(), new FAApi(FAApiType.NEXT_PAGE));
      put(FAApiType.PREV_PAGE.typeName(), new FAApi(FAApiType.PREV_PAGE));
      put(FAApiType.CLOSE.typeName(), new FAApi(FAApiType.CLOSE));
      put(FAApiType.SOCIAL_ENQUETE.typeName(), new FAApi(FAApiType.SOCIAL_ENQUETE));
      put(FAApiType.VIDEO_ENQUETE.typeName(), new FAApi(FAApiType.VIDEO_ENQUETE));
      put(FAApiType.SPRINT.typeName(), new FAApi(FAApiType.SPRINT));
      put(FAApiType.IMAGE.typeName(), new FAApi(FAApiType.IMAGE));
      put(FAApiType.PARTICIPATE.typeName(), new FAApi(FAApiType.PARTICIPATE));
      put(FAApiType.REFUSE.typeName(), new FAApi(FAApiType.REFUSE));
      put(FAApiType.ANSWERED.typeName(), new FAApi(FAApiType.ANSWERED));
      put(FAApiType.ANSWER_ERROR.typeName(), new FAApi(FAApiType.ANSWER_ERROR));
      put(FAApiType.ANNOUNCED.typeName(), new FAApi(FAApiType.ANNOUNCED));
      put(FAApiType.ANNOUNCE_ERROR.typeName(), new FAApi(FAApiType.ANNOUNCE_ERROR));
      put(FAApiType.ROULETTE.typeName(), new FAApi(FAApiType.ROULETTE));
      put(FAApiType.FINISH_SPRINT.typeName(), new FAApi(FAApiType.FINISH_SPRINT));
      put(FAApiType.INTERVIEW.typeName(), new FAApi(FAApiType.INTERVIEW));
      put(FAApiType.START_INTERVIEW.typeName(), new FAApi(FAApiType.START_INTERVIEW));
      put(FAApiType.END_INTERVIEW.typeName(), new FAApi(FAApiType.END_INTERVIEW));
      put(FAApiType.UPDATE_CANCEL.typeName(), new FAApi(FAApiType.UPDATE_CANCEL));
      put(FAApiType.INFORMATION.typeName(), new FAApi(FAApiType.INFORMATION));
      put(FAApiType.SETTING.typeName(), new FAApi(FAApiType.SETTING));
    }
  };

  public final FAApiType type;
  /**
   * Holds the decoded query parameters. A later duplicate key overwrites an earlier one, and
   * paramOf returns null for a key that is absent.
   */
  private Map<String, String> paramMap = new HashMap<>();

  /**
   * Create a FAApi instance from the given URL.
   * @param url the URL of target API.
   * @return an API instance if the URL can be successfully interpreted, an {@link FAApiType#UNKNOWN} instance otherwise.
   */
  public static FAApi of(String url) {
    FAApi api = null;
    // url must be non-null, since startsWith is called on it directly.
    if (url.startsWith(FAAPI_PREFIX)) {
      final String apiPortion = url.substring(FAAPI_PREFIX.length());
      final int slashPos = apiPortion.indexOf('/');
      final int questionPos = apiPortion.indexOf('?');
      // The type ends at whichever delimiter comes first. For "sprint/x?id=5", slashPos 6 is
      // before questionPos 8, giving "sprint". For "home?p=a/b", the '?' at 4 comes first, giving
      // "home". With neither delimiter, the whole remainder is the type.
      final String apiType =
          (slashPos >= 0 && (questionPos < 0 || slashPos < questionPos)) ? apiPortion.substring(0, slashPos) :
          (questionPos >= 0) ? apiPortion.substring(0, questionPos) : apiPortion;
      api = apiMap.get(apiType);
      if (api != null) {
        // Copying keeps the parameters parsed below out of the shared prototype in apiMap.
        api = api.clone();
      }
      if (api != null && questionPos >= 0) {
        String paramPortion = apiPortion.substring(questionPos + 1);
        // Takes one '&'-separated segment per pass. A trailing '&' ends the loop because start
        // then equals the length, and the empty segment produced by "&&" fails the key/value check
        // below.
        for (int start = 0; start < paramPortion.length();) {
          int ampPos = paramPortion.indexOf('&', start);
          String param = (ampPos >= 0) ? paramPortion.substring(start, ampPos) : paramPortion.substring(start);
          try {
            int equalPos = param.indexOf('=');
            // Only pairs with a non-empty key and a non-empty value are kept: "id=5" stores id to
            // 5, while "a=", "=5" and "flag" are dropped.
            if (0 < equalPos && equalPos < param.length() - 1) {
              String k = param.substring(0, equalPos);
              String v = param.substring(equalPos + 1);
              // URLDecoder turns '+' into a space and %XX escapes into UTF-8 characters. A
              // malformed escape throws IllegalArgumentException, which is not caught here and
              // propagates out of of.
              api.paramMap.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
          } catch (UnsupportedEncodingException e) {
            // never happen
            e.printStackTrace();
          }
          if (ampPos < 0) {
            break;
          }
          start = ampPos + 1;
        }
      }
    }
    // Covers both a URL without the prefix and an unknown type name, so of never returns null.
    if (api == null) {
      api = new FAApi(FAApiType.UNKNOWN);
    }
    return api;
  }

  public FAApi(FAApiType type) {
    this.type = type;
  }

  public String paramOf(String key) {
    return paramMap.get(key);
  }

  @Override
  protected FAApi clone() {
    // The copy starts with its own empty map, so putAll gives it the same entries without sharing
    // the map object.
    final FAApi dup = new FAApi(type);
    // note: shallow copy is enough
    dup.paramMap.putAll(paramMap);
    return dup;
  }

}
