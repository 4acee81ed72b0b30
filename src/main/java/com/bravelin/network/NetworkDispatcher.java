/*
 * Runs each HTTP request through one pipeline. It merges common params and signs them, builds the
 * URL, and serves GET requests from cache when it can. It then checks a per-host circuit breaker
 * and rate limiter and sends the request over HttpURLConnection, retrying with exponential
 * backoff. After that it parses the {code,message,data} body, writes the cache, logs, and reports
 * through the configured listener and SecureEventBus. Callers get a cancelable handle from
 * dispatchResponse or dispatch: enqueue runs the pipeline on NetworkExecutor and delivers on the
 * main thread or the worker, while execute blocks the caller. A CallState shared by the handle and
 * the pipeline carries cancellation, which is checked between steps and while streaming bodies.
 * RATE_LIMITER and CIRCUIT_BREAKER are static, so every request to the same host shares their
 * state.
 */
package com.bravelin.network;

import android.os.Handler;
import android.os.Looper;

import com.bravelin.core.event.SecureEventBus;
import com.bravelin.core.log.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络统一调度
 * 默认策略：后端独立结构 {code,message,data}，GET/HEAD 幂等重试
 *
 * 该类是整个网络框架的核心：
 * - 统一请求生命周期（签名→缓存→熔断→限流→重试→解析→回调）
 * - 通过 EventBus 统一上报请求结果事件
 */
public class NetworkDispatcher {
    // 按域名/域名key做限流
    private static final RateLimiter RATE_LIMITER = new RateLimiter();
    // 按域名/域名key做熔断
    private static final CircuitBreaker CIRCUIT_BREAKER = new CircuitBreaker();
    // 统一回调到主线程的 Handler
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 执行可取消请求并返回统一响应对象。
     *
     * @param request 请求对象
     * @param clz     业务数据类型
     * @param <T>     数据泛型
     * @return 可取消调用句柄
     */
    public static <T> SFGameCall<SFGameResponse<T>> dispatchResponse(final SFGameRequest request, final Class<T> clz) {
        // Each handle owns one CallState, so enqueue, execute and cancel on this handle share a
        // single cancel flag. A second enqueue replaces the stored future, so cancel then
        // interrupts only the latest task, although the shared flag stops both.
        return new SFGameCall<SFGameResponse<T>>() {
            private final CallState state = new CallState();

            @Override
            public void enqueue(final Callback<SFGameResponse<T>> callback) {
                // The future is kept so cancel can interrupt the worker. The check inside the task
                // covers a cancel that arrived before the task started; in that case no callback
                // is delivered at all.
                state.future = NetworkExecutor.get().submit(() -> {
                    if (state.isCanceled()) return;
                    // executeInternal turns failures into a response with a negative code instead
                    // of throwing, and deliverResponse only calls onSuccess, so callbacks
                    // registered here receive errors through onSuccess.
                    SFGameResponse<T> resp = executeInternal(request, clz, state);
                    deliverResponse(request, callback, resp, state);
                });
            }

            @Override
            public SFGameResponse<T> execute() {
                // Runs synchronously on the calling thread, including any backoff sleeps between
                // retries; a handle already canceled returns a code -4 response without touching
                // the network.
                if (state.isCanceled()) return canceledResponse();
                return executeInternal(request, clz, state);
            }

            @Override
            public void cancel() {
                // The flag is set before interrupting, so the worker's own checks see it even when
                // the interrupt comes too late to matter; interrupting ends a backoff sleep early.
                state.cancel();
                // Read into a local because the field is volatile and stays null when enqueue was
                // never called.
                Future<?> future = state.future;
                if (future != null) future.cancel(true);
            }

            @Override
            public boolean isCanceled() {
                return state.isCanceled();
            }
        };
    }

    /**
     * 执行可取消请求并仅返回业务数据。
     *
     * @param request 请求对象
     * @param clz     业务数据类型
     * @param <T>     数据泛型
     * @return 可取消调用句柄
     */
    public static <T> SFGameCall<T> dispatch(final SFGameRequest request, final Class<T> clz) {
        // Wraps a dispatchResponse handle and unwraps only the data; cancel and isCanceled
        // delegate, so both handles share the same CallState.
        final SFGameCall<SFGameResponse<T>> call = dispatchResponse(request, clz);
        return new SFGameCall<T>() {
            @Override
            public void enqueue(final Callback<T> callback) {
                call.enqueue(new Callback<SFGameResponse<T>>() {
                    @Override
                    public void onSuccess(SFGameResponse<T> res) {
                        if (callback != null) {
                            // Code and message are dropped here, so a dispatcher-produced failure
                            // such as circuit open (-2) reaches this callback as onSuccess(null).
                            callback.onSuccess(res == null ? null : res.data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // For handles built by dispatchResponse this never fires, because
                        // deliverResponse only calls onSuccess.
                        if (callback != null) callback.onError(e);
                    }
                });
            }

            @Override
            public T execute() {
                SFGameResponse<T> res = call.execute();
                // Same unwrapping for the blocking path; failures come back as null data rather
                // than an exception.
                return res == null ? null : res.data;
            }

            @Override
            public void cancel() {
                call.cancel();
            }

            @Override
            public boolean isCanceled() {
                return call.isCanceled();
            }
        };
    }

    /**
     * 合并公共参数并处理签名开关。
     *
     * @param request 请求对象
     */
    private static void prepareRequest(SFGameRequest request) {
        // A null request is left for executeInternal to report as code -1.
        if (request == null) return;
        // 1) 合并公共参数
        Map<String, Object> merged = new HashMap<String, Object>();
        if (request.isSkipCommonParams() == false) {
            merged.putAll(NetworkConfig.getCommonParams());
        }
        // Request params are put after common params, so a request key wins over a common key of
        // the same name: common {v=1} plus request {v=2} leaves v=2.
        merged.putAll(request.getParams());
        // The request's own map is cleared and refilled in place, so buildUrl, writeBody and the
        // logs all see the merged params afterwards.
        request.getParams().clear();
        request.getParams().putAll(merged);
        // 2) 最后统一签名
        if (request.isSkipSignature() == false) {
            // Signing runs last so it covers the merged common params, and it must run before
            // buildUrl because the GET query string is built from these params.
            SignatureInterceptor.sign(request);
        }
    }

    /**
     * 分发响应到主线程或调用线程。
     *
     * @param request  请求对象
     * @param callback 回调对象
     * @param resp     响应对象
     * @param state    调用状态
     * @param <T>      数据泛型
     */
    private static <T> void deliverResponse(SFGameRequest request, SFGameCall.Callback<SFGameResponse<T>> callback, SFGameResponse<T> resp, CallState state) {
        // Without a callback the request still runs and still posts its events inside
        // executeInternal; only delivery is skipped.
        if (callback == null) return;
        // A cancel that lands after the response is ready suppresses delivery, even though the
        // event was already posted.
        if (state != null && state.isCanceled()) return;
        CallbackThread t = resolveCallbackThread(request);
        // MAIN posts to the main looper, so the callback runs later; any other policy runs it
        // directly on the NetworkExecutor worker thread.
        if (t == CallbackThread.MAIN) {
            MAIN_HANDLER.post(() -> callback.onSuccess(resp));
        } else {
            callback.onSuccess(resp);
        }
    }

    /**
     * 解析回调线程策略（优先级：request > config）。
     *
     * @param request 请求对象
     * @return 回调线程策略
     */
    private static CallbackThread resolveCallbackThread(SFGameRequest request) {
        // A per-request policy wins; a null one falls back to the global NetworkConfig setting.
        if (request != null && request.getCallbackThread() != null) {
            return request.getCallbackThread();
        }
        return NetworkConfig.getCallbackThread();
    }

    /**
     * 统一执行网络请求主流程。
     *
     * @param request 请求对象
     * @param clz     业务数据类型
     * @param <T>     数据泛型
     * @return 统一响应对象
     */
    private static <T> SFGameResponse<T> executeInternal(SFGameRequest request, Class<T> clz, CallState state) {
        // 流程概览：
        // 1) 请求前处理（公共参数、签名）
        // 2) 缓存命中判断
        // 3) 熔断 + 限流
        // 4) 发起请求（带重试/限流/熔断）
        // 5) 统一解析 + 缓存写入
        // 6) 事件上报 + 回调
        long start = System.currentTimeMillis();
        // This object collects the breaker, limiter and exception results; a successful attempt
        // replaces it with the object returned by executeOnce.
        SFGameResponse<T> resp = new SFGameResponse<T>();
        resp.startMs = start;
        // A null request returns code -1 without logging or posting an event.
        if (request == null) {
            resp.code = -1;
            resp.message = "request is null";
            return finishResponse(resp, start);
        }
        try {
            // Checked before prepareRequest, so a call canceled in time leaves the request's
            // params unmodified.
            if (state != null && state.isCanceled()) return finishResponse(canceledResponse(), start);
            prepareRequest(request);
            // The URL is built after prepareRequest so the GET query contains the merged and
            // signed params; the cache key is the method plus this full URL, so different param
            // values map to different cache entries.
            String url = buildUrl(request);
            String cacheKey = buildCacheKey(request, url);
            long now = System.currentTimeMillis();
            logRequestStart(request, url);
            // The cache is read before the breaker and limiter, so a cache hit neither uses a rate
            // slot nor changes breaker state.
            if (isCacheable(request)) {
                NetworkCache.Entry entry = NetworkCache.getWithDisk(cacheKey, now);
                if (entry != null) {
                    // The stored raw body is parsed again on every hit, against the caller's clz.
                    SFGameResponse<T> cacheResp = buildResponseFromCache(entry, clz);
                    cacheResp.fromCache = true;
                    finishResponse(cacheResp, start);
                    logRequestEnd(request, url, cacheResp);
                    postEvent(request, cacheResp);
                    return cacheResp;
                }
            }
            // Per-request values below zero mean "unset" and fall back to NetworkConfig, as
            // resolveRetryCount shows.
            int maxRetry = resolveRetryCount(request);
            long backoff = resolveRetryBackoffMs(request);
            // attempt counts retries already made, starting at 0. With maxRetry 2 a retryable
            // request is tried at attempt 0, 1 and 2, so at most three sends happen.
            int attempt = 0;
            while (true) {
                if (state != null && state.isCanceled()) return canceledResponse();
                // 熔断检查
                String key = resolvePolicyKey(request, url);
                if (NetworkConfig.isCircuitBreakerEnabled()) {
                    // The breaker is checked before the limiter, so an open circuit rejects the
                    // request without consuming a rate slot.
                    if (!CIRCUIT_BREAKER.allowRequest(key,
                            NetworkConfig.getCircuitBreakerFailureThreshold(),
                            NetworkConfig.getCircuitBreakerOpenMs())) {
                        // Negative codes here are produced locally: -1 failure, -2 circuit open,
                        // -3 rate limited, -4 canceled.
                        resp.code = -2;
                        resp.message = "circuit open";
                        resp.retryCount = attempt;
                        finishResponse(resp, start);
                        logRequestEnd(request, url, resp);
                        postEvent(request, resp);
                        return resp;
                    }
                }
                // 限流检查
                if (NetworkConfig.isRateLimitEnabled()) {
                    // tryAcquire runs on every pass of the loop, so a request that retries takes
                    // one slot per attempt from the window.
                    if (!RATE_LIMITER.tryAcquire(key,
                            NetworkConfig.getRateLimitMax(),
                            NetworkConfig.getRateLimitWindowMs())) {
                        resp.code = -3;
                        resp.message = "rate limited";
                        resp.retryCount = attempt;
                        finishResponse(resp, start);
                        logRequestEnd(request, url, resp);
                        postEvent(request, resp);
                        return resp;
                    }
                }
                if (state != null && state.isCanceled()) return finishResponse(canceledResponse(), start);
                try {
                    // executeOnce throws only on connection, IO or URL errors; HTTP error statuses
                    // return normally with httpCode set.
                    resp = executeOnce(request, clz, url, state);
                    resp.retryCount = attempt;
                    if (state != null && state.isCanceled()) return finishResponse(canceledResponse(), start);
                    if (NetworkConfig.isCircuitBreakerEnabled()) {
                        // Breaker failure means HTTP 5xx or a negative business code. Because code
                        // falls back to httpCode, a 200 reply with body {"code":-1} counts as a
                        // failure, while a 404 with no code counts as a success.
                        if (resp.httpCode >= 500 || resp.code < 0) {
                            CIRCUIT_BREAKER.recordFailure(key,
                                    NetworkConfig.getCircuitBreakerFailureThreshold(),
                                    NetworkConfig.getCircuitBreakerOpenMs());
                        } else {
                            CIRCUIT_BREAKER.recordSuccess(key);
                        }
                    }
                    // Only 2xx bodies are cached, whatever their business code, and the write
                    // happens before the retry decision.
                    if (isCacheable(request) && resp.rawBody != null && resp.httpCode >= 200 && resp.httpCode < 300) {
                        NetworkCache.put(cacheKey, resp.rawBody, resp.httpCode, System.currentTimeMillis(), NetworkConfig.getCacheTtlMs());
                    }
                    // Retrying a response needs both a retryable status (408, 429 or 5xx) and a
                    // retryable method with attempts left; otherwise the response, even a 5xx, is
                    // returned as it is.
                    if (shouldRetryResponse(request, resp, attempt)) {
                        if (canRetry(request, attempt, maxRetry)) {
                            // Retry-After is honored only on this path; the exception path passes
                            // 0.
                            sleepBackoff(attempt, resp.retryAfterMs, backoff);
                            attempt++;
                            continue;
                        }
                    }
                    finishResponse(resp, start);
                    logRequestEnd(request, url, resp);
                    postEvent(request, resp);
                    return resp;
                } catch (Exception e) {
                    // A cancel during streaming usually surfaces here as the
                    // InterruptedIOException thrown by readAll or the body writers, and is turned
                    // into a canceled response.
                    if (state != null && state.isCanceled()) return finishResponse(canceledResponse(), start);
                    if (NetworkConfig.isCircuitBreakerEnabled()) {
                        // Every exception counts as a breaker failure, including timeouts and DNS
                        // errors.
                        CIRCUIT_BREAKER.recordFailure(key,
                                NetworkConfig.getCircuitBreakerFailureThreshold(),
                                NetworkConfig.getCircuitBreakerOpenMs());
                    }
                    // A POST without retryOnPost never retries here, per isRetryableMethod.
                    if (canRetry(request, attempt, maxRetry)) {
                        sleepBackoff(attempt, 0, backoff);
                        attempt++;
                        continue;
                    }
                    // Reached only after retries are exhausted or not allowed; the error type is
                    // derived from the exception class.
                    resp.code = -1;
                    resp.message = e.toString();
                    resp.retryCount = attempt;
                    resp.errorType = classifyError(e);
                    // 出错时回退到缓存（如果存在）
                    if (isCacheable(request) && NetworkConfig.isCacheFallbackOnError()) {
                        NetworkCache.Entry entry = NetworkCache.getWithDisk(cacheKey, System.currentTimeMillis());
                        if (entry != null) {
                            SFGameResponse<T> cacheResp = buildResponseFromCache(entry, clz);
                            cacheResp.fromCache = true;
                            cacheResp.retryCount = attempt;
                            resp = cacheResp;
                        }
                    }
                    finishResponse(resp, start);
                    logRequestEnd(request, url, resp);
                    postEvent(request, resp);
                    return resp;
                }
            }
        } catch (Exception e) {
            // Covers failures outside the retry loop, such as from prepareRequest or buildUrl; the
            // URL is rebuilt through safeBuildUrl because buildUrl may be what threw.
            if (state != null && state.isCanceled()) return finishResponse(canceledResponse(), start);
            // 单请求兜底：避免异常泄露到上层
            resp.code = -1;
            resp.message = e.toString();
            resp.errorType = classifyError(e);
            finishResponse(resp, start);
            logRequestEnd(request, request == null ? "" : safeBuildUrl(request), resp);
            postEvent(request, resp);
            return resp;
        }
    }

    /**
     * 打印请求发起日志。
     *
     * @param request 请求对象
     * @param url     最终 URL
     */
    private static void logRequestStart(SFGameRequest request, String url) {
        // Params and header values are logged verbatim, capped at 1200 and 800 characters.
        if (request == null) return;
        HttpMethod method = request.getMethod() == null ? HttpMethod.GET : request.getMethod();
        int paramCount = request.getParams() == null ? 0 : request.getParams().size();
        int headerCount = request.getHeaders() == null ? 0 : request.getHeaders().size();
        String paramsData = stringifyMap(request.getParams(), 1200);
        String headersData = stringifyMap(request.getHeaders(), 800);
        String bodyMeta = requestBodyMeta(request);
        String bodyData = requestBodyPreview(request, 1200);
        LogUtils.i("[NET] -> " + method.name() + " " + url
                + " params=" + paramCount
                + " headers=" + headerCount
                + " timeout=" + request.getTimeoutMs() + "ms"
                + " " + bodyMeta
                + " paramsData=" + paramsData
                + " bodyData=" + bodyData
                + " headersData=" + headersData
        );
    }

    /**
     * 打印请求结束日志。
     *
     * @param request 请求对象
     * @param url     最终 URL
     * @param resp    响应对象
     */
    private static void logRequestEnd(SFGameRequest request, String url, SFGameResponse<?> resp) {
        // Runs for every completed path except the null-request and early-cancel returns.
        if (request == null || resp == null) return;
        HttpMethod method = request.getMethod() == null ? HttpMethod.GET : request.getMethod();
        StringBuilder sb = new StringBuilder();
        sb.append("[NET] <- ");
        sb.append(method.name()).append(" ").append(url);
        sb.append(" http=").append(resp.httpCode);
        sb.append(" code=").append(resp.code);
        sb.append(" cost=").append(resp.durationMs).append("ms");
        sb.append(" retry=").append(resp.retryCount);
        sb.append(" cache=").append(resp.fromCache);
        sb.append(" canceled=").append(resp.canceled);
        if (resp.errorType != null) sb.append(" errorType=").append(resp.errorType);
        LogUtils.i(sb.toString());
    }

    /**
     * 安全构建 URL（用于异常兜底）。
     *
     * @param request 请求对象
     * @return URL 或空字符串
     */
    private static String safeBuildUrl(SFGameRequest request) {
        // Throwable is caught so that logging on the failure path cannot raise a second error.
        try {
            return buildUrl(request);
        } catch (Throwable ignore) {
            return "";
        }
    }

    // 文本化 map（可截断），用于日志输出
    private static String stringifyMap(Map<?, ?> map, int maxLen) {
        // Null and empty maps both print as {}.
        if (map == null || map.isEmpty()) return "{}";
        String s = String.valueOf(map);
        if (s.length() <= maxLen) return s;
        // Math.max guards a negative limit; a 2000-character map with maxLen 1200 keeps the first
        // 1200 characters plus the suffix.
        return s.substring(0, Math.max(0, maxLen)) + "...(truncated)";
    }

    /**
     * 请求体元信息（长度/文件数）。
     *
     * @param request 请求对象
     * @return 描述字符串
     */
    private static String requestBodyMeta(SFGameRequest request) {
        if (request == null) return "";
        // jsonLen counts characters, not UTF-8 bytes, so it can differ from the Content-Length
        // sent.
        String jsonBody = request.getJsonBody();
        byte[] bodyBytes = request.getBodyBytes();
        int fileCount = request.getFiles() == null ? 0 : request.getFiles().size();
        int jsonLen = jsonBody == null ? 0 : jsonBody.length();
        int bytesLen = bodyBytes == null ? 0 : bodyBytes.length;
        return "jsonLen=" + jsonLen + " bytesLen=" + bytesLen + " files=" + fileCount;
    }

    /**
     * 请求体预览（可截断）。
     *
     * @param request 请求对象
     * @param maxLen  最大长度
     * @return 文本预览
     */
    private static String requestBodyPreview(SFGameRequest request, int maxLen) {
        if (request == null) return "";
        String jsonBody = request.getJsonBody();
        // The JSON body is previewed before raw bytes; files are not previewed.
        if (jsonBody != null && !jsonBody.isEmpty()) {
            if (jsonBody.length() <= maxLen) return jsonBody;
            return jsonBody.substring(0, Math.max(0, maxLen)) + "...(truncated)";
        }
        byte[] bodyBytes = request.getBodyBytes();
        if (bodyBytes != null && bodyBytes.length > 0) {
            // The bytes are decoded as UTF-8 only for display, so binary bodies show replacement
            // characters.
            String s = new String(bodyBytes, StandardCharsets.UTF_8);
            if (s.length() <= maxLen) return s;
            return s.substring(0, Math.max(0, maxLen)) + "...(truncated)";
        }
        return "";
    }

    /**
     * 单次请求执行（不含重试/缓存/熔断）。
     *
     * @param request 请求对象
     * @param clz     业务数据类型
     * @param url     最终 URL
     * @param <T>     数据泛型
     * @return 统一响应对象
     * @throws Exception 网络异常
     */
    private static <T> SFGameResponse<T> executeOnce(SFGameRequest request, Class<T> clz, String url, CallState state) throws Exception {
        // 单次请求：仅执行一次连接与解析，不包含重试逻辑
        SFGameResponse<T> resp = new SFGameResponse<T>();
        // A new connection is opened for every attempt; timeouts come from the request.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(request.getMethod().name());
        conn.setConnectTimeout(request.getConnectTimeoutMs());
        conn.setReadTimeout(request.getReadTimeoutMs());

        // Caller headers are applied before the body is written, so setDefaultContentType sees and
        // keeps a caller-supplied Content-Type.
        for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
            conn.setRequestProperty(h.getKey(), h.getValue());
        }

        // Only POST writes a body; other methods send the URL and headers alone.
        if (HttpMethod.POST == request.getMethod()) {
            conn.setDoOutput(true);
            writeBody(conn, request, state);
        }

        // getResponseCode sends the request and blocks until the status line arrives.
        resp.httpCode = conn.getResponseCode();
        // Non-2xx responses are read from the error stream, which can be null; readAll then yields
        // an empty string.
        InputStream is = (resp.httpCode >= 200 && resp.httpCode < 300)
                ? conn.getInputStream() : conn.getErrorStream();
        resp.rawBody = readAll(is, state);
        // Read for every response but used only when shouldRetryResponse triggers a retry.
        resp.retryAfterMs = parseRetryAfterMs(conn);

        // Parsing fills code, message and data; httpCode is already set, so parseBody can use it
        // as the fallback code.
        parseBody(resp, clz);
        return resp;
    }

    /**
     * 是否允许缓存。
     *
     * @param request 请求对象
     * @return true 表示允许缓存
     */
    private static boolean isCacheable(SFGameRequest request) {
        // Only GET is cached, and only when the global switch is on and the request has not opted
        // out.
        if (!NetworkConfig.isCacheEnabled()) return false;
        if (request != null && request.isDisableCache()) return false;
        return HttpMethod.GET == request.getMethod();
    }

    /**
     * 构建缓存 key。
     *
     * @param request 请求对象
     * @param url     最终 URL
     * @return 缓存 key
     */
    private static String buildCacheKey(SFGameRequest request, String url) {
        HttpMethod method = request.getMethod() == null ? HttpMethod.GET : request.getMethod();
        return method.name() + " " + url;
    }

    /**
     * 解析熔断/限流使用的策略 key。
     *
     * @param request 请求对象
     * @param url     最终 URL
     * @return key
     */
    private static String resolvePolicyKey(SFGameRequest request, String url) {
        try {
            if (url != null && url.startsWith("http")) {
                URL u = new URL(url);
                if (u.getHost() != null && !u.getHost().isEmpty()) return u.getHost();
            }
        } catch (Exception ignore) {
        }
        String domainKey = request.getDomainKey();
        return domainKey == null || domainKey.isEmpty() ? "default" : domainKey;
    }

    /**
     * 是否允许重试。
     *
     * @param request    请求对象
     * @param attempt    当前重试次数
     * @param maxRetries 最大重试次数
     * @return true 表示允许重试
     */
    private static boolean canRetry(SFGameRequest request, int attempt, int maxRetries) {
        // attempt counts retries already done, so maxRetries 0 never retries.
        if (!isRetryableMethod(request)) return false;
        return attempt < maxRetries;
    }

    /**
     * 判断当前请求方法是否允许重试。
     *
     * @param request 请求对象
     * @return true 表示允许重试
     */
    private static boolean isRetryableMethod(SFGameRequest request) {
        HttpMethod method = request.getMethod();
        // A null method is treated like GET and may retry.
        if (method == null) return true;
        if (HttpMethod.GET == method || HttpMethod.HEAD == method) return true;
        return HttpMethod.POST == method && request.isRetryOnPost();
    }

    /**
     * 执行退避等待（指数退避或 Retry-After 优先）。
     *
     * @param attempt      当前重试次数
     * @param retryAfterMs 服务端建议等待时间
     * @param backoffMs    基础退避毫秒
     */
    private static void sleepBackoff(int attempt, long retryAfterMs, long backoffMs) {
        // A negative Retry-After is ignored; with both values zero there is no sleep.
        if (retryAfterMs < 0) retryAfterMs = 0;
        if (backoffMs <= 0 && retryAfterMs <= 0) return;
        // Exponential backoff: a base of 500 ms at attempt 2 sleeps 500 * 4 = 2000 ms, and a
        // Retry-After of 3 seconds raises that to 3000 ms.
        long sleep = backoffMs * (1L << Math.max(0, attempt));
        if (retryAfterMs > 0) sleep = Math.max(sleep, retryAfterMs);
        try {
            Thread.sleep(sleep);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 从缓存构建响应对象。
     *
     * @param entry 缓存条目
     * @param clz   业务数据类型
     * @param <T>   数据泛型
     * @return 响应对象
     */
    private static <T> SFGameResponse<T> buildResponseFromCache(NetworkCache.Entry entry, Class<T> clz) {
        SFGameResponse<T> resp = new SFGameResponse<T>();
        // A cache entry holds only status and body, so retry and timing fields come from the
        // caller path.
        resp.httpCode = entry.httpCode;
        resp.rawBody = entry.rawBody;
        parseBody(resp, clz);
        return resp;
    }

    /**
     * 构建最终 URL（含 baseUrl 与 GET 参数）。
     *
     * @param request 请求对象
     * @return 最终 URL
     * @throws Exception 编码异常
     */
    private static String buildUrl(SFGameRequest request) throws Exception {
        // URLs starting with "http" are used as they are; others are joined to a base URL.
        String url = request.getUrl() == null ? "" : request.getUrl();
        if (!url.startsWith("http")) {
            String baseUrl = request.getBaseUrl();
            if (baseUrl == null || baseUrl.isEmpty()) {
                // Without an explicit base URL the domain key is resolved through DomainManager.
                baseUrl = DomainManager.resolve(request.getDomainKey());
            }
            if (baseUrl != null && baseUrl.length() > 0) {
                if (baseUrl.endsWith("/") && url.startsWith("/")) {
                    url = baseUrl.substring(0, baseUrl.length() - 1) + url;
                } else if (!baseUrl.endsWith("/") && !url.startsWith("/")) {
                    url = baseUrl + "/" + url;
                } else {
                    url = baseUrl + url;
                }
            }
        }
        // GET params go into the query, joined with & when the URL already has a ?; POST params
        // are sent in the body by writeBody.
        if (HttpMethod.GET == request.getMethod() && !request.getParams().isEmpty()) {
            String query = encodeParams(request.getParams());
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        return url;
    }

    /**
     * 参数编码为 query 字符串。
     *
     * @param params 参数列表
     * @return 编码后的 query 字符串
     * @throws Exception 编码异常
     */
    private static String encodeParams(Map<String, Object> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            // Keys and values are URL-encoded as UTF-8, so spaces become +, and a null value is
            // sent as the text "null".
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * 读取输入流并转为字符串。
     *
     * @param is 输入流
     * @return 响应文本
     * @throws Exception IO 异常
     */
    private static String readAll(InputStream is, CallState state) throws Exception {
        // A missing stream yields an empty body, which still counts as non-null for caching.
        if (is == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops line terminators, so multi-line bodies are joined without newlines;
        // cancellation is checked once per line.
        while ((line = br.readLine()) != null) {
            if (state != null && state.isCanceled()) {
                throw new InterruptedIOException("canceled");
            }
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    /**
     * 把 rawBody 解析成统一响应结构。
     * 该方法只做“统一解析”，不包含具体业务处理。
     *
     * @param resp 响应对象
     * @param clz  业务数据类型
     * @param <T>  数据泛型
     */
    private static <T> void parseBody(SFGameResponse<T> resp, Class<T> clz) {
        // A null body leaves code and data untouched and marks the response unparsed.
        if (resp.rawBody == null) {
            resp.parsed = false;
            return;
        }
        NetworkConfig.JsonParser parser = NetworkConfig.getJsonParser();
        // A configured parser takes priority; if it returns null the built-in JSONObject parsing
        // runs instead.
        if (parser != null) {
            SFGameResponse<T> parsed = parser.parse(resp.rawBody, clz);
            if (parsed != null) {
                resp.code = parsed.code;
                resp.message = parsed.message;
                resp.data = parsed.data;
                resp.parsed = true;
                return;
            }
        }
        try {
            JSONObject obj = new JSONObject(resp.rawBody);
            // A missing "code" defaults to the HTTP status, so a 404 with body {"message":"x"}
            // ends with code 404.
            resp.code = obj.optInt("code", resp.httpCode);
            resp.message = obj.optString("message", "");
            Object dataObj = obj.opt("data");
            resp.data = parseData(dataObj, clz);
            resp.parsed = true;
        } catch (Exception ignore) {
            resp.parsed = false;
            if (clz == String.class) {
                resp.data = clz.cast(resp.rawBody);
            }
        }
    }

    /**
     * 根据目标类型解析 data 字段。
     *
     * @param dataObj data 字段对象
     * @param clz     目标类型
     * @param <T>     数据泛型
     * @return 解析后的对象
     * @throws Exception 解析异常
     */
    @SuppressWarnings("unchecked")
    private static <T> T parseData(Object dataObj, Class<T> clz) throws Exception {
        // A String target takes any data value as text; a Map target takes a JSON object; other
        // targets need a JSON object and are filled by reflection. Arrays and scalars for
        // non-String targets give null.
        if (dataObj == null || clz == null) return null;
        if (clz == String.class) {
            return (T) String.valueOf(dataObj);
        }
        if (clz == Map.class && dataObj instanceof JSONObject) {
            return (T) jsonToMap((JSONObject) dataObj);
        }
        if (dataObj instanceof JSONObject) {
            return jsonToObject((JSONObject) dataObj, clz);
        }
        return null;
    }

    /**
     * JSONObject 转 Map。
     *
     * @param obj JSON 对象
     * @return Map 结果
     */
    private static Map<String, Object> jsonToMap(JSONObject obj) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object val = obj.opt(key);
            // Nested objects are converted recursively, while arrays are kept as their JSON text.
            if (val instanceof JSONObject) {
                map.put(key, jsonToMap((JSONObject) val));
            } else if (val instanceof JSONArray) {
                map.put(key, val.toString());
            } else {
                map.put(key, val);
            }
        }
        return map;
    }

    /**
     * 规范化 JSONObject 到实体类（按字段名匹配）。
     *
     * @param obj JSON 对象
     * @param clz 目标类型
     * @param <T> 数据泛型
     * @return 实例对象
     * @throws Exception 反射异常
     */
    private static <T> T jsonToObject(JSONObject obj, Class<T> clz) throws Exception {
        // Needs an accessible no-arg constructor; if instantiation fails, the exception reaches
        // parseBody's catch and the response is marked unparsed.
        T instance = clz.newInstance();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object val = obj.opt(key);
            try {
                // Fields are matched by the exact JSON key among fields declared on clz itself,
                // not on superclasses; values are the raw org.json objects, and any key that has
                // no field or whose value does not fit the field type is skipped without error.
                Field f = clz.getDeclaredField(key);
                f.setAccessible(true);
                f.set(instance, val);
            } catch (Throwable ignore) {
            }
        }
        return instance;
    }

    /**
     * 写入 POST 请求体。
     *
     * @param conn    HTTP 连接
     * @param request 请求对象
     * @throws Exception IO 异常
     */
    private static void writeBody(HttpURLConnection conn, SFGameRequest request, CallState state) throws Exception {
        // Body priority is files (multipart), then the JSON body, then raw bytes, then
        // form-encoded params; only one of them is sent.
        if (!request.getFiles().isEmpty()) {
            writeMultipart(conn, request, state);
            return;
        }
        if (request.getJsonBody() != null) {
            byte[] bytes = request.getJsonBody().getBytes(StandardCharsets.UTF_8);
            setDefaultContentType(conn, "application/json");
            // Content-Length is set from the encoded byte count, not the string length.
            conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            writeWithProgress(conn.getOutputStream(), bytes, request.getProgressListener(), state);
            return;
        }
        if (request.getBodyBytes() != null) {
            byte[] bytes = request.getBodyBytes();
            setDefaultContentType(conn, "application/octet-stream");
            conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            writeWithProgress(conn.getOutputStream(), bytes, request.getProgressListener(), state);
            return;
        }
        // The form fallback always writes a body; with no params it sends zero bytes with
        // Content-Length 0.
        String body = encodeParams(request.getParams());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        setDefaultContentType(conn, "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
        writeWithProgress(conn.getOutputStream(), bytes, request.getProgressListener(), state);
    }

    /**
     * 分块写入 body 并触发进度回调。
     *
     * @param os       输出流
     * @param data     写入的数据
     * @param progress 进度监听
     * @throws Exception IO 异常
     */
    private static void writeWithProgress(OutputStream os, byte[] data, SFGameRequest.ProgressListener progress, CallState state) throws Exception {
        // Progress is reported after each 4096-byte chunk: a 10000-byte body reports 4096, 8192
        // and 10000 against a total of 10000. Closing the stream ends the request body before the
        // response is read.
        BufferedOutputStream bos = new BufferedOutputStream(os);
        long total = data.length;
        int offset = 0;
        int chunk = 4096;
        while (offset < data.length) {
            if (state != null && state.isCanceled()) {
                throw new InterruptedIOException("canceled");
            }
            int len = Math.min(chunk, data.length - offset);
            bos.write(data, offset, len);
            offset += len;
            if (progress != null) progress.onProgress(offset, total);
        }
        bos.flush();
        bos.close();
    }

    /**
     * 以 multipart/form-data 方式写入 body。
     * 该方法按字段顺序拼接 form-data，包含文本与文件两部分。
     *
     * @param conn    HTTP 连接
     * @param request 请求对象
     * @throws Exception IO 异常
     */
    private static void writeMultipart(HttpURLConnection conn, SFGameRequest request, CallState state) throws Exception {
        // The boundary is taken from the current time in milliseconds.
        String boundary = "AegisBoundary" + System.currentTimeMillis();
        setDefaultContentType(conn, "multipart/form-data; boundary=" + boundary);
        BufferedOutputStream os = new BufferedOutputStream(conn.getOutputStream());
        // The total is precomputed by rebuilding the same part strings, so any format change here
        // must also be made in estimateMultipartSize or progress will not end exactly at total.
        long total = estimateMultipartSize(boundary, request);
        long written = 0;
        SFGameRequest.ProgressListener progress = request.getProgressListener();
        // Text fields are written before files; values are concatenated as strings, so a null
        // value becomes "null".
        for (Map.Entry<String, Object> e : request.getParams().entrySet()) {
            if (state != null && state.isCanceled()) throw new InterruptedIOException("canceled");
            String part = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                    + e.getValue() + "\r\n";
            byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
            os.write(bytes);
            written += bytes.length;
            if (progress != null) progress.onProgress(written, total);
        }
        for (Map.Entry<String, File> e : request.getFiles().entrySet()) {
            if (state != null && state.isCanceled()) throw new InterruptedIOException("canceled");
            File f = e.getValue();
            // Null files are skipped, just as in the size estimate.
            if (f == null) continue;
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + f.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n";
            byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
            os.write(headBytes);
            written += headBytes.length;
            if (progress != null) progress.onProgress(written, total);
            // The file is streamed in 4096-byte chunks, and the stream is closed before the cancel
            // exception is thrown.
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(f));
            byte[] buf = new byte[4096];
            int n;
            while ((n = fis.read(buf)) != -1) {
                if (state != null && state.isCanceled()) {
                    fis.close();
                    throw new InterruptedIOException("canceled");
                }
                os.write(buf, 0, n);
                written += n;
                if (progress != null) progress.onProgress(written, total);
            }
            fis.close();
            byte[] tail = "\r\n".getBytes(StandardCharsets.UTF_8);
            os.write(tail);
            written += tail.length;
            if (progress != null) progress.onProgress(written, total);
        }
        // The closing delimiter carries the trailing "--" that ends the multipart body.
        String end = "--" + boundary + "--\r\n";
        byte[] endBytes = end.getBytes(StandardCharsets.UTF_8);
        os.write(endBytes);
        written += endBytes.length;
        if (progress != null) progress.onProgress(written, total);
        os.flush();
        os.close();
    }

    /**
     * 设置默认 Content-Type（仅当业务未显式设置时生效）。
     *
     * @param conn HTTP 连接
     * @param contentType 默认类型
     */
    private static void setDefaultContentType(HttpURLConnection conn, String contentType) {
        if (conn == null || contentType == null || contentType.isEmpty()) return;
        // Caller headers were already applied in executeOnce, so an explicit Content-Type always
        // wins over this default.
        String current = conn.getRequestProperty("Content-Type");
        if (current == null || current.isEmpty()) {
            conn.setRequestProperty("Content-Type", contentType);
        }
    }

    // Retry-After 头（秒）转毫秒，无效时返回 0
    private static long parseRetryAfterMs(HttpURLConnection conn) {
        try {
            // Only integer seconds are supported: "3" gives 3000 ms, while an HTTP-date or other
            // non-numeric value fails parsing and gives 0.
            String v = conn.getHeaderField("Retry-After");
            if (v == null) return 0;
            v = v.trim();
            if (v.isEmpty()) return 0;
            long sec = Long.parseLong(v);
            if (sec < 0) return 0;
            return sec * 1000L;
        } catch (Throwable ignore) {
            return 0;
        }
    }

    /**
     * Only the HTTP status decides: 408, 429 and all of 5xx qualify; business codes in the body
     * are not consulted.
     */
    private static boolean shouldRetryResponse(SFGameRequest request, SFGameResponse<?> resp, int attempt) {
        if (resp == null) return false;
        int code = resp.httpCode;
        if (code == 429 || code == 408) return true;
        if (code >= 500 && code < 600) return true;
        return false;
    }

    /**
     * A negative per-request value means unset, so 0 is a valid override that disables retries.
     */
    private static int resolveRetryCount(SFGameRequest request) {
        if (request != null && request.getRetryCount() >= 0) return request.getRetryCount();
        return NetworkConfig.getRetryCount();
    }

    private static long resolveRetryBackoffMs(SFGameRequest request) {
        if (request != null && request.getRetryBackoffMs() >= 0) return request.getRetryBackoffMs();
        return NetworkConfig.getRetryBackoffMs();
    }

    /**
     * Timing fields are left unset here; most callers wrap this in finishResponse.
     */
    private static SFGameResponse canceledResponse() {
        SFGameResponse<Object> resp = new SFGameResponse<Object>();
        resp.code = -4;
        resp.message = "canceled";
        resp.canceled = true;
        return resp;
    }

    /**
     * Overwrites startMs and clamps durationMs at 0 if the wall clock moved backwards.
     */
    private static <T> SFGameResponse<T> finishResponse(SFGameResponse<T> resp, long start) {
        if (resp == null) return null;
        resp.startMs = start;
        resp.endMs = System.currentTimeMillis();
        resp.durationMs = Math.max(0, resp.endMs - start);
        return resp;
    }

    /**
     * SocketTimeoutException is a subclass of InterruptedIOException, so it must be tested before
     * the "canceled" case or timeouts would be reported as cancellations.
     */
    private static String classifyError(Throwable t) {
        if (t == null) return null;
        if (t instanceof UnknownHostException) return "dns";
        if (t instanceof SSLException) return "ssl";
        if (t instanceof SocketTimeoutException) return "timeout";
        if (t instanceof ConnectException) return "connect";
        if (t instanceof InterruptedIOException) return "canceled";
        return "io";
    }

    /**
     * Listener exceptions are swallowed so they cannot skip the event bus post or break the
     * request's return.
     */
    private static void postEvent(SFGameRequest request, SFGameResponse<?> resp) {
        NetworkEventListener listener = NetworkConfig.getEventListener();
        if (listener != null) {
            try {
                listener.onEvent(request, resp);
            } catch (Throwable ignore) {
            }
        }
        SecureEventBus.post(new NetworkEvent<>(request, resp));
    }

    /**
     * Mirrors the bytes written by writeMultipart; f.length() is 0 for a missing file, so the
     * estimate then covers only the headers.
     */
    private static long estimateMultipartSize(String boundary, SFGameRequest request) {
        long total = 0;
        for (Map.Entry<String, Object> e : request.getParams().entrySet()) {
            String part = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                    + e.getValue() + "\r\n";
            total += part.getBytes(StandardCharsets.UTF_8).length;
        }
        for (Map.Entry<String, File> e : request.getFiles().entrySet()) {
            File f = e.getValue();
            if (f == null) continue;
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + f.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n";
            total += head.getBytes(StandardCharsets.UTF_8).length;
            total += f.length();
            total += "\r\n".getBytes(StandardCharsets.UTF_8).length;
        }
        String end = "--" + boundary + "--\r\n";
        total += end.getBytes(StandardCharsets.UTF_8).length;
        return total;
    }

    /**
     * Shared between a handle and its worker thread; the volatile future and atomic flag make
     * writes from cancel visible to the worker without locking.
     */
    private static final class CallState {
        private volatile Future<?> future;
        private final AtomicBoolean canceled = new AtomicBoolean(false);
        boolean isCanceled() { return canceled.get(); }
        void cancel() { canceled.set(true); }
    }
}
