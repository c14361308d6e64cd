package com.meizu.statsapp.v3.lib.plugin.emitter;

import com.meizu.statsapp.v3.lib.plugin.payload.TrackerPayload;

/**
 * One stored event: its id, its payload's JSON text and the source kept in a column of its own.
 */
public class EventBean {

    private long id;
    private String payload;
    private String source;

    /**
     * payload is plain JSON object text, already decrypted when LocalEventStore reads it. source
     * may be null.
     */
    public EventBean(long id, String payload, String source) {
        this.id = id;
        this.payload = payload;
        this.source = source;
    }

    public long getId() {
        return id;
    }

    /**
     * Rebuilds the payload; the source column wins over the source in the stored text, since
     * updateEventSource changes only the column.
     */
    public static TrackerPayload toPayload(EventBean eventBean) {
        TrackerPayload payload = new TrackerPayload(eventBean.payload);
        // A null column leaves whatever source the stored text carries.
        if (eventBean.source != null) {
            payload.add("source", eventBean.source);
        }
        return payload;
    }
}
