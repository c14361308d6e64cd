/*
 * Returns the UMID kept in a private SharedPreferences file. When none is kept, it posts the
 * package name to the stats server and keeps the id from a successful reply. A failed or rejected
 * request keeps nothing, so the next call tries again.
 */
package com.meizu.statsapp.v3.lib.plugin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meizu.statsapp.v3.lib.plugin.net.HttpSecureRequester;
import com.meizu.statsapp.v3.lib.plugin.net.NetResponse;
import com.meizu.statsapp.v3.lib.plugin.utils.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Keeps the UMID that the stats server issued, and asks the server for one while none is kept.
 */
public class UmidFetcher {
    private static final String TAG = UmidFetcher.class.getSimpleName();
    private static final String UMID_URL = "https://stats.example/api/v3/umid";
    private static final String KEY_UMID = "umid";
    private static UmidFetcher sInstance;

    private Context context;
    private SharedPreferences prefs;

    private UmidFetcher(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("stats_umid", Context.MODE_PRIVATE);
    }

    public static synchronized UmidFetcher getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UmidFetcher(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The kept UMID, "" when none.
     */
    public String getUMID() {
        return prefs.getString(KEY_UMID, "");
    }

    /**
     * The kept UMID, else one requested from the server and kept. "" when the server gives none.
     */
    public synchronized String fetchOrRequestUMID() {
        String umid = getUMID();
        if (!TextUtils.isEmpty(umid)) {
            return umid;
        }
        // The network I/O runs on the calling thread. Because the method is synchronized, other
        // callers of this instance wait until it ends. The body is the package name in UTF-8.
        NetResponse netResponse = HttpSecureRequester.getInstance(context)
                .postMultipart(UMID_URL, null, context.getPackageName().getBytes(StandardCharsets.UTF_8));
        Logger.d(TAG, "requestUMID response: " + netResponse);
        if (netResponse != null && netResponse.getResponseBody() != null) {
            try {
                JSONObject jsonObject = new JSONObject(netResponse.getResponseBody());
                umid = jsonObject.optString(KEY_UMID, "");
                // Both a code of 200 and a non-empty umid are needed. A reply with no code makes
                // getInt throw, which is logged and ends in "".
                if (jsonObject.getInt("code") == 200 && !TextUtils.isEmpty(umid)) {
                    // apply writes to disk in the background, and getUMID sees the new value at
                    // once.
                    prefs.edit().putString(KEY_UMID, umid).apply();
                    return umid;
                }
            } catch (JSONException e) {
                Logger.w(TAG, "Exception: " + e.toString());
            }
        }
        return "";
    }
}
