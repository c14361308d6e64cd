package com.meizu.statsapp.v3.lib.plugin.payload;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one event. toString() gives the JSON object text, from which the payload is
 * rebuilt when it is read back from a store or a Parcel.
 */
public class TrackerPayload implements Parcelable {

    /**
     * LinkedHashMap keeps the fields in the order they were added.
     */
    private Map<String, Object> map = new LinkedHashMap<String, Object>();

    public TrackerPayload() {
    }

    public TrackerPayload(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values keep their org.json types. A JSON null becomes JSONObject.NULL, and
                // getString then returns the text "null", not null.
                map.put(key, jsonObject.get(key));
            }
        } catch (JSONException e) {
            // Unchecked, so a bad stored row or Parcel string throws at the caller.
            throw new IllegalArgumentException("not a JSON object: " + json, e);
        }
    }

    public void add(String key, Object value) {
        // Replaces any earlier value for the key.
        map.put(key, value);
    }

    /**
     * The field's value as text, null when the payload has no such field.
     */
    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return new JSONObject(map).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The payload crosses a Parcel as JSON text, the same form that the stores keep.
        dest.writeString(toString());
    }

    public static final Creator<TrackerPayload> CREATOR = new Creator<TrackerPayload>() {
        @Override
        public TrackerPayload createFromParcel(Parcel source) {
            return new TrackerPayload(source.readString());
        }

        @Override
        public TrackerPayload[] newArray(int size) {
            return new TrackerPayload[size];
        }
    };
}
