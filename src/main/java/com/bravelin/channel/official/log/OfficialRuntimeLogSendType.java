/*
 * Lists the reasons a runtime log upload is sent, each with a fixed integer code from 0 to 8, and
 * gives each reason a one-line label to put at the head of the uploaded text.
 */
package com.bravelin.channel.official.log;

public enum OfficialRuntimeLogSendType {
  INIT(0),
  OPEN_GM(1),
  INIT_FAILED(2),
  LOGIN_FAILED(3),
  PAY_FAILED(4),
  REACH_MAX(5),
  CRASH(6),
  REALNAME_FAILED(7),
  MEDIA_INIT_FAILED(8);

  private final int type;

  OfficialRuntimeLogSendType(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  /**
   * A null type gives an empty prefix, and every other label ends in a newline so that log text
   * can follow it directly.
   */
  public static String getUploadPrefix(OfficialRuntimeLogSendType sendType) {
    if (sendType == null) {
      return "";
    }

    switch (sendType) {
      case INIT:
        return "初始化发送日志\n";
      case OPEN_GM:
        return "打开客服发送日志\n";
      case INIT_FAILED:
        return "初始化异常发送日志\n";
      case LOGIN_FAILED:
        return "登录异常发送日志\n";
      case PAY_FAILED:
        return "支付异常发送日志\n";
      case REACH_MAX:
        return "超过存储限制发送日志\n";
      case CRASH:
        return "闪退发送日志\n";
      case REALNAME_FAILED:
        return "实名认证异常发送日志\n";
      case MEDIA_INIT_FAILED:
        return "媒体初始化异常发送日志\n";
      default:
        return "";
    }
  }
}
