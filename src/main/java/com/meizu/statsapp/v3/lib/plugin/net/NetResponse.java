/*
 * Carries one HTTP status code and body; toString is the text that request logs print.
 */
package com.meizu.statsapp.v3.lib.plugin.net;

/**
 * An HTTP answer: its status code and body text.
 */
public class NetResponse {

    /**
     * Has no getter; only toString exposes it.
     */
    private int responseCode;
    private String responseBody;

    public NetResponse(int responseCode, String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }

    @Override
    public String toString() {
        return "NetResponse{code=" + responseCode + ", body=" + responseBody + "}";
    }
}
