package com.meizu.statsapp.v3.lib.plugin.emitter;

import com.meizu.statsapp.v3.lib.plugin.payload.TrackerPayload;

import java.util.List;

/**
 * Events ready to upload: the i-th payload belongs to the i-th event id.
 */
public class EmittableEvents {

    private List<TrackerPayload> eventPayloads;
    private List<Long> eventIds;

    /**
     * The lists are kept as given, not copied; callers keep them the same length and in step.
     */
    public EmittableEvents(List<TrackerPayload> eventPayloads, List<Long> eventIds) {
        this.eventPayloads = eventPayloads;
        this.eventIds = eventIds;
    }

    public List<TrackerPayload> getEventPayloads() {
        return eventPayloads;
    }

    public List<Long> getEventIds() {
        return eventIds;
    }
}
