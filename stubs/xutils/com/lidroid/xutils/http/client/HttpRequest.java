/* Stand-in for com.lidroid.xutils (see HttpUtils): the request methods; the app sends GET only. */
package com.lidroid.xutils.http.client;

public class HttpRequest {
    /**
     * Holds GET alone, while the HttpMethod in xUtils also lists POST, PUT, DELETE and others.
     */
    public enum HttpMethod {
        GET
    }
}
