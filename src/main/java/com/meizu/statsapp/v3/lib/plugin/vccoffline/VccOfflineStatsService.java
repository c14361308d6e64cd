/*
 * Runs as an Android bound service that does no work of its own. onCreate builds the worker.
 * onBind returns the same binder object to every client. Each incoming call, keyed by the package
 * name the client passes, is handed to the worker unchanged.
 */
package com.meizu.statsapp.v3.lib.plugin.vccoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meizu.statsapp.v3.lib.plugin.IVccOfflineStatsCallback;
import com.meizu.statsapp.v3.lib.plugin.IVccOfflineStatsInterface;
import com.meizu.statsapp.v3.lib.plugin.emitter.EmitterConfig;
import com.meizu.statsapp.v3.lib.plugin.payload.TrackerPayload;

import java.util.List;

/**
 * The offline-stats service: its binder hands every call on to one RemoteEmitterWorker, which
 * stores the events per package and uploads them.
 */
public class VccOfflineStatsService extends Service {

    /**
     * Assigned once in onCreate, which Android runs before any binding, and read by every binder
     * method.
     */
    private RemoteEmitterWorker worker;

    /**
     * One AIDL Stub instance per service, created with the service, so all bound clients share it.
     */
    private final IVccOfflineStatsInterface.Stub binder = new IVccOfflineStatsInterface.Stub() {
        @Override
        public void emitterUpdateConfig(String packageName, EmitterConfig emitterConfig) {
            worker.updateConfig(packageName, emitterConfig);
        }

        @Override
        public void emitterAddEvent(String packageName, long eventId, TrackerPayload payload) {
            worker.add(packageName, eventId, payload);
        }

        @Override
        public void emitterAddEventRealtime(String packageName, long eventId, TrackerPayload payload) {
            worker.addRealtime(packageName, eventId, payload);
        }

        @Override
        public void emitterBulkAddEvents(String packageName, List eventIds, List<TrackerPayload> payloads) {
            // The AIDL interface gives a raw List, so this cast is unchecked: its elements are
            // taken to be Long event ids, paired by index with the payloads.
            worker.bulkAdd(packageName, (List<Long>) eventIds, payloads);
        }

        @Override
        public void emitterFlush(String packageName) {
            worker.flush(packageName);
        }

        @Override
        public String emitterGetUmid(String packageName) {
            // The only call that returns a value, and it returns the worker's answer as is.
            return worker.getUmid(packageName);
        }

        @Override
        public void emitterUpdateEventSource(String sessionId, String source) {
            // Keyed by session id rather than package name, unlike the other calls.
            worker.updateEventSource(sessionId, source);
        }

        @Override
        public void setCallback(String packageName, IVccOfflineStatsCallback callback) {
            worker.setCallback(packageName, callback);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new RemoteEmitterWorker(this, 1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same object on every bind.
        return binder;
    }
}
