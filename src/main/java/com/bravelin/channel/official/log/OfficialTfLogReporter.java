/*
 * Sends attribution events to the channel's tf_log endpoint and skips a repeat once an event has
 * succeeded for the same event, platform and id. report checks and copies its input on the
 * caller's thread, then queues send on one daemon worker. send builds the common body, adds tf_
 * fields read from loosely named params, stamps a time, signs and posts through postLog, and
 * judges success by the JSON code in the reply. A SharedPreferences file keeps keys already sent,
 * and an in-memory set holds keys whose send is running.
 */
package com.bravelin.channel.official.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bravelin.channel.official.OfficialEndpoints;
import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.core.OfficialNetworkCompat;
import com.bravelin.channel.official.core.OfficialRequestUtil;
import com.bravelin.channel.official.core.OfficialSession;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.service.CommonRequestFields;
import com.bravelin.core.service.TfLogReporter;
import com.bravelin.network.HttpMethod;
import com.bravelin.network.NetworkDispatcher;
import com.bravelin.network.SFGameRequest;
import com.bravelin.network.SFGameResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class OfficialTfLogReporter implements TfLogReporter {
  private static final String TAG = "OfficialTfLogReporter";
  private static final String SP_NAME = "sfgame_tf_log";

  /**
   * Holds the dedup keys of sends in progress. A key is added just before the try block and
   * removed in its finally, so a failed send never blocks a later retry.
   */
  private final Set<String> inFlight = Collections.newSetFromMap(new ConcurrentHashMap<>());
  private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "sfgame-tflog-sender");
    t.setDaemon(true);
    return t;
  });

  private static final OfficialTfLogReporter INSTANCE = new OfficialTfLogReporter();

  private OfficialTfLogReporter() {}

  public static OfficialTfLogReporter get() {
    return INSTANCE;
  }

  @Override
  public void report(String event, int platformId, String deviceId, Map<String, Object> params) {
    final String finalEvent = safe(event);
    if (TextUtils.isEmpty(finalEvent) || platformId <= 0) {
      return;
    }
    final Map<String, Object> frozenParams = params == null ? null : new HashMap<>(params);
    sender.execute(() -> send(finalEvent, platformId, safe(deviceId), frozenParams));
  }

  private void send(String event, int platformId, String deviceId, Map<String, Object> params) {
    Context app = BraveLinSDK.getApp();
    if (app == null) {
      LogUtils.w("OfficialTfLogReporter skip: app context missing, event=" + event);
      return;
    }
    String sdkVer = OfficialSdk.getConfig() == null ? "1.1.1" : OfficialSdk.getConfig().sdkVer;
    Map<String, String> body = OfficialRequestUtil.buildCommonParams(app, sdkVer);
    // An explicit device id wins over device_id from the common params; with neither, nothing is
    // sent and nothing is recorded.
    String finalDeviceId = firstNonEmpty(deviceId, body.get("device_id"));
    if (TextUtils.isEmpty(finalDeviceId)) {
      LogUtils.w("OfficialTfLogReporter skip: tf_device_id missing, event=" + event + ", platformId=" + platformId);
      return;
    }

    // Only activate, register and pay_success can get an id, so other events have an empty key and
    // are sent every time. For example, register on platform 3 by user u100 gives
    // tf:register:3:u100.
    String dedupId = resolveDedupId(event, finalDeviceId, params);
    String dedupKey = buildDedupKey(event, platformId, dedupId);
    if (!TextUtils.isEmpty(dedupKey) && isReported(app, dedupKey)) {
      LogUtils.i("OfficialTfLogReporter skip: already reported, event=" + event
          + ", platformId=" + platformId + ", dedupId=" + dedupId);
      return;
    }
    if (!TextUtils.isEmpty(dedupKey) && !inFlight.add(dedupKey)) {
      LogUtils.i("OfficialTfLogReporter skip: in-flight, event=" + event
          + ", platformId=" + platformId + ", dedupId=" + dedupId);
      return;
    }

    boolean ok = false;
    try {
      body.put("tf_event", event);
      body.put("tf_platform", String.valueOf(platformId));
      body.put("tf_device_id", finalDeviceId);

      String token = OfficialSession.get().getToken();
      putIfNotEmpty(body, "ltoken", token);

      // A user id is added only for register and pay_success, and params take priority over the
      // session's user id.
      if ("register".equals(event) || "pay_success".equals(event)) {
        String userId = firstNonEmpty(readObj(params, "tf_user_id", "user_id", "uid"), OfficialSession.get().getUserId());
        putIfNotEmpty(body, "tf_user_id", userId);
      }
      String openId = readObj(params, "tf_channel_openid", "channel_openid", "openid");
      putIfNotEmpty(body, "tf_channel_openid", openId);

      String orderId = readObj(params, "tf_order_id", "order_id", "orderId", "orderNo", "trade_no");
      putIfNotEmpty(body, "tf_order_id", orderId);
      String amount = readObj(params, "tf_amount", "amount", "payAmount", "pay_amount");
      putIfNotEmpty(body, "tf_amount", amount);
      String currency = readObj(params, "tf_currency", "currency");
      // A pay_success without a currency is reported as CNY; other events send a currency only
      // when one is given.
      if ("pay_success".equals(event)) {
        currency = firstNonEmpty(currency, "CNY");
      }
      putIfNotEmpty(body, "tf_currency", currency);

      String ext = resolveExt(params);
      putIfNotEmpty(body, "tf_ext", ext);

      // ts and every tf_ field must be in body before buildSign runs, since the sign covers the
      // body as it stands; sign and sign_type are added afterwards.
      body.put("ts", String.valueOf(System.currentTimeMillis()));
      String signKey = CommonRequestFields.getOrCreateSessionSignKey();
      // Built only for the log line below; the sign that is sent comes from buildSign.
      String signSource = buildSignSource(body, signKey);
      String sign = OfficialRequestUtil.buildSign(body);
      body.put("sign", sign);
      body.put("sign_type", "md5");
      // The sign source ends with the session sign key; keep the key out of the log.
      String loggedSignSource = TextUtils.isEmpty(signSource)
          ? signSource
          : signSource.substring(0, signSource.length() - signKey.length()) + "****";
      LogUtils.i("OfficialTfLogReporter tf_log sign source: " + shorten(loggedSignSource));
      LogUtils.i("OfficialTfLogReporter tf_log sign md5=" + sign
          + ", event=" + event + ", app_id=" + body.get("app_id")
          + ", channel_id=" + body.get("channel_id")
          + ", tf_platform=" + body.get("tf_platform"));

      SFGameResponse<String> response = postLog(OfficialEndpoints.resolveUrl(OfficialEndpoints.UrlType.TF_LOG), body, sdkVer);
      // A null response or an empty body leaves code at -1, which counts as failure.
      String s = response == null ? "" : safe(response.rawBody);
      int code = -1;
      if (!TextUtils.isEmpty(s)) {
        // A body that is not JSON throws here and lands in the catch, so the send counts as
        // failed.
        JSONObject obj = new JSONObject(s);
        code = obj.optInt("code", -1);
        obj.optString("msg", "");
      }
      // Success needs a positive HTTP status and a JSON code of 200 or 0. Only then is the key
      // stored, so a failure is sent again by the next report with the same id.
      ok = response != null && response.httpCode > 0 && (code == 200 || code == 0);
      if (ok && !TextUtils.isEmpty(dedupKey)) {
        markReported(app, dedupKey);
      }
    } catch (Throwable tr) {
      LogUtils.w("OfficialTfLogReporter send exception: event=" + event + ", platformId=" + platformId + ", tr=" + tr);
    } finally {
      if (!TextUtils.isEmpty(dedupKey)) {
        inFlight.remove(dedupKey);
      }
      if (!ok) {
        LogUtils.w("OfficialTfLogReporter send failed: event=" + event + ", platformId=" + platformId);
      }
    }
  }

  /**
   * Posts a log body, already signed, to url the way every log of this channel goes: POST,
   * no retry, 8 s timeout, no cache, common headers. Also used by OfficialRunLogCollector.
   */
  static SFGameResponse<String> postLog(String url, Map<String, String> body, String sdkVer) {
    SFGameRequest req = new SFGameRequest();
    req.setUrl(url);
    req.setMethod(HttpMethod.POST);
    // There is no retry and an 8 s timeout. A failed tf_log leaves its key unmarked, so a later
    // report call sends it again.
    req.setRetryCount(0);
    req.setTimeoutMs(8000);
    // The body already holds the common params and its own sign, so the request is told to skip
    // adding them.
    req.setSkipSignature(true);
    req.setSkipCommonParams(true);
    OfficialNetworkCompat.setDisableCacheIfSupported(req, true);
    Map<String, String> headers = OfficialRequestUtil.buildCommonHeaders(sdkVer, null);
    if (headers != null) {
      for (Map.Entry<String, String> e : headers.entrySet()) {
        if (!TextUtils.isEmpty(e.getKey()) && e.getValue() != null) {
          req.addHeader(e.getKey(), e.getValue());
        }
      }
    }
    req.getParams().clear();
    req.getParams().putAll(body);
    return NetworkDispatcher.dispatchResponse(req, String.class).execute();
  }

  /**
   * Picks the id that makes a report unique: the device for activate, the user for register
   * (params first, then session), and the order for pay_success. Other events, or a missing id,
   * give an empty string, which turns dedup off.
   */
  private String resolveDedupId(String event, String deviceId, Map<String, Object> params) {
    if ("activate".equals(event)) {
      return deviceId;
    }
    if ("register".equals(event)) {
      return firstNonEmpty(readObj(params, "tf_user_id", "user_id", "uid"), OfficialSession.get().getUserId());
    }
    if ("pay_success".equals(event)) {
      return readObj(params, "tf_order_id", "order_id", "orderId", "orderNo", "trade_no");
    }
    return "";
  }

  /**
   * Any empty part gives an empty key, which send treats as no dedup.
   */
  private static String buildDedupKey(String event, int platformId, String dedupId) {
    if (TextUtils.isEmpty(event) || platformId <= 0 || TextUtils.isEmpty(dedupId)) {
      return "";
    }
    return "tf:" + event + ":" + platformId + ":" + dedupId;
  }

  /**
   * Reads the flag with a default of false, so keys never stored count as not yet reported.
   */
  private static boolean isReported(Context context, String key) {
    if (context == null || TextUtils.isEmpty(key)) {
      return false;
    }
    SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    return sp.getBoolean(key, false);
  }

  private static void markReported(Context context, String key) {
    if (context == null || TextUtils.isEmpty(key)) {
      return;
    }
    SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    // commit writes before it returns, so the next queued send on the worker already sees the key.
    sp.edit().putBoolean(key, true).commit();
  }

  private static String resolveExt(Map<String, Object> params) {
    String ext = readObj(params, "tf_ext");
    if (!TextUtils.isEmpty(ext)) {
      return ext;
    }
    return "";
  }

  private static boolean isStandardKey(String key) {
    return "tf_user_id".equals(key) || "user_id".equals(key) || "uid".equals(key)
        || "tf_channel_openid".equals(key) || "channel_openid".equals(key) || "openid".equals(key)
        || "tf_order_id".equals(key) || "order_id".equals(key) || "orderId".equals(key)
        || "orderNo".equals(key) || "trade_no".equals(key)
        || "tf_amount".equals(key) || "amount".equals(key) || "payAmount".equals(key) || "pay_amount".equals(key)
        || "tf_currency".equals(key) || "currency".equals(key)
        || "tf_ext".equals(key);
  }

  private static void putIfNotEmpty(Map<String, String> map, String key, String value) {
    if (map == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
      return;
    }
    map.put(key, value);
  }

  /**
   * Tries the keys in order and returns the first value whose trimmed String.valueOf is not empty.
   * For example, order_id " " with orderNo A1 gives A1. Null params give empty.
   */
  private static String readObj(Map<String, Object> params, String... keys) {
    if (params == null || keys == null) {
      return "";
    }
    for (String key : keys) {
      if (TextUtils.isEmpty(key)) {
        continue;
      }
      Object value = params.get(key);
      if (value == null) {
        continue;
      }
      String text = String.valueOf(value).trim();
      if (!text.isEmpty()) {
        return text;
      }
    }
    return "";
  }

  private static String firstNonEmpty(String... values) {
    if (values == null) {
      return "";
    }
    for (String value : values) {
      if (!TextUtils.isEmpty(value)) {
        return value;
      }
    }
    return "";
  }

  private static String shorten(String value) {
    if (value == null) {
      return "";
    }
    if (value.length() <= 300) {
      return value;
    }
    return value.substring(0, 300) + "...(truncated)";
  }

  private static String safe(String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * Sorts entries by key, drops sign, sign_type, null keys and empty values, joins the rest as
   * key=value& and ends with the sign key. For example, app_id 9 and ts 5 with key K give
   * app_id=9&ts=5&K. An empty map, an empty key or nothing left after filtering gives empty.
   */
  private static String buildSignSource(Map<String, String> params, String signKey) {
    if (params == null || params.isEmpty() || TextUtils.isEmpty(signKey)) {
      return "";
    }
    TreeMap<String, String> filtered = new TreeMap<>();
    for (Map.Entry<String, String> e : params.entrySet()) {
      String key = e.getKey();
      String value = e.getValue();
      if (key == null || "sign".equals(key) || "sign_type".equals(key) || TextUtils.isEmpty(value)) {
        continue;
      }
      filtered.put(key, value);
    }
    if (filtered.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : filtered.entrySet()) {
      sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
    }
    sb.append(signKey);
    return sb.toString();
  }
}
