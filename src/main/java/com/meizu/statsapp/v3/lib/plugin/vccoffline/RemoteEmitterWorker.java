/*
 * Stores analytics event payloads per package and uploads them to a stats server, either in
 * batches once enough are cached or one at a time for realtime events. Public entry points only
 * hand work to a scheduled thread pool. The internal methods insert into the EventStore, notify
 * the package's remote callback, and then, guarded by a per-package AtomicBoolean, read the stored
 * events and send them. Before every upload, beforeFlush resets a daily mobile-traffic counter and
 * sendCheck gates on size, active flag, connectivity and that traffic budget. Events are deleted
 * only when the server's JSON reply code is 200 or 415, so every other outcome leaves them for a
 * later flush.
 */
package com.meizu.statsapp.v3.lib.plugin.vccoffline;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.meizu.statsapp.v3.lib.plugin.IVccOfflineStatsCallback;
import com.meizu.statsapp.v3.lib.plugin.emitter.EmittableEvents;
import com.meizu.statsapp.v3.lib.plugin.emitter.EmitterConfig;
import com.meizu.statsapp.v3.lib.plugin.emitter.EmitterMessageBuilder;
import com.meizu.statsapp.v3.lib.plugin.emitter.EmitterWorker;
import com.meizu.statsapp.v3.lib.plugin.net.HttpSecureRequester;
import com.meizu.statsapp.v3.lib.plugin.net.NetResponse;
import com.meizu.statsapp.v3.lib.plugin.payload.TrackerPayload;
import com.meizu.statsapp.v3.lib.plugin.receiver.EnvironmentReceiver;
import com.meizu.statsapp.v3.lib.plugin.sdk.UmidFetcher;
import com.meizu.statsapp.v3.lib.plugin.utils.NetInfoUtils;
import com.meizu.statsapp.v3.lib.plugin.utils.NetRequestUtil;
import com.meizu.statsapp.v3.lib.plugin.utils.Utils;
import com.meizu.statsapp.v3.lib.plugin.utils.log.Logger;
import com.meizu.statsapp.v3.lib.plugin.vccoffline.storage.EventStore;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteEmitterWorker extends EmitterWorker implements EnvironmentReceiver.IEnvListener {
    private static final String TAG = RemoteEmitterWorker.class.getSimpleName();
    /**
     * Per-package "send in progress" flags; the plain HashMap is only read and written inside the
     * synchronized getRunning.
     */
    private Map<String, AtomicBoolean> emitterRunnings = new HashMap<String, AtomicBoolean>();
    /**
     * All queued work runs here; with more than one thread, tasks for the same package can run at
     * once, which is why sends are guarded by the running flags.
     */
    private ScheduledExecutorService executorService;
    private EventStore eventStore;
    /**
     * Remote callbacks keyed by package name; a package without an entry is simply not notified.
     */
    private Map<String, IVccOfflineStatsCallback> callbacks = Collections.synchronizedMap(new HashMap<String, IVccOfflineStatsCallback>());

    /**
     * Registers itself as an environment listener, so environmentChanged can arrive as soon as
     * construction finishes.
     */
    public RemoteEmitterWorker(Context context, int threadPoolSize) {
        super(context);
        executorService = Executors.newScheduledThreadPool(threadPoolSize);
        eventStore = new EventStore(context);
        EnvironmentReceiver.getInstance(context).addEnvListener(this);
    }

    /**
     * Returns immediately; storing and a possible batch send happen later on a pool thread.
     */
    public void add(final String packageName,final long eventId, final TrackerPayload payload) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                enqueueEventsInternal(packageName, eventId, payload);
            }
        });

    }

    /**
     * Returns immediately; the event is stored and then sent on its own, without waiting for the
     * cache limit.
     */
    public void addRealtime(final String packageName,final long eventId, final TrackerPayload payload) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                enqueueEventsRealtimeInternal(packageName, eventId, payload);
            }
        });

    }

    /**
     * The two lists are passed to the store together; the store pairs ids with payloads.
     */
    public void bulkAdd(final String packageName, final List<Long> eventIds, final List<TrackerPayload> payloads) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                enqueueBulkEventsInternal(packageName, eventIds, payloads);
            }
        });

    }

    /**
     * Sends whatever is stored for the package, even below the cache limit, as long as sendCheck
     * passes.
     */
    public void flush(final String packageName) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                flushQueueInternalByTimer(packageName);
            }
        });

    }

    /**
     * Persists the config; later calls read the pkgKey, cache limit, traffic limit and flush flags
     * back from the store.
     */
    public void updateConfig(final String packageName, final EmitterConfig emitterConfig) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                updateConfigInternal(packageName, emitterConfig);
            }
        });
    }

    /**
     * The result does not depend on packageName.
     */
    public String getUmid(String packageName) {
        return UmidFetcher.getInstance(context).getUMID();
    }

    /**
     * Replaces any earlier callback for the same package.
     */
    public void setCallback(String packageName, IVccOfflineStatsCallback callback) {
        callbacks.put(packageName, callback);
    }


    /**
     * Called by EnvironmentReceiver; handled on the pool so the caller's thread is not held up by
     * store or network work.
     */
    @Override
    public void environmentChanged(final String changeName, final String changeValue) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                environmentChangedInternal(changeName, changeValue);
            }
        });
    }

    /**
     * Synchronized on the worker, so two config writes never interleave.
     */
    private synchronized void updateConfigInternal(String packageName, EmitterConfig config) {
        Logger.d(TAG, "updateConfigInternal: " + packageName + " config: " + config);
        eventStore.insertEmitterConfig(packageName, config);
    }

    /**
     * Returns null when no config has been stored for the package; both send methods then stop
     * without deleting anything.
     */
    private String getPkgKey(String packageName) {
        String pkgKey = null;
        EmitterConfig emitterConfig = eventStore.getEmitterConfig(packageName);
        if (emitterConfig != null) {
            pkgKey = emitterConfig.getPkgKey();
        }
        return pkgKey;
    }


    /**
     * Only the network-reconnect and power change names act; any other change name is logged and
     * ignored. Each package is flushed only if its own config enables the matching flag.
     */
    private void environmentChangedInternal(String changeName, String changeValue) {
        Logger.d(TAG, "environmentChanged. changeName: " + changeName + " changeValue: " + changeValue);
        List<String> packageNames = eventStore.getPackageNames();
        if ("CHANGE_NAME_NETWORKCONNECT".equals(changeName)) {
            for (String packageName : packageNames) {
                EmitterConfig emitterConfig = eventStore.getEmitterConfig(packageName);
                if (emitterConfig != null && emitterConfig.isFlushOnReconnect()) {
                    flushQueueInternalWhenEnvChanged(packageName);
                }
            }
        } else if ("CHANGE_NAME_POWER".equals(changeName)) {
            for (String packageName : packageNames) {
                EmitterConfig emitterConfig = eventStore.getEmitterConfig(packageName);
                if (emitterConfig != null && emitterConfig.isFlushOnCharge()) {
                    flushQueueInternalWhenEnvChanged(packageName);
                }
            }

        }
    }

    private void enqueueEventsInternal(String packageName,long eventId, TrackerPayload payload) {

        // Null package or payload is dropped silently; nothing is stored.
        if (packageName == null || payload == null) {
            return;
        }
        Logger.d(TAG, "Queuing event for sending later, " + packageName + " eventId:" + eventId + " payload:" + payload);

        eventStore.clearOldEventsIfNecessary(packageName);
        // insertEvent returns -1 on failure, in which case no callback is made.
        long rowId = eventStore.insertEvent(packageName, eventId, payload);

        if (rowId != -1 && callbacks.containsKey(packageName)) {
            // A RemoteException from the callback is swallowed, so a failing client does not stop
            // the send step below.
            try {
                //if success, will call onRealInsertEvent
                callbacks.get(packageName).onRealInsertEvent(packageName, eventId);
            } catch (RemoteException e) {

            }
        }
        AtomicBoolean running = getRunning(packageName);
        // Only one thread per package may run a batch send; if another holds the flag, this event
        // just stays stored for a later send.
        if (running.compareAndSet(false, true)) {
            try {
                // Sends only once the stored count reaches the limit and the device is online.
                if (cacheCheck(packageName)) {
                    EmittableEvents emittableEvents = eventStore.getEmittableEvents(packageName);
                    if (emittableEvents.getEventPayloads().size() > 0) {
                        sendDataBatch(packageName, emittableEvents);
                    }
                }
            } finally {
                // Reset in finally so an exception during sending cannot leave the package blocked
                // forever.
                running.compareAndSet(true, false);
            }
        }
    }

    //普通数据批量发送
    private void enqueueBulkEventsInternal(String packageName,List<Long> eventIds, List<TrackerPayload> payloads) {
        // A null eventIds list is not checked here; it is handed to the store as is.
        if (packageName == null || payloads == null) {
            return;
        }

        Logger.d(TAG, "Queuing bulk events for sending immediately, " + packageName + " eventIds:" + eventIds + " payloads:" + payloads);

        eventStore.clearOldEventsIfNecessary(packageName);
        boolean inserted = eventStore.bulkInsertEvent(packageName, eventIds, payloads);

        // One callback covers all ids, and only when the store reports the whole bulk insert
        // succeeded.
        if (inserted && callbacks.containsKey(packageName)) {
            try {
                callbacks.get(packageName).onRealBulkInsertEvents(packageName, eventIds);
            } catch (RemoteException e) {

            }
        }
        AtomicBoolean running = getRunning(packageName);
        if (running.compareAndSet(false, true)) {
            try {
                if (cacheCheck(packageName)) {
                    EmittableEvents emittableEvents = eventStore.getEmittableEvents(packageName);
                    if (emittableEvents.getEventPayloads().size() > 0) {
                        sendDataBatch(packageName, emittableEvents);
                    }
                }
            } finally {
                running.compareAndSet(true, false);
            }
        }
    }

    //埋点数据实时发送
    private void enqueueEventsRealtimeInternal(String packageName, long eventId, TrackerPayload payload) {

        // Same null rule as the batch path.
        if (packageName == null || payload == null) {
            return;
        }
        Logger.d(TAG, "Queuing event for sending immediately, " + packageName + " eventId:" + eventId + " payload:" + payload);

        eventStore.clearOldEventsIfNecessary(packageName);
        long rowId = eventStore.insertEvent(packageName, eventId, payload);
        // Callback rule matches the batch path: only after a successful insert.
        if (rowId != -1 && callbacks.containsKey(packageName)) {
            try {
                callbacks.get(packageName).onRealInsertEvent(packageName, eventId);
            } catch (RemoteException e) {

            }
        }

        // Sending does not depend on the insert result, and it does not take the running flag, so
        // it can overlap a batch send for the same package. If it fails, the stored row remains
        // for a later batch flush.
        sendDataRealtime(packageName, eventId, payload);

    }


    /**
     * Order matters: the traffic reset runs first, then umid and pkgKey must both be present, then
     * payloads are stamped, compressed, checked, signed and posted. Any early return keeps the
     * events stored.
     */
    private void sendDataBatch(String packageName, EmittableEvents emittableEvents) {
        beforeFlush(packageName);
        UmidFetcher fetcher = UmidFetcher.getInstance(context);

        String umid = fetcher.fetchOrRequestUMID();
        if (TextUtils.isEmpty(umid)) {
            Logger.d(TAG, "Not flushing data to Server because no umid");
            return;
        }
        String pkgKey = getPkgKey(packageName);
        if (TextUtils.isEmpty(pkgKey)) {
            Logger.d(TAG, "Not flushing data to Server because no pkgKey");
            return;
        }

        // Payloads and ids are matched by position; each payload gets its own event id as "cseq"
        // plus the shared umid.
        for (int i = 0; i < emittableEvents.getEventPayloads().size(); i++) {
            TrackerPayload trackerPayload = emittableEvents.getEventPayloads().get(i);
            trackerPayload.add("cseq", emittableEvents.getEventIds().get(i));
            trackerPayload.add("umid", umid);
        }

        String data = EmitterMessageBuilder.buildEvents(emittableEvents.getEventPayloads());
        // The compressed bytes are what sendCheck measures against the traffic budget and what
        // buildUri hashes, so both see the real upload size.
        byte[] eventsDataBytes = Utils.compress(data.getBytes());
        if (!sendCheck(packageName, eventsDataBytes)) {
            return;
        }

        // Used only for logging; for ids 3 and 4 it reads "3,4," with a trailing comma.
        String eventsStr = "";
        for (int i = 0; i < emittableEvents.getEventIds().size(); i++) {
            long eventId = emittableEvents.getEventIds().get(i);
            eventsStr += (eventId + ",");
        }
        Logger.d(TAG, "sendDataBatch packageName " + packageName + ", eventIds: " + eventsStr);

        boolean removeFromDb = false;
        String uri = "https://stats.example/api/v3/event/" + pkgKey + "/batch";
        String buildUri = buildUri(uri, eventsDataBytes);
        Logger.d(TAG, "sendDataBatch buildUri " + buildUri);
        NetResponse netResponse = HttpSecureRequester.getInstance(context).postMultipart(buildUri, null, eventsDataBytes);
        // A null response or body skips parsing, and removeFromDb stays false, so the batch is
        // kept.
        if (netResponse != null && netResponse.getResponseBody() != null) {
            try {
                JSONObject mainObject = new JSONObject(netResponse.getResponseBody());
                // getInt throws JSONException when "code" is missing or not numeric; it is caught
                // below and the batch is kept.
                int status = mainObject.getInt("code");
                if (status == 200) {
                    removeFromDb = true;
                    Logger.d(TAG, "Successfully posted to https://stats.example/api/v3/event/" + pkgKey + "/batch");
                    Logger.d(TAG, "Response is: " + netResponse);
                } else if(status == 415) {
                    removeFromDb = true;
                    Logger.d(TAG, "415 data error " + netResponse);
                }
            } catch (JSONException e) {
                Logger.w(TAG, "Exception: " + e.toString() + " - Cause: " + e.getCause());
            }
        }

        // Events are removed one id at a time; on failure all of them stay in the store for the
        // next flush.
        if (removeFromDb) {
            Logger.d(TAG, "Not retrying this batch of events, deleting them from DB.");
            for (int i = 0; i < emittableEvents.getEventIds().size(); i++) {
                long eventId = emittableEvents.getEventIds().get(i);
                eventStore.removeEvent(packageName ,eventId);
            }
        } else {
            Logger.d(TAG, "Response is null or failed, unexpected failure posting to https://stats.example/api/v3/event/" +
                    pkgKey + "/batch" + ".");
        }
    }

    /**
     * Same flow as sendDataBatch, but for a single payload, with buildOneEvent and the realtime
     * endpoint.
     */
    private void sendDataRealtime(String packageName, long eventId, TrackerPayload trackerPayload) {
        beforeFlush(packageName);
        UmidFetcher fetcher = UmidFetcher.getInstance(context);

        String umid = fetcher.fetchOrRequestUMID();
        if (TextUtils.isEmpty(umid)) {
            Logger.d(TAG, "Not flushing data to Server because no umid");
            return;
        }
        String pkgKey = getPkgKey(packageName);
        if (TextUtils.isEmpty(pkgKey)) {
            Logger.d(TAG, "Not flushing data to Server because no pkgKey");
            return;
        }

        // The event's own id becomes "cseq", the same as in batch sends.
        trackerPayload.add("cseq", eventId);
        trackerPayload.add("umid", umid);
        String data = EmitterMessageBuilder.buildOneEvent(trackerPayload);
        byte[] eventsDataBytes = Utils.compress(data.getBytes());
        if (!sendCheck(packageName, eventsDataBytes)) {
            return;
        }

        Logger.d(TAG, "sendDataRealtime packageName:" + packageName + ", eventId:" + eventId);
        boolean removeFromDb = false;
        String uri = "https://stats.example/api/v3/event/" + pkgKey + "/realtime";
        String buildUri = buildUri(uri, eventsDataBytes);
        Logger.d(TAG, "sendDataRealtime buildUri " + buildUri);
        NetResponse netResponse = HttpSecureRequester.getInstance(context).postMultipart(buildUri, null, eventsDataBytes);
        if (netResponse != null && netResponse.getResponseBody() != null) {
            try {
                JSONObject mainObject = new JSONObject(netResponse.getResponseBody());
                int status = mainObject.getInt("code");
                if (status == 200) {
                    removeFromDb = true;
                    Logger.d(TAG, "Successfully posted to https://stats.example/api/v3/event/" + pkgKey + "/realtime");
                    Logger.d(TAG, "Response is: " + netResponse);
                } else if(status == 415) {
                    removeFromDb = true;
                    Logger.d(TAG, "415 data error " + netResponse);
                }
            } catch (JSONException e) {
                Logger.w(TAG, "Exception: " + e.toString() + " - Cause: " + e.getCause());
            }
        }

        // On success only this one event id is removed; on failure it stays stored.
        if (!removeFromDb) {
            Logger.d(TAG, "Response is null or failed, unexpected failure posting to https://stats.example/api/v3/event/" +
                    pkgKey + "/realtime.");
        } else {
            eventStore.removeEvent(packageName, eventId);
        }

    }


    /**
     * Appends md5, ts and nonce as query parameters, then signs them. The sign covers the method,
     * the base url without a query, and those three values; the sign itself is not part of the
     * signed map.
     */
    private String buildUri(String url, byte[] eventsDataBytes) {
        Uri.Builder builder = Uri.parse(url).buildUpon();

        Map<String, String> params = new HashMap<String, String>();

        String md5 = Utils.getMD5(eventsDataBytes);
        builder.appendQueryParameter("md5", md5);
        params.put("md5", md5);

        // Seconds, not milliseconds: a clock reading of 1234567 ms gives ts "1234".
        long tsValue = System.currentTimeMillis() / 1000L;
        String tsStr = String.valueOf(tsValue);
        builder.appendQueryParameter("ts", tsStr);

        // A random int plus the seconds value, summed as a long, so the nonce can be negative.
        String nonceStr = String.valueOf(new SecureRandom().nextInt() + tsValue);
        builder.appendQueryParameter("nonce", nonceStr);
        params.put("ts", tsStr);
        params.put("nonce", nonceStr);


        String sign = NetRequestUtil.sign("POST", url, params, null);
        builder.appendQueryParameter("sign", sign);
        return builder.toString();
    }


    /**
     * Unlike the enqueue paths, this skips cacheCheck, so any stored events are sent; connectivity
     * is still enforced by sendCheck.
     */
    private void flushQueueInternalWhenEnvChanged(String packageName) {
        Logger.d(TAG, "flushQueueInternalWhenEnvChanged, packageName: " + packageName);
        if (packageName == null) {
            return;
        }

        // Pruning runs before events are read, so pruned rows are not sent.
        eventStore.clearOldEventsIfNecessary(packageName);

        AtomicBoolean running = getRunning(packageName);
        if (running.compareAndSet(false, true)) {
            try {
                EmittableEvents emittableEvents = eventStore.getEmittableEvents(packageName);
                if (emittableEvents.getEventPayloads().size() > 0) {
                    sendDataBatch(packageName, emittableEvents);
                }
            } finally {
                running.compareAndSet(true, false);
            }
        }
    }

    //手动发送埋点
    private void flushQueueInternalByTimer(String packageName) {
        Logger.d(TAG, "flushQueueInternalByTimer, packageName: " + packageName);
        if (packageName == null) {
            return;
        }

        eventStore.clearOldEventsIfNecessary(packageName);

        AtomicBoolean running = getRunning(packageName);
        if (running.compareAndSet(false, true)) {
            try {
                EmittableEvents emittableEvents = eventStore.getEmittableEvents(packageName);
                if (emittableEvents.getEventPayloads().size() > 0) {
                    sendDataBatch(packageName, emittableEvents);
                }
            } finally {
                running.compareAndSet(true, false);
            }
        }
    }

    /**
     * Returns true only when the stored count has reached the limit and the device is online. It
     * defaults to 50 without a config, so 49 stored events give false and 50 give true when
     * online.
     */
    private boolean cacheCheck(String packageName) {

        long eventsCount = eventStore.getEventsCountForPackageName(packageName);
        EmitterConfig emitterConfig = eventStore.getEmitterConfig(packageName);
        int batchLimit = 50;
        if (emitterConfig != null) {
            batchLimit = emitterConfig.getFlushCacheLimit();
        }
        boolean isConnected = NetInfoUtils.isOnline(context);
        Logger.d(TAG, "cacheCheck packageName:" + packageName + " ------------------"
                + " eventSize:" + eventsCount + ", flushCacheLimit:" + batchLimit + ", networkAvailable:" + isConnected);

        return eventsCount >= batchLimit && isConnected;
    }

    /**
     * Resets the mobile traffic counter once a day has passed since the last reset. Math.abs means
     * a clock moved back by a day or more also triggers it. With the last reset at 1000 and now at
     * 86401000, the gap is exactly 86400000 and a reset happens.
     */
    private void beforeFlush(String packageName) {
        long now = System.currentTimeMillis();
        long lastResetTrafficTime = eventStore.getLastResetTime(packageName);
        long intervalMillis = Math.abs(now - lastResetTrafficTime);
        long resetTrafficInterval = 86400000L; //one day
        Logger.d(TAG, "beforeFlush ------------------" + " now:" + now + ", lastResetTime:" + lastResetTrafficTime + ", intervalTime:"  + intervalMillis + ", resetTrafficInterval:" + resetTrafficInterval);

        if (intervalMillis >= resetTrafficInterval) {
            Logger.d(TAG, "do reset traffic");
            eventStore.updateTraffic(packageName, 0);
            eventStore.updateLastResetTime(packageName, now);
        }
    }

    /**
     * Returns false for empty data, an inactive config, or no network. On mobile data it also
     * enforces the per-package budget.
     */
    private boolean sendCheck(String packageName, byte[] eventsDataBytes) {
        boolean sendFlag = true;
        //判断网络
        int flushSize = eventsDataBytes.length;
        boolean isConnected = NetInfoUtils.isOnline(context);
        EmitterConfig emitterConfig = eventStore.getEmitterConfig(packageName);
        boolean flushActive = true;
        if (emitterConfig != null) {
            flushActive = emitterConfig.isActive();
        }
        Logger.d(TAG, "sendCheck ------------------" + " flushSize:" + flushSize + ", active:" + flushActive + ", networkAvailable:" + isConnected);

        if(flushSize == 0 || !flushActive || !isConnected){
            Logger.d(TAG, "Not flushing data to Server because no flush data or no flushActive or no network");
            sendFlag = false;
        } else {
            //if not wifi, check the mobile traffic limit
            boolean isWifi = NetInfoUtils.isWiFiWorking(context);

            int currentTraffic = eventStore.getTraffic(packageName);
            // Default budget when the package has no config; it is compared with compressed byte
            // counts.
            long mobileTrafficLimit = 2097152L;
            if(emitterConfig != null) {
                mobileTrafficLimit = emitterConfig.getFlushMobileTrafficLimit();
            }

            Logger.d(TAG, "sendCheck ------------------" + " isWifi:" + isWifi + ", currentTraffic:"  + currentTraffic + ", mobileTrafficLimit:" + mobileTrafficLimit);

            // Traffic sent over Wi-Fi is neither checked nor counted.
            if (!isWifi) {
                // A negative limit turns the mobile budget check off.
                if (mobileTrafficLimit >= 0) {
                    // With the default limit, 2000000 already counted plus a 100000 byte payload
                    // gives 2100000, which exceeds 2097152, so nothing is sent.
                    if (currentTraffic + flushSize > mobileTrafficLimit) {
                        Logger.d(TAG, "Not flushing data to server because exceed mobileTrafficLimit");
                        sendFlag = false;
                    } else {
                        //更新已发送流量
                        eventStore.updateTraffic(packageName, (currentTraffic + flushSize));

                        Logger.d(TAG, "flushing data to server currentTraffic:" + currentTraffic + ", flushSize:" + flushSize);
                    }
                }
            } else {
                Logger.d(TAG, "flushing data to server in WiFi mode");
            }
        }
        return sendFlag;
    }

    /**
     * Synchronized so two threads never create separate flags for one package; once created, the
     * same AtomicBoolean is returned every time.
     */
    private synchronized AtomicBoolean getRunning(String packageName) {
        AtomicBoolean running = emitterRunnings.get(packageName);
        if (running == null) {
            running = new AtomicBoolean(false);
            emitterRunnings.put(packageName, running);
        }
        return running;
    }

    /**
     * Package-private; passes the store's result straight back.
     */
    boolean updateEventSource(String session, String eventSource) {
        return eventStore.updateEventSource(session, eventSource);
    }
}
