/*
 * Maps a numeric CHI code, given as an int or a string, to an enum constant, and falls back to
 * Invalid for anything it cannot match.
 */
package com.braridex.sprint;

import android.text.TextUtils;

/**
 * This enum represents the type of the specified CHI.
 */
public enum ChiMulti {

  Invalid(-1), Normal1on1(0), Multi(1), FirstMulti(2), Video(3);

  public final int value;
  private ChiMulti(int value) {
    this.value = value;
  }

  /**
   * Null, empty or non-numeric input keeps -1, and so does a number that matches no constant: for
   * example "7" parses but valueOf still returns Invalid.
   */
  public static ChiMulti of(final String str) {
    int value = -1;
    if (!TextUtils.isEmpty(str)) {
      try {
        value = Integer.parseInt(str);
      } catch (NumberFormatException e) {
        // not a number: keep -1 (Invalid)
      }
    }
    return valueOf(value);
  }

  public static ChiMulti valueOf(final int value) {
    for (ChiMulti m : ChiMulti.values()) {
      if (m.value == value) {
        return m;
      }
    }
    return ChiMulti.Invalid;
  }

}
