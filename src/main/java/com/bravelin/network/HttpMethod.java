/*
 * Lists the HTTP verbs a request may use; from trims and upper-cases its text, so " patch " gives
 * PATCH, and returns GET for null, blank or unknown input.
 */
package com.bravelin.network;

/**
 * 支持的 HTTP 请求方式枚举。
 * GET、POST、PUT、DELETE、PATCH、HEAD、OPTIONS。
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
    HEAD,
    OPTIONS;

    /**
     * 根据字符串转枚举，不区分大小写。
     * 不识别时默认返回 GET。
     *
     * @param method 请求方式字符串
     */
    public static HttpMethod from(String method) {
        if (method == null || method.trim().isEmpty()) {
            return GET;
        }
        try {
            return HttpMethod.valueOf(method.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return GET;
        }
    }
}
