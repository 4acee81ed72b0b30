/*
 * Mutable result holder whose public fields are filled one by one.
 */
package com.bravelin.network;

public class SFGameResponse<T> {
    public int code;
    public String message;
    public T data;
    public String rawBody;
    public int httpCode;
    public boolean parsed;
    public int retryCount;
    public boolean fromCache;
    public long durationMs;
    public long startMs;
    public long endMs;
    public long retryAfterMs;
    public boolean canceled;
    public String errorType;

    /**
     * Checks code, not httpCode, so an HTTP 200 whose code differs is not a success.
     */
    public boolean isSuccess() {
        return this.code == 200;
    }
}
