/*
 * Sends one binary blob as a multipart POST with HttpURLConnection and returns the status code
 * with the response body decoded as UTF-8. One shared instance serves all callers and keeps no
 * state between requests.
 */
package com.meizu.statsapp.v3.lib.plugin.net;

import android.content.Context;

import com.meizu.statsapp.v3.lib.plugin.utils.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Posts data to the stats server over HttpURLConnection (the URLs are https).
 */
public class HttpSecureRequester {
    private static final String TAG = HttpSecureRequester.class.getSimpleName();
    private static HttpSecureRequester sInstance;

    /**
     * The context is not needed for a request; it is taken for the callers' common form.
     */
    public static synchronized HttpSecureRequester getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HttpSecureRequester();
        }
        return sInstance;
    }

    /**
     * POSTs data as the one file part, named "file", of a multipart/form-data body. Returns the
     * HTTP code and body text, or null when the request fails.
     */
    public NetResponse postMultipart(String url, Map<String, String> headers, byte[] data) {
        HttpURLConnection connection = null;
        try {
            // A fresh random UUID for each request, used both in the Content-Type header and as
            // the part delimiter below.
            String boundary = UUID.randomUUID().toString();
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 seconds each for connecting and for every read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Caller headers are set after Content-Type, so a caller header named Content-Type
            // replaces the multipart type.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            // The body is the boundary line, the part headers and a blank line, then the raw data,
            // then the closing boundary with trailing dashes.
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            out.close();

            int code = connection.getResponseCode();
            // Status 400 and above is read from the error stream, which can be null and then
            // leaves the body empty. A 4xx or 5xx answer still returns a NetResponse.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return new NetResponse(code, body.toString("UTF-8"));
        } catch (IOException e) {
            Logger.w(TAG, "postMultipart " + url + " failed: " + e);
            // Null means no HTTP answer arrived at all, for example a timeout or an unreachable
            // host.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
