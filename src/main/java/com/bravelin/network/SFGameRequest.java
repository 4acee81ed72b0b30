package com.bravelin.network;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 网络请求描述，由 {@link NetworkDispatcher} 执行。
 * A url that does not start with "http" is joined to the base url, or to the domain key's base.
 * Params keep their insertion order; a POST sends them form-encoded unless a JSON body, raw bytes
 * or files are given.
 */
public class SFGameRequest {

    /** 上传进度回调。 */
    public interface ProgressListener {
        void onProgress(long written, long total);
    }

    private String url;
    private String baseUrl;
    private String domainKey;
    /** GET unless set: the dispatcher calls getMethod().name(). */
    private HttpMethod method = HttpMethod.GET;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();
    private String jsonBody;
    private byte[] bodyBytes;
    /** 0 would mean no timeout at all in HttpURLConnection. */
    private int timeoutMs = 15000;
    /** Negative means not set: NetworkConfig's retry count and backoff apply. */
    private int retryCount = -1;
    private long retryBackoffMs = -1;
    private boolean retryOnPost;
    private boolean skipSignature;
    private boolean skipCommonParams;
    private boolean disableCache;
    /** null defers to NetworkConfig. */
    private CallbackThread callbackThread;
    private ProgressListener progressListener;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getDomainKey() {
        return domainKey;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public Map<String, File> getFiles() {
        return files;
    }

    public String getJsonBody() {
        return jsonBody;
    }

    public byte[] getBodyBytes() {
        return bodyBytes;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getConnectTimeoutMs() {
        return timeoutMs;
    }

    public int getReadTimeoutMs() {
        return timeoutMs;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getRetryBackoffMs() {
        return retryBackoffMs;
    }

    public void setRetryBackoffMs(long retryBackoffMs) {
        this.retryBackoffMs = retryBackoffMs;
    }

    public boolean isRetryOnPost() {
        return retryOnPost;
    }

    public boolean isSkipSignature() {
        return skipSignature;
    }

    public void setSkipSignature(boolean skipSignature) {
        this.skipSignature = skipSignature;
    }

    public boolean isSkipCommonParams() {
        return skipCommonParams;
    }

    public void setSkipCommonParams(boolean skipCommonParams) {
        this.skipCommonParams = skipCommonParams;
    }

    public boolean isDisableCache() {
        return disableCache;
    }

    /**
     * Looked up by reflection (OfficialNetworkCompat), so it stays public with a primitive boolean.
     */
    public void setDisableCache(boolean disableCache) {
        this.disableCache = disableCache;
    }

    public CallbackThread getCallbackThread() {
        return callbackThread;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }
}
