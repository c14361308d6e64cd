package com.meizu.statsapp.v3.lib.plugin;

import com.meizu.statsapp.v3.lib.plugin.IVccOfflineStatsCallback;
import com.meizu.statsapp.v3.lib.plugin.emitter.EmitterConfig;
import com.meizu.statsapp.v3.lib.plugin.payload.TrackerPayload;

interface IVccOfflineStatsInterface {
    void emitterUpdateConfig(String packageName, in EmitterConfig emitterConfig);
    void emitterAddEvent(String packageName, long eventId, in TrackerPayload payload);
    void emitterAddEventRealtime(String packageName, long eventId, in TrackerPayload payload);
    void emitterBulkAddEvents(String packageName, in List eventIds, in List<TrackerPayload> payloads);
    void emitterFlush(String packageName);
    String emitterGetUmid(String packageName);
    void emitterUpdateEventSource(String sessionId, String source);
    void setCallback(String packageName, IVccOfflineStatsCallback callback);
}
