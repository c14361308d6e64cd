package com.meizu.statsapp.v3.lib.plugin;

interface IVccOfflineStatsCallback {
    void onRealInsertEvent(String packageName, long eventId);
    void onRealInsertH5Event(String packageName, long eventId);
    void onRealBulkInsertEvents(String packageName, in List eventIds);
}
