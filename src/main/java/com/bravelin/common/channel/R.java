package com.bravelin.common.channel;

public final class R {
   private R() {      // 禁止外部实例化
   }
}
