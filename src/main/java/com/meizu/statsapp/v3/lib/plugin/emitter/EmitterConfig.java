/*
 * Describes one package's upload settings and serializes them as a single JSON object string.
 * toString writes every field and fromJson reads them back. The Parcelable methods carry just that
 * one string, so a config written by toString always parses again with fromJson.
 */
package com.meizu.statsapp.v3.lib.plugin.emitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How the service uploads one package's events. toString() gives the JSON text that fromJson
 * reads, which is how the config crosses a Parcel and is kept in the service's store.
 */
public class EmitterConfig implements Parcelable {

    String pkgKey;
    boolean active = true;
    boolean flushOnStart = true;
    boolean flushOnReconnect = true;
    boolean flushOnCharge = true;
    /**
     * Left at 0 unless updateConfig or fromJson sets it; the other fields start at the defaults
     * shown.
     */
    long flushDelayInterval;
    int flushCacheLimit = 50;
    long flushMobileTrafficLimit = 2097152L;

    public EmitterConfig(String pkgKey) {
        this.pkgKey = pkgKey;
    }

    public static EmitterConfig fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // pkgKey is optional. When it is null, toString drops it, because JSONObject.put removes a
        // key given a null value, and optString restores null here.
        EmitterConfig config = new EmitterConfig(jsonObject.optString("pkgKey", null));
        // Every other key is required. A missing or non-boolean value makes getBoolean throw
        // JSONException, which reaches the caller.
        config.active = jsonObject.getBoolean("active");
        config.flushOnStart = jsonObject.getBoolean("flushOnStart");
        config.flushOnReconnect = jsonObject.getBoolean("flushOnReconnect");
        config.flushOnCharge = jsonObject.getBoolean("flushOnCharge");
        config.flushDelayInterval = jsonObject.getLong("flushDelayInterval");
        config.flushCacheLimit = jsonObject.getInt("flushCacheLimit");
        config.flushMobileTrafficLimit = jsonObject.getLong("flushMobileTrafficLimit");
        return config;
    }

    public String getPkgKey() {
        return pkgKey;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFlushOnReconnect() {
        return flushOnReconnect;
    }

    public boolean isFlushOnCharge() {
        return flushOnCharge;
    }

    public int getFlushCacheLimit() {
        return flushCacheLimit;
    }

    public long getFlushMobileTrafficLimit() {
        return flushMobileTrafficLimit;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .put("pkgKey", pkgKey)
                    .put("active", active)
                    .put("flushOnStart", flushOnStart)
                    .put("flushOnReconnect", flushOnReconnect)
                    .put("flushOnCharge", flushOnCharge)
                    .put("flushDelayInterval", flushDelayInterval)
                    .put("flushCacheLimit", flushCacheLimit)
                    .put("flushMobileTrafficLimit", flushMobileTrafficLimit)
                    .toString();
        } catch (JSONException e) {
            // No value here is a double, so put has nothing to reject; the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    public static final Creator<EmitterConfig> CREATOR = new Creator<EmitterConfig>() {
        @Override
        public EmitterConfig createFromParcel(Parcel source) {
            try {
                return fromJson(source.readString());
            } catch (JSONException e) {
                // A parcel whose string is not such JSON fails with an unchecked exception instead
                // of yielding a partial config.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public EmitterConfig[] newArray(int size) {
            return new EmitterConfig[size];
        }
    };
}
