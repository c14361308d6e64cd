/*
 * Forwards tracked events to a separate stats service through RemoteServiceRequester, and keeps a
 * local copy of each event in LocalEventStore until the service reports it stored. Each call that
 * works with the service is queued on one single-thread executor, so inserts, config pushes,
 * flushes and the replay of cached events run one at a time in submission order. When the service
 * connects, the emitter registers a callback and replays locally cached events in batches. The
 * callback then deletes the local rows whose ids the service confirms.
 */
package com.meizu.statsapp.v3.lib.plugin.emitter.remote;

import android.content.Context;
import android.os.RemoteException;

import com.meizu.statsapp.v3.lib.plugin.IVccOfflineStatsCallback;
import com.meizu.statsapp.v3.lib.plugin.emitter.Emitter;
import com.meizu.statsapp.v3.lib.plugin.emitter.EventBean;
import com.meizu.statsapp.v3.lib.plugin.emitter.local.storage.LocalEventStore;
import com.meizu.statsapp.v3.lib.plugin.payload.TrackerPayload;
import com.meizu.statsapp.v3.lib.plugin.utils.log.Logger;
import com.meizu.statsapp.v3.lib.plugin.vccoffline.RemoteServiceRequester;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteEmitter extends Emitter implements RemoteServiceRequester.IRemoteConnCallback {

    private static final String TAG = RemoteEmitter.class.getSimpleName();

    private String packageName;
    private LocalEventStore eventStore;
    private ScheduledExecutorService executorService;
    /**
     * Lets only one replay task do work at a time; a replay task that finds it already set returns
     * without sending anything.
     */
    private AtomicBoolean addCachedRunning;
    /**
     * Written only inside executor tasks. It stays false until a config push returns true, and add
     * checks it to retry the push.
     */
    private boolean updateConfigSucc = false;
    private VccOfflineStatsCallback callback;

    public RemoteEmitter(Context context, String namespace) {
        super(context, namespace);
        this.packageName = context.getPackageName();
        this.eventStore = new LocalEventStore(context);
        // queue use 1 thread
        this.executorService = Executors.newScheduledThreadPool(1);
        this.addCachedRunning = new AtomicBoolean(false);
        this.callback = new VccOfflineStatsCallback();
        // Registers this emitter so onServiceConnected runs on connect, which installs the
        // callback and starts the replay of cached events.
        RemoteServiceRequester.getInstance(context).setRemoteConnCallback(this);
    }

    // initial request to remote
    public void init() {
        // The push runs off the caller's thread, and its result decides whether add retries the
        // push later.
        this.executorService.execute(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "remoteInit, packageName; " + packageName + ", config: " + emitterConfig);
                updateConfigSucc = RemoteServiceRequester.getInstance(mContext).emitterUpdateConfig(packageName, emitterConfig);
            }
        });
    }

    public void updateConfig(boolean active, boolean flushOnStart,
                             boolean flushOnReconnect, boolean flushOnCharge,
                             long flushDelayInterval, int flushCacheLimit, long flushMobileTrafficLimit) {
        // The base call finishes before the task is queued, so whatever it changes is in place
        // when the task reads emitterConfig.
        super.updateConfig(active, flushOnStart,
                flushOnReconnect, flushOnCharge,
                flushDelayInterval, flushCacheLimit, flushMobileTrafficLimit);
        this.executorService.execute(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "remoteUpdateConfig, packageName; " + packageName + ", config: " + emitterConfig);
                updateConfigSucc = RemoteServiceRequester.getInstance(mContext).emitterUpdateConfig(packageName, emitterConfig);
            }
        });
    }

    public void add(final TrackerPayload payload) {
        Logger.d(TAG, "add payload:" + payload.toString());
        this.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The event is written locally first so its row id can travel with it. The service
                // echoes that id back through the callback, which deletes the local copy. If the
                // remote add fails, the row stays and is resent by the replay on the next
                // connection.
                long rowID = eventStore.insertEvent(payload);
                boolean addSucc = RemoteServiceRequester.getInstance(mContext).
                        emitterAddEvent(packageName, rowID, payload);
                // A successful add shows the service answers, so the failed push is retried here.
                // Nothing is retried when the add fails.
                if (addSucc && !updateConfigSucc) {
                    // if update config failure before
                    updateConfigSucc = RemoteServiceRequester.getInstance(mContext).emitterUpdateConfig(packageName, emitterConfig);
                }
            }
        });
    }

    public void addRealtime(final TrackerPayload payload) {
        Logger.d(TAG, "addRealtime payload:" + payload.toString());
        this.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // The result is ignored here; the row is removed only when onRealInsertEvent
                // reports its id.
                long rowID = eventStore.insertEvent(payload);
                RemoteServiceRequester.getInstance(mContext).
                        emitterAddEventRealtime(packageName, rowID, payload);
            }
        });
    }

    public void flush() {
        Logger.d(TAG, "flush");
        this.executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Only asks the service to flush for this package; local rows are not touched.
                RemoteServiceRequester.getInstance(mContext).emitterFlush(packageName);
            }
        });
    }

    private void addCachedEventsToRemote() {
        this.executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (addCachedRunning.compareAndSet(false, true)) {
                    try {
                        // delete old events
                        eventStore.clearOldEventsIfNecessary();
                        // get min event id
                        long offset = -1;
                        // The lowest and highest ids bound the loop. A value of -1 in either one
                        // means no row was found, and nothing is sent.
                        List<EventBean> eventBeans = eventStore.getAscEventsLimit(null, 1);
                        if (eventBeans.size() > 0) {
                            offset = eventBeans.get(0).getId();
                        }
                        // get max event id
                        long maxEventId = -1;
                        eventBeans = eventStore.getDescEventsLimit(null, 1);
                        if (eventBeans.size() > 0) {
                            maxEventId = eventBeans.get(0).getId();
                        }
                        if (offset >= 0 && maxEventId >= 0) {
                            // read and insert events from local event database to remote
                            while (offset <= maxEventId) {
                                // Reads up to 50 events from offset upward. For example, if the
                                // last id in a batch is 97, the next offset is 98. Gaps in ids are
                                // skipped this way, and no id is sent twice in one pass.
                                eventBeans = eventStore.getEvents(offset, 50);
                                if (eventBeans.size() > 0) {
                                    List<Long> eventIds = new ArrayList<Long>();
                                    List<TrackerPayload> payloads = new ArrayList<TrackerPayload>();
                                    for (EventBean eventBean : eventBeans) {
                                        payloads.add(EventBean.toPayload(eventBean));
                                        eventIds.add(eventBean.getId());
                                    }
                                    // add events to remote
                                    offset = eventIds.get(eventIds.size() - 1) + 1;
                                    Logger.d(TAG, "addCachedEventToRemote, " +
                                            "eventIds:" + eventIds);
                                    boolean addResult = RemoteServiceRequester.getInstance(mContext).
                                            emitterBulkAddEvents(packageName, eventIds, payloads);

                                    // Rows sent in earlier batches stay locally until the callback
                                    // removes them. Rows not yet sent are picked up by a later
                                    // replay.
                                    if (!addResult) {
                                        // send data fail, interrupt and retry next time
                                        break;
                                    }
                                } else {
                                    // An empty page means no rows remain from offset onward, which
                                    // ends the loop even if maxEventId was never reached.
                                    break;
                                }
                            }
                        }
                    } finally {
                        // reset
                        addCachedRunning.compareAndSet(true, false);
                    }
                }
            }
        });
    }

    @Override
    public String getUmid() {
        // Called directly on the caller's thread rather than queued on the executor.
        return RemoteServiceRequester.getInstance(mContext).emitterGetUmid(packageName);
    }

    public void updateEventSource(String sessionId, String source) {
        // Both updates run on the caller's thread: the local store first, then the service.
        this.eventStore.updateEventSource(sessionId, source);
        RemoteServiceRequester.getInstance(mContext).emitterUpdateEventSource(sessionId, source);
    }

    public void setEncrypt(boolean enable) {
        // Only the local store is affected; nothing is sent to the service.
        this.eventStore.setEncrypt(enable);
    }

    @Override
    public void onServiceConnected() {
        // Registering the callback before queuing the replay lets the service report stored ids
        // back for deletion.
        RemoteServiceRequester.getInstance(mContext).setCallback(packageName, callback);
        addCachedEventsToRemote();
    }

    @Override
    public void onServiceDisconnected() {
    }

    /**
     * Receives confirmations from the service as binder calls and deletes the matching local rows
     * by the ids that add, addRealtime and the replay sent.
     */
    class VccOfflineStatsCallback extends IVccOfflineStatsCallback.Stub {

        @Override
        public void onRealInsertEvent(String packageName, long eventId) throws RemoteException {
            Logger.d(TAG, "onRealInsertEvent2Remote, eventId:" + eventId);
            // here, it is realtime insert, if cache to local, remove
            eventStore.removeEvent(eventId);
        }

        @Override
        public void onRealInsertH5Event(String packageName, long eventId) throws RemoteException{
        }

        @Override
        public void onRealBulkInsertEvents(String packageName, List eventIds) throws RemoteException {
            Logger.d(TAG, "onRealBulkInsertEvents, eventIds:" + eventIds);
            // events are stored remotely, remove the local copies
            for (long eventId : (List<Long>) eventIds) {
                eventStore.removeEvent(eventId);
            }
        }
    }
}
