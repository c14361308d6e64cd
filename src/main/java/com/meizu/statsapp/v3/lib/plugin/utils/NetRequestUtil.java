package com.meizu.statsapp.v3.lib.plugin.utils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class NetRequestUtil {

    /**
     * MD5 hex of method + url + the key=value pairs of both maps, sorted by key and joined by '&'.
     * A null map adds no pairs.
     */
    public static String sign(String method, String url, Map<String, String> params, Map<String, String> bodyParams) {
        // TreeMap sorts the keys. A key that appears in both maps takes the bodyParams value.
        Map<String, String> sorted = new TreeMap<String, String>();
        if (params != null) {
            sorted.putAll(params);
        }
        if (bodyParams != null) {
            sorted.putAll(bodyParams);
        }
        // There is no separator before the first pair. For example, "GET", "/a", {b=2, a=1} hashes
        // "GET/aa=1&b=2".
        StringBuilder sb = new StringBuilder(method).append(url);
        String separator = "";
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            sb.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
            separator = "&";
        }
        return Utils.getMD5(sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
