/*
 * Runs one payment for the official channel. doPay stores the pay parameters and callback in
 * OfficialRequestCache, then commitBeforeShowPayUi submits the order through
 * OfficialSdk.commitPurchase. A stop-payprocess reply ends the flow right away with a toast, a
 * tracking event and a success callback. Otherwise the pay-center URL, query URL and transaction
 * number are pulled from the response by key lists, nested maps, raw JSON, regex and URL
 * heuristics. The pay-center URL gets goods, amount and trace-id query parameters, is merged back
 * into the cache, and opens OfficialPayWebActivity. Failures inside commitBeforeShowPayUi go
 * through notifyPayError.
 */
package com.bravelin.channel.official.service;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravelin.api.pay.IPayService;
import com.bravelin.channel.official.OfficialSdk;
import com.bravelin.channel.official.OfficialSdkResponse;
import com.bravelin.channel.official.core.OfficialOpHandler;
import com.bravelin.channel.official.core.OfficialRequestCache;
import com.bravelin.channel.official.log.OfficialRunLogCollector;
import com.bravelin.channel.official.model.OfficialPayEvent;
import com.bravelin.channel.official.model.OfficialPayResult;
import com.bravelin.channel.official.ui.OfficialPayWebActivity;
import com.bravelin.core.BraveLinSDK;
import com.bravelin.core.event.SecureEventBus;
import com.bravelin.core.log.LogUtils;
import com.bravelin.core.service.BasePayService;
import com.bravelin.core.service.CommonRequestFields;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 官方渠道支付服务实现
 */
public class OfficialPayService extends BasePayService {

    /**
     * Entry point for a payment. Null arguments become "" before they are logged, cached or sent.
     * The params and callback are cached before the app check, so the web page and later steps can
     * read them from OfficialRequestCache.
     */
    @Override
    protected void doPay(String prepareId, String productName, String amount, IPayService.Callback callback) {
        LogUtils.i(getClass().getName() + " pay start");
        OfficialRunLogCollector.get().reportPayStart();
        // A "request" event marks the start on the event bus; the matching "success" or "fail"
        // event is posted later by the commit callbacks or notifyPayError.
        SecureEventBus.post(new OfficialPayEvent(0, "request", valueOf(prepareId), "request"));

        Map<String, String> payParams = new HashMap<>();
        payParams.put("prepare_id", valueOf(prepareId));
        payParams.put("product_name", valueOf(productName));
        payParams.put("amount", valueOf(amount));

        OfficialRequestCache.get().setPayParams(payParams);
        OfficialRequestCache.get().setPayCallback(callback);

        Application app = BraveLinSDK.getApp();
        // With no Application there is no context to start the commit or the web activity, so the
        // flow fails with code -2 here and never reaches commitBeforeShowPayUi.
        if (app == null) {
            if (callback != null) callback.onError(-2, "app null", null);
            SecureEventBus.post(new OfficialPayEvent(-2, "app null", valueOf(prepareId), "fail"));
            return;
        }
        commitBeforeShowPayUi(app, payParams, callback);
    }

    /**
     * Builds the map handed to callback.onSuccess; the stop-payprocess branch adds payType and
     * tips to it.
     */
    private Map<String, Object> buildPublicPayResult(int code, String msg, String orderId) {
        return OfficialPayResult.of(code, msg, orderId).toPublicMap();
    }

    /**
     * 先提交下单，再根据响应结束支付流程（stop-payprocess）或打开支付页面。
     */
    private void commitBeforeShowPayUi(
            Application app,
            Map<String, String> payParams,
            IPayService.Callback callback
    ) {
        final String prepareId = valueOf(payParams.get("prepare_id"));
        // valueOf turned a missing key into "", so both a null and an empty prepare_id stop here
        // with code -2 before any network call.
        if (TextUtils.isEmpty(prepareId)) {
            notifyPayError(prepareId, -2, "prepare_id 为空", callback);
            return;
        }

        LogUtils.i("OfficialPayService commit-before-ui: prepare_id=" + prepareId);
        OfficialRunLogCollector.get().reportPayDoing();
        Map<String, String> commitExtras = new HashMap<>();
        commitExtras.put("prepare_id", prepareId);
        // trans_data is a JSON string built by buildAndroidCommitTransData, sent along with the
        // prepare_id.
        commitExtras.put("trans_data", buildAndroidCommitTransData());
        OfficialSdk.commitPurchase(app, prepareId, commitExtras, new OfficialSdk.Callback() {
            @Override
            public void onSuccess(OfficialSdkResponse response) {
                // A null response is reported as code -2; a response that is not ok keeps its own
                // code. An empty message falls back to the default order-failed text.
                if (response == null || !response.isOk()) {
                    int code = response == null ? -2 : response.code;
                    String msg = (response == null) ? "下单失败" : response.msg;
                    if (TextUtils.isEmpty(msg)) msg = "下单失败";
                    notifyPayError(prepareId, code, msg, callback);
                    return;
                }
                // Stop-payprocess means the server finished the purchase without a pay page. An
                // empty tip from OfficialOpHandler falls back to the default success text.
                if (isStopPayProcessResponse(response)) {
                    final String tips = resolveStopPayTips(response);
                    final String finalTips = TextUtils.isEmpty(tips) ? "支付成功" : tips;
                    // The transaction number is looked up in the parsed data first, then in the
                    // raw body, trying the keys in the order listed.
                    String transNo = resolveString(response.data, "trans_no", "transNo", "mht_trans_no", "app_trans_no", "transaction_no");
                    if (TextUtils.isEmpty(transNo)) {
                        transNo = resolveStringFromRaw(response.raw, "trans_no", "transNo", "mht_trans_no", "app_trans_no", "transaction_no");
                    }
                    // The toast is posted to the main looper, so it shows whatever thread delivers
                    // this callback.
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(app.getApplicationContext(), finalTips, Toast.LENGTH_SHORT).show());
                    // purchase_success is tracked only when a transaction number was found. Its
                    // order_id is that number, not the prepareId.
                    if (TextUtils.isEmpty(transNo)) {
                        LogUtils.w("purchase_success skip: stop-payprocess trans_no empty");
                    } else {
                        Map<String, Object> eventParams = new HashMap<>();
                        eventParams.put("order_id", transNo);
                        eventParams.put("pay_type", "stop-payprocess");
                        eventParams.put("product_name", valueOf(payParams.get("product_name")));
                        eventParams.put("amount", valueOf(payParams.get("amount")));
                        LogUtils.i("purchase_success event={order_id=" + eventParams.get("order_id")
                                + ", pay_type=" + eventParams.get("pay_type")
                                + ", product_name=" + eventParams.get("product_name")
                                + ", amount=" + eventParams.get("amount") + "}");
                        BraveLinSDK.trackEvent("purchase_success", eventParams);
                    }
                    // The public result carries prepareId as its order id. It is built and
                    // returned even when tracking was skipped.
                    Map<String, Object> publicResult = buildPublicPayResult(0, "ok", prepareId);
                    publicResult.put("payType", "stop-payprocess");
                    publicResult.put("tips", finalTips);
                    if (callback != null) callback.onSuccess(publicResult);
                    SecureEventBus.post(new OfficialPayEvent(0, "ok", prepareId, "success"));
                    // The cached callback is cleared once the flow has reported its result.
                    OfficialRequestCache.get().setPayCallback(null);
                    return;
                }
                // The first non-empty value wins, in the order the keys are listed. Data is
                // searched before raw, and raw before the pattern guesses below.
                String payCenterUrl = resolveString(response.data,
                        "paycenter_url", "pay_center_url", "payCenterUrl",
                        "pay_url", "payUrl",
                        "payment_url", "paymentUrl",
                        "h5_url", "h5Url",
                        "jump_url", "jumpUrl",
                        "redirect_url", "redirectUrl",
                        "url");
                String queryUrl = resolveString(response.data, "query_url", "queryUrl", "query_trans_url", "queryTransUrl");
                String transNo = resolveString(response.data, "trans_no", "transNo", "mht_trans_no", "app_trans_no", "transaction_no");
                if (TextUtils.isEmpty(payCenterUrl)) {
                    payCenterUrl = resolveStringFromRaw(response.raw,
                            "paycenter_url", "pay_center_url", "payCenterUrl",
                            "pay_url", "payUrl",
                            "payment_url", "paymentUrl",
                            "h5_url", "h5Url",
                            "jump_url", "jumpUrl",
                            "redirect_url", "redirectUrl",
                            "url");
                }
                if (TextUtils.isEmpty(queryUrl)) {
                    queryUrl = resolveStringFromRaw(response.raw, "query_url", "queryUrl", "query_trans_url", "queryTransUrl");
                }
                if (TextUtils.isEmpty(transNo)) {
                    transNo = resolveStringFromRaw(response.raw, "trans_no", "transNo", "mht_trans_no", "app_trans_no", "transaction_no");
                }

                // 按响应内容规则启发式匹配（不依赖厂商字段名）
                if (TextUtils.isEmpty(payCenterUrl)) {
                    payCenterUrl = guessPaycenterUrl(response.data, response.raw);
                }
                if (TextUtils.isEmpty(queryUrl)) {
                    queryUrl = guessQueryUrl(response.data, response.raw);
                }

                // The data dump is capped at 2000 characters by safeDataDump, so large responses
                // stay readable in the log.
                LogUtils.i("OfficialPayService commit response keys=" + (response.data == null ? "null" : response.data.keySet())
                        + " data=" + safeDataDump(response.data)
                        + " paycenterUrl=" + payCenterUrl
                        + " queryUrl=" + queryUrl
                        + " transNo=" + transNo);

                // Without a pay-center URL there is nothing to open, so the flow fails with code
                // -2 instead of launching an empty page.
                if (TextUtils.isEmpty(payCenterUrl)) {
                    LogUtils.w("OfficialPayService paycenter url empty, raw=" + response.raw);
                    notifyPayError(prepareId, -2, "支付地址为空", callback);
                    return;
                }

                String finalPayUrl = appendPayParamsToPaycenterUrl(
                        payCenterUrl,
                        payParams.get("product_name"),
                        payParams.get("amount")
                );
                // The merged copy keeps the original prepare_id, product_name and amount. It adds
                // the final URL and, only when found, query_url and trans_no, then replaces the
                // cached params.
                Map<String, String> merged = new HashMap<>(payParams);
                merged.put("paycenter_url", finalPayUrl);
                if (!TextUtils.isEmpty(queryUrl)) merged.put("query_url", queryUrl);
                if (!TextUtils.isEmpty(transNo)) merged.put("trans_no", transNo);
                OfficialRequestCache.get().setPayParams(merged);

                logPayUrlDetails(finalPayUrl);
                Intent intent = OfficialPayWebActivity.createIntent(app, finalPayUrl, queryUrl, prepareId, transNo);
                // NEW_TASK is needed because the activity is started from an Application context
                // rather than an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(intent);
            }

            @Override
            public void onError(int code, String msg, Throwable tr) {
                // Transport or SDK errors keep their code. An empty message is replaced with the
                // default order-failed text.
                String safeMsg = TextUtils.isEmpty(msg) ? "下单失败" : msg;
                notifyPayError(prepareId, code, safeMsg, callback);
            }
        });
    }

    /**
     * Shared failure exit: reports to the callback if present, posts a "fail" event with the same
     * code and message, and clears the cached callback.
     */
    private void notifyPayError(
            String prepareId,
            int code,
            String msg,
            IPayService.Callback callback
    ) {
        if (callback != null) callback.onError(code, msg, null);
        SecureEventBus.post(new OfficialPayEvent(code, msg, prepareId, "fail"));
        OfficialRequestCache.get().setPayCallback(null);
    }

    private boolean isStopPayProcessResponse(OfficialSdkResponse response) {
        return OfficialOpHandler.isStopPayProcess(response);
    }

    private String resolveStopPayTips(OfficialSdkResponse response) {
        return OfficialOpHandler.resolveTips(response);
    }

    private String valueOf(String s) {
        return s == null ? "" : s;
    }

    private String appendPayParamsToPaycenterUrl(String payCenterUrl, String productName, String amount) {
        String base = normalizeUrl(valueOf(payCenterUrl).trim());
        if (TextUtils.isEmpty(base)) return "";
        StringBuilder builder = new StringBuilder(base);
        String encodedName = encodeValue(productName);
        String encodedAmount = encodeValue(amount);
        // The launch trace id comes from CommonRequestFields, so the pay page can be tied to this
        // launch.
        String encodedTraceId = encodeValue(CommonRequestFields.getOrCreateLaunchTraceId());

        if (!TextUtils.isEmpty(encodedName)) {
            builder.append(base.contains("?") ? "&" : "?");
            builder.append("goods_name=").append(encodedName);
            // base is updated after each step so the next "?" or "&" check sees the parameters
            // already appended.
            base = builder.toString();
        }
        if (!TextUtils.isEmpty(encodedAmount)) {
            builder = new StringBuilder(base);
            builder.append(base.contains("?") ? "&" : "?");
            builder.append("trans_amt=").append(encodedAmount);
            base = builder.toString();
        }
        if (!TextUtils.isEmpty(encodedTraceId)) {
            builder = new StringBuilder(base);
            builder.append(base.contains("?") ? "&" : "?");
            builder.append("ss_trace_id=").append(encodedTraceId);
        }
        return builder.toString();
    }

    /**
     * Logging only: it reads back the appended query parameters. Any parse failure is caught so
     * logging can never stop the page from opening.
     */
    private void logPayUrlDetails(String payUrl) {
        if (TextUtils.isEmpty(payUrl)) return;
        try {
            Uri uri = Uri.parse(payUrl);
            String goodsName = uri.getQueryParameter("goods_name");
            String transAmt = uri.getQueryParameter("trans_amt");
            String ssTraceId = uri.getQueryParameter("ss_trace_id");
            String transData = uri.getQueryParameter("trans_data");
            LogUtils.i("OfficialPayService launch pay web url=" + payUrl
                    + " | goods_name=" + valueOf(goodsName)
                    + " | trans_amt=" + valueOf(transAmt)
                    + " | ss_trace_id=" + valueOf(ssTraceId)
                    + " | has_trans_data=" + !TextUtils.isEmpty(transData));
        } catch (Throwable tr) {
            LogUtils.w("OfficialPayService parse pay url failed: " + tr + ", url=" + payUrl);
        }
    }

    private String normalizeUrl(String value) {
        if (TextUtils.isEmpty(value)) return "";
        if (value.startsWith("//")) {
            return "https:" + value;
        }
        return value;
    }

    /**
     * Values are encoded as UTF-8 form text, so a space becomes "+". If encoding throws, the raw
     * value is used.
     */
    private String encodeValue(String value) {
        if (TextUtils.isEmpty(value)) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Throwable ignored) {
            return value;
        }
    }

    /**
     * 递归解析响应字段，兼容厂商字段位于 content_obj / content 嵌套层。
     */
    private String resolveString(Map<String, Object> data, String... keys) {
        // Search order: the whole map through resolveFromMap, which also scans deeper levels; then
        // content_obj; then content, which may be a map or a JSON string.
        if (data == null || data.isEmpty() || keys == null) return "";
        String direct = resolveFromMap(data, keys);
        if (!TextUtils.isEmpty(direct)) return direct;

        Object contentObj = data.get("content_obj");
        if (contentObj instanceof Map) {
            Map<String, Object> nested = (Map<String, Object>) contentObj;
            String nestedValue = resolveFromMap(nested, keys);
            if (!TextUtils.isEmpty(nestedValue)) return nestedValue;
        }

        Object content = data.get("content");
        if (content instanceof Map) {
            Map<String, Object> nested = (Map<String, Object>) content;
            String nestedValue = resolveFromMap(nested, keys);
            if (!TextUtils.isEmpty(nestedValue)) return nestedValue;
        } else if (content instanceof String) {
            String nestedValue = resolveStringFromJsonString((String) content, keys);
            if (!TextUtils.isEmpty(nestedValue)) return nestedValue;
        }
        return "";
    }

    /**
     * All keys are tried at this level first, in the given order. Only then are values scanned in
     * the map's iteration order: nested maps, maps inside collections, and strings parsed as JSON
     * objects. Non-string values are turned into text, e.g. 123 becomes "123".
     */
    private String resolveFromMap(Map<String, Object> source, String... keys) {
        if (source == null || source.isEmpty() || keys == null) return "";
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) continue;
            Object value = source.get(key);
            if (value != null && !TextUtils.isEmpty(String.valueOf(value))) {
                return String.valueOf(value);
            }
        }
        // 深度扫描：兼容字段不在一级、位于嵌套 Map / 列表 / JSON 字符串中的场景
        for (Object value : source.values()) {
            if (value instanceof Map) {
                String nested = resolveFromMap((Map<String, Object>) value, keys);
                if (!TextUtils.isEmpty(nested)) return nested;
            } else if (value instanceof Collection) {
                Collection<?> collection = (Collection<?>) value;
                for (Object item : collection) {
                    if (item instanceof Map) {
                        String nested = resolveFromMap((Map<String, Object>) item, keys);
                        if (!TextUtils.isEmpty(nested)) return nested;
                    }
                }
            } else if (value instanceof String) {
                String nested = resolveStringFromJsonString((String) value, keys);
                if (!TextUtils.isEmpty(nested)) return nested;
            }
        }
        return "";
    }

    /**
     * Only top-level keys of a JSON object are read. optString turns numbers into text. A string
     * that is not a JSON object throws, which is caught and yields "".
     */
    private String resolveStringFromJsonString(String jsonLike, String... keys) {
        if (TextUtils.isEmpty(jsonLike) || keys == null) return "";
        try {
            JSONObject object = new JSONObject(jsonLike);
            for (String key : keys) {
                if (TextUtils.isEmpty(key)) continue;
                String value = object.optString(key, "");
                if (!TextUtils.isEmpty(value)) return value;
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * If the raw body parses as a JSON object, a key found there wins. Otherwise each key is tried
     * with a regex, which still works on bodies that are not a valid JSON object.
     */
    private String resolveStringFromRaw(String raw, String... keys) {
        if (TextUtils.isEmpty(raw) || keys == null) return "";
        String fromJson = resolveStringFromJsonString(raw, keys);
        if (!TextUtils.isEmpty(fromJson)) return fromJson;
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) continue;
            String extracted = extractByRegex(raw, key);
            if (!TextUtils.isEmpty(extracted)) return extracted;
        }
        return "";
    }

    private String extractByRegex(String raw, String key) {
        try {
            // Pattern.quote makes the key match literally. Only quoted string values with no
            // embedded quote match, e.g. "trans_no" : "T1" yields T1, but a numeric value is not
            // matched.
            Pattern pattern = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]+)\"");
            Matcher matcher = pattern.matcher(raw);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Candidates are every value collected from data, plus the raw body last. A payHomePage.html
     * address in any candidate beats a paycenter address. A match ends at a quote, an apostrophe
     * or whitespace.
     */
    private String guessPaycenterUrl(Map<String, Object> data, String raw) {
        List<String> candidates = collectAllStringValues(data);
        if (!TextUtils.isEmpty(raw)) candidates.add(raw);
        // 规则：出现 payHomePage.html 的地址优先
        for (String text : candidates) {
            String url = matchUrl(text, "(https?:)?//[^\"'\\s]*payHomePage\\.html[^\"'\\s]*");
            if (!TextUtils.isEmpty(url)) return normalizeUrl(url);
        }
        // 规则：收银台域名常见关键词
        for (String text : candidates) {
            String url = matchUrl(text, "(https?:)?//[^\"'\\s]*paycenter[^\"'\\s]*");
            if (!TextUtils.isEmpty(url) && url.contains("html")) return normalizeUrl(url);
        }
        return "";
    }

    private String guessQueryUrl(Map<String, Object> data, String raw) {
        List<String> candidates = collectAllStringValues(data);
        if (!TextUtils.isEmpty(raw)) candidates.add(raw);
        for (String text : candidates) {
            // The first URL that has "/query" somewhere after the host is taken, scanning
            // candidates in collection order.
            String url = matchUrl(text, "(https?:)?//[^\"'\\s]*/query[^\"'\\s]*");
            if (!TextUtils.isEmpty(url)) return normalizeUrl(url);
        }
        return "";
    }

    /**
     * The regex is compiled on each call, and group 0 returns the whole matched URL. Bad input
     * gives "" and never throws.
     */
    private String matchUrl(String text, String regex) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(regex)) return "";
        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                return matcher.group();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    private List<String> collectAllStringValues(Map<String, Object> data) {
        List<String> out = new ArrayList<>();
        collectAllStringValuesInternal(data, out, new HashSet<>());
        return out;
    }

    /**
     * The guard is a HashSet keyed by equals, so a value equal to one already visited is skipped.
     * Repeated identical strings are therefore collected once.
     */
    private void collectAllStringValuesInternal(Object node, List<String> out, Set<Object> guard) {
        if (node == null || out == null || guard == null) return;
        if (guard.contains(node)) return;
        guard.add(node);
        if (node instanceof String) {
            String s = (String) node;
            if (!TextUtils.isEmpty(s)) {
                out.add(s);
            }
            // 如果字符串本身是 JSON，再尝试提取关键字段
            String fromJson = resolveStringFromJsonString(
                    s,
                    "paycenter_url", "payCenterUrl", "pay_url", "payUrl",
                    "query_url", "queryUrl", "trans_no", "transNo"
            );
            // A string that is itself a JSON object also adds the first of the listed keys it
            // holds, right after the string itself.
            if (!TextUtils.isEmpty(fromJson)) out.add(fromJson);
            return;
        }
        if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            for (Object v : map.values()) {
                collectAllStringValuesInternal(v, out, guard);
            }
            return;
        }
        if (node instanceof Collection) {
            for (Object v : (Collection<?>) node) {
                collectAllStringValuesInternal(v, out, guard);
            }
            return;
        }
        // Other leaf values such as numbers or booleans are added as text, e.g. 100 becomes "100".
        out.add(String.valueOf(node));
    }

    /**
     * Builds a log-only dump through JSONObject, falling back to the map's toString; either form
     * is cut to 2000 characters with a truncation marker.
     */
    private String safeDataDump(Map<String, Object> data) {
        if (data == null) return "null";
        try {
            String json = new JSONObject(data).toString();
            int max = 2000;
            return json.length() > max ? json.substring(0, max) + "...(truncated)" : json;
        } catch (Throwable ignored) {
            String raw = String.valueOf(data);
            int max = 2000;
            return raw.length() > max ? raw.substring(0, max) + "...(truncated)" : raw;
        }
    }

    /**
     * Returns false for every pay type.
     */
    @Override
    public boolean supports(String payType) {
        return false;
    }

    /**
     * Builds the trans_data payload for the commit with nppa_reviewing set to 0. The literal
     * fallback gives the same JSON if building throws.
     */
    private String buildAndroidCommitTransData() {
        try {
            JSONObject transData = new JSONObject();
            transData.put("nppa_reviewing", 0);
            return transData.toString();
        } catch (Throwable ignored) {
            return "{\"nppa_reviewing\":0}";
        }
    }

    /**
     * Does nothing, so cached params and callback in OfficialRequestCache are left as they are.
     */
    @Override
    public void release() {
    }

}
