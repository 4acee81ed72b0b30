package com.ixbevia.util;

import com.bravelin.core.util.IOUtil;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

    /**
     * Blocking GET. Returns the body as UTF-8 text, or null on any failure or a non-2xx status;
     * it never throws, since its caller reads the result outside a try.
     */
    public static String sendGetRequest(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                H5GameLog.showLogE("sendGetRequest -> http " + code + " url:" + url);
                return null;
            }
            return IOUtil.readAllString(conn.getInputStream(), "UTF-8");
        } catch (Throwable e) {
            H5GameLog.showLogE("sendGetRequest -> " + e + " url:" + url);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
