/*
 * Immutable snapshot pairing a request with its response. The url, base URL, domain key and method
 * are copied from the request at construction, and all four are null when the request is null.
 */
package com.bravelin.network;

public final class NetworkEvent<T> {
    public final String url;
    public final String baseUrl;
    public final String domainKey;
    public final HttpMethod method;
    public final SFGameRequest request;
    public final SFGameResponse<T> response;

    public NetworkEvent(SFGameRequest request, SFGameResponse<T> response) {
        this.request = request;
        this.response = response;
        this.url = request == null ? null : request.getUrl();
        this.baseUrl = request == null ? null : request.getBaseUrl();
        this.domainKey = request == null ? null : request.getDomainKey();
        this.method = request == null ? null : request.getMethod();
    }
}
