/*
 * Holds the official channel's SDK settings as plain mutable fields with defaults.
 * ChannelInstaller builds one from the channel config, and only the keys it reads replace these
 * values.
 */
package com.bravelin.channel.official;

public final class OfficialSdkConfig {
    public String sdkVer = "1.1.1";
    public String channelVer = "1.1.1";
    public String clientType = "sy";
    public String clientVer = "1.1.1";
    public String domain = "gamevendor";

    public String aesKey = "";
    public String aesIv = "";
    public String rsaPublicKey = "";
    public String callbackScheme = "aegisofficial";

    public boolean enableEncrypt = true;
    public boolean enableDecrypt = true;
    public boolean enableVerifySign = true;
    public boolean enableDebugLog = false;
    /**
     * 为 true 时一次性模拟重置 skey 的响应。
     */
    public boolean mockResetSkeyResponseOnce = false;
}
