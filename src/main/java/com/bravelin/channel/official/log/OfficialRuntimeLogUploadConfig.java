/*
 * Holds the settings for uploading runtime logs: a report switch and four credential and target
 * strings that default to empty. It offers a validity check and a printable form that hides the
 * secrets.
 */
package com.bravelin.channel.official.log;

import android.text.TextUtils;

public final class OfficialRuntimeLogUploadConfig {
  public boolean canReport;
  public String accessKeyId = "";
  public String accessKeySecret = "";
  public String endpoint = "";
  public String topicId = "";

  public boolean isValid() {
    return canReport
        && !TextUtils.isEmpty(accessKeyId)
        && !TextUtils.isEmpty(accessKeySecret)
        && !TextUtils.isEmpty(endpoint)
        && !TextUtils.isEmpty(topicId);
  }

  public String masked() {
    return "canReport=" + canReport
        + ", endpoint=" + safe(endpoint)
        + ", topicId=" + mask(topicId)
        + ", accessKeyId=" + mask(accessKeyId)
        + ", accessKeySecret=" + mask(accessKeySecret);
  }

  private static String safe(String value) {
    return value == null ? "" : value;
  }

  /**
   * Hides all but the ends of a value: empty stays empty, up to 8 characters becomes ****, and the
   * 10-character abcdefghij becomes abcd...ghij.
   */
  private static String mask(String value) {
    if (TextUtils.isEmpty(value)) {
      return "";
    }
    if (value.length() <= 8) {
      return "****";
    }
    return value.substring(0, 4) + "..." + value.substring(value.length() - 4);
  }
}
