package com.meizu.statsapp.v3.lib.plugin.emitter;

import com.meizu.statsapp.v3.lib.plugin.payload.TrackerPayload;

import java.util.List;

/**
 * Builds the JSON text that is uploaded: an array for a batch, one object for a realtime event.
 */
public class EmitterMessageBuilder {

    /**
     * An empty list gives "[]". Two payloads give "[{...},{...}]", with no spaces added.
     */
    public static String buildEvents(List<TrackerPayload> payloads) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < payloads.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(buildOneEvent(payloads.get(i)));
        }
        return sb.append(']').toString();
    }

    public static String buildOneEvent(TrackerPayload payload) {
        return payload.toString();
    }
}
