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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteEmitterWorker extends EmitterWorker implements EnvironmentReceiver.IEnvListener {

    private static final String TAG = RemoteEmitterWorker.class.getSimpleName();

    private EventStore eventStore;
    private ScheduledExecutorService executorService; // 线程池
    /**
     * This map is changed only inside the synchronized getRunning, and each package keeps the same
     * AtomicBoolean for the life of the worker.
     */
    private Map<String, AtomicBoolean> emitterRunnings = new HashMap<>();

    /**
     * setCallback writes to this plain HashMap from the caller's thread, while executor threads
     * read it without locking.
     */
    private Map<String, IVccOfflineStatsCallback> callbacks = new HashMap<>();

    public RemoteEmitterWorker(Context context, int executorThreadCount) {
        super(context);
        // Every public command is handed off to this pool, so storage and network work never runs
        // on the caller's thread. Commands for the same package can still run in parallel when
        // there is more than one thread.
        this.executorService = Executors.newScheduledThreadPool(executorThreadCount);
        this.eventStore = new EventStore(context);

        EnvironmentReceiver.getInstance(context).addEnvListener(this);
    }

    /**
     * 事件入库，待发送
     */
    public void add(final String packageName, final long eventId, final TrackerPayload payload) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                enqueueEventsInternal(packageName, eventId, payload);
            }
        });
    }

    public void addRealtime(final String packageName, final long eventId, final TrackerPayload payload) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                enqueueEventsRealtimeInternal(packageName, eventId, payload);
            }
        });
    }

    public void bulkAdd(final String packageName, final List<Long> eventIds, final List<TrackerPayload> payloads) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                enqueueBulkEventsInternal(packageName, eventIds, payloads);
            }
        });
    }

    /**
     * 定时器命令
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
     * 环境信息命令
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
     * 配置信息命令
     */
    public void updateConfig(final String packageName, final EmitterConfig emitterConfig) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                updateConfigInterval(packageName, emitterConfig);
            }
        });
    }

    public String getUmid(String packageName) {
        // The packageName argument is not used here; the UMID comes from the shared fetcher for
        // every package.
        return UmidFetcher.getInstance(context).getUMID();
    }

    public void setCallback(String packageName, IVccOfflineStatsCallback callback) {
        callbacks.put(packageName, callback);
    }

    private synchronized void updateConfigInterval(final String packageName, final EmitterConfig emitterConfig) {
        Logger.d(TAG, "updateConfigInterval: " + packageName + " config: " + emitterConfig);
        eventStore.insertEmitterConfig(packageName, emitterConfig);
    }

    /**
     * 获取pkgKey
     */
    private String getPkgKey(String packageName) {
        EmitterConfig emitterConfig = eventStore.getEmitterConfig(packageName);
        if (emitterConfig != null) {
            return emitterConfig.getPkgKey();
        }
        // Null means no config is stored for the package, and senders treat that as a reason not
        // to send.
        return null;
    }

    private void environmentChangedInternal(final String changeName, final String changeValue) {
        Logger.d(TAG, "environmentChanged. changeName: " + changeName + " changeValue: " + changeValue);
        List<String> packageNames = eventStore.getPackageNames();
        // Only network-reconnect and power changes trigger a flush, and only for packages whose
        // config opts in. Any other change name is only logged.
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

    /**
     * 事件先入库，等待定时器发送，或者数据量达到配置的量
     */
    private void enqueueEventsInternal(String packageName, long eventId, TrackerPayload eventPayload) {
        if (packageName != null && eventPayload != null) {
            Logger.d(TAG, "Queuing event for sending later, " + packageName + " eventId:" + eventId + " payload:" +
                    eventPayload);
            // Old events are trimmed before each insert so the store cannot grow without bound.
            eventStore.clearOldEventsIfNecessary(packageName);
            // A return of -1 means the insert failed. In that case the callback is skipped, but
            // the cache check below still runs.
            if (eventStore.insertEvent(packageName, eventId, eventPayload) != -1) {
                if (callbacks.containsKey(packageName)) {
                    try {
                        // RemoteException is swallowed, so a dead callback process never stops the
                        // event from being stored or sent.
                        callbacks.get(packageName).onRealInsertEvent(packageName, eventId);
                    } catch (RemoteException ignore) {
                    }
                }
            }
            AtomicBoolean running = getRunning(packageName);
            // Only one send per package runs at a time. If another thread holds the flag, the
            // event stays stored and waits for the next trigger instead of being sent twice.
            if (running.compareAndSet(false, true)) {
                try {
                    // 检查缓存大小是否达到发送条件
                    if (cacheCheck(packageName)) {
                        // 根据缓存条件触发发送
                        EmittableEvents emittableEvents = eventStore.getEmittableEvents(packageName);
                        if (emittableEvents.getEventPayloads().size() > 0) {
                            // 最终发送
                            sendDataBatch(packageName, emittableEvents);
                        }
                    }
                } finally {
                    // Resetting the flag in finally means an exception while sending cannot leave
                    // the package locked out of all future sends.
                    running.compareAndSet(true, false);
                }
            }
        }
    }

    /**
     * 事件入库后立即发送
     */
    private void enqueueEventsRealtimeInternal(String packageName, long eventId, TrackerPayload eventPayload) {
        if (packageName != null && eventPayload != null) {
            Logger.d(TAG, "Queuing event for sending immediately, " + packageName + " eventId:" + eventId + " payload:" +
                    eventPayload);
            eventStore.clearOldEventsIfNecessary(packageName);
            if (eventStore.insertEvent(packageName, eventId, eventPayload) != -1) {
                if (callbacks.containsKey(packageName)) {
                    try {
                        callbacks.get(packageName).onRealInsertEvent(packageName, eventId);
                    } catch (RemoteException ignore) {
                    }
                }
            }
            // The realtime path takes no running flag, so it can overlap a batch send for the same
            // package. The event is also already in the store, so a batch send may pick it up as
            // well.
            sendDataRealtime(packageName, eventId, eventPayload);
        }
    }

    /**
     * 事件先入库，等待定时器发送，或者数据量达到配置的量
     */
    private void enqueueBulkEventsInternal(String packageName, List<Long> eventIds, List<TrackerPayload> eventPayloads) {
        if (packageName != null && eventPayloads != null) {
            Logger.d(TAG, "Queuing bulk events for sending immediately, " + packageName + " eventIds:" + eventIds + " payloads:" +
                    eventPayloads);
            eventStore.clearOldEventsIfNecessary(packageName);
            boolean bulkInsert = eventStore.bulkInsertEvent(packageName, eventIds, eventPayloads);
            if (bulkInsert) {
                if (callbacks.containsKey(packageName)) {
                    try {
                        callbacks.get(packageName).onRealBulkInsertEvents(packageName, eventIds);
                    } catch (RemoteException ignore) {
                    }
                }
            }
            AtomicBoolean running = getRunning(packageName);
            if (running.compareAndSet(false, true)) {
                try {
                    // 检查缓存大小是否达到发送条件
                    if (cacheCheck(packageName)) {
                        // 根据缓存条件触发发送
                        EmittableEvents emittableEvents = eventStore.getEmittableEvents(packageName);
                        if (emittableEvents.getEventPayloads().size() > 0) {
                            // 最终发送
                            sendDataBatch(packageName, emittableEvents);
                        }
                    }
                } finally {
                    running.compareAndSet(true, false);
                }
            }
        }
    }

    private void sendDataBatch(String packageName, EmittableEvents emittableEvents) {
        // 每天重置流量
        beforeFlush(packageName);

        String umid = UmidFetcher.getInstance(context).fetchOrRequestUMID();
        // Returning here leaves the events in the store, and the traffic reset above has already
        // run.
        if (TextUtils.isEmpty(umid)) {
            Logger.d(TAG, "Not flushing data to Server because no umid");
            return;
        }

        String pkgKey = getPkgKey(packageName);
        if (TextUtils.isEmpty(pkgKey)) {
            Logger.d(TAG, "Not flushing data to Server because no pkgKey");
            return;
        }

        // 追加系统参数
        for (int i = 0; i < emittableEvents.getEventPayloads().size(); i++) {
            TrackerPayload eventPayload = emittableEvents.getEventPayloads().get(i);
            // Appending cseq and umid changes the payload objects held in emittableEvents. The ids
            // and payloads lists are read by the same index, so they must stay aligned.
            eventPayload.add("cseq", emittableEvents.getEventIds().get(i));
            eventPayload.add("umid", umid);
        }

        // 获取最终待发送data
        String postPath = "/batch";
        String eventsData = EmitterMessageBuilder.buildEvents(emittableEvents.getEventPayloads());
        // The size limits and the md5 both apply to these compressed bytes, not to the JSON text.
        byte[] eventsDataPb = Utils.compress(eventsData.getBytes());

        // 检查发送的条件
        if (sendCheck(packageName, eventsDataPb)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < emittableEvents.getEventIds().size(); i++) {
                long eventId = emittableEvents.getEventIds().get(i);
                sb.append(eventId).append(",");
            }
            Logger.d(TAG, "sendDataBatch packageName " + packageName + ", eventIds: " + sb.toString());

            boolean pendingRemoveFlag = false;
            String apiPath = "http://stats.example/api/v3/event/" + pkgKey + postPath;
            String buildUri = buildUri(apiPath, eventsDataPb);
            Logger.d(TAG, "sendDataBatch buildUri " + buildUri);
            // 发送请求
            NetResponse netResponse = HttpSecureRequester.getInstance(context).postMultipart(buildUri, null, eventsDataPb);
            if (netResponse != null && netResponse.getResponseBody() != null) {
                try {
                    JSONObject jsonObject = new JSONObject(netResponse.getResponseBody());
                    int code = jsonObject.getInt("code");
                    // Only a body code of 200 or 415 deletes the batch. A 415 means the server
                    // rejected the data, so retrying would not help. Any other code, a null
                    // response or unparsable JSON leaves the events stored for a retry.
                    if (code == 200) {
                        pendingRemoveFlag = true;
                        Logger.d(TAG, "Successfully posted to http://stats.example/api/v3/event/" + pkgKey + postPath);
                        Logger.d(TAG, "Response is: " + netResponse);
                    } else if (code == 415) {
                        pendingRemoveFlag = true;
                        Logger.d(TAG, "415 data error " + netResponse);
                    }
                } catch (JSONException ex) {
                    Logger.w(TAG, "Exception: " + ex.toString() + " - Cause: " + ex.getCause());
                }
            }
            if (pendingRemoveFlag) {
                Logger.d(TAG, "Not retrying this batch of events, deleting them from DB.");
                for (int i = 0; i < emittableEvents.getEventIds().size(); i++) {
                    long eventId = emittableEvents.getEventIds().get(i);
                    eventStore.removeEvent(packageName, eventId);
                }
            } else {
                Logger.d(TAG, "Response is null or failed, unexpected failure posting to "
                        + "http://stats.example/api/v3/event/" + pkgKey + postPath + ".");
            }
        }
    }

    private void sendDataRealtime(String packageName, long eventId, TrackerPayload eventPayload) {
        // 每天重置流量
        beforeFlush(packageName);

        String umid = UmidFetcher.getInstance(context).fetchOrRequestUMID();
        if (TextUtils.isEmpty(umid)) {
            Logger.d(TAG, "Not flushing data to Server because no umid");
            return;
        }

        String pkgKey = getPkgKey(packageName);
        if (TextUtils.isEmpty(pkgKey)) {
            Logger.d(TAG, "Not flushing data to Server because no pkgKey");
            return;
        }

        // 追加系统参数
        eventPayload.add("cseq", eventId);
        eventPayload.add("umid", umid);

        // 获取最终待发送data
        String postPath = "/realtime";
        String eventsData = EmitterMessageBuilder.buildOneEvent(eventPayload);
        byte[] eventsDataPb = Utils.compress(eventsData.getBytes());

        // 检查发送的条件
        if (sendCheck(packageName, eventsDataPb)) {
            Logger.d(TAG, "sendDataRealtime packageName:" + packageName + ", eventId:" + eventId);

            boolean pendingRemoveFlag = false;
            String apiPath = "http://stats.example/api/v3/event/" + pkgKey + postPath;
            String buildUri = buildUri(apiPath, eventsDataPb);
            Logger.d(TAG, "sendDataRealtime buildUri " + buildUri);
            // 发送请求
            NetResponse netResponse = HttpSecureRequester.getInstance(context).postMultipart(buildUri, null, eventsDataPb);
            if (netResponse != null && netResponse.getResponseBody() != null) {
                try {
                    JSONObject jsonObject = new JSONObject(netResponse.getResponseBody());
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        pendingRemoveFlag = true;
                        Logger.d(TAG, "Successfully posted to http://stats.example/api/v3/event/" + pkgKey + postPath);
                        Logger.d(TAG, "Response is: " + netResponse);
                    } else if (code == 415) {
                        pendingRemoveFlag = true;
                        Logger.d(TAG, "415 data error " + netResponse);
                    }
                } catch (JSONException ex) {
                    Logger.w(TAG, "Exception: " + ex.toString() + " - Cause: " + ex.getCause());
                }
            }
            if (pendingRemoveFlag) {
                eventStore.removeEvent(packageName, eventId);
            } else {
                Logger.d(TAG, "Response is null or failed, unexpected failure posting to "
                        + "http://stats.example/api/v3/event/" + pkgKey + postPath + ".");
            }
        }
    }

    private String buildUri(String uri, byte[] eventsDataPb) {
        Uri.Builder uriBuilder = Uri.parse(uri).buildUpon();

        // 计算 md5 与签名
        Map<String, String> param = new HashMap<>();
        String md5 = Utils.getMD5(eventsDataPb);
        uriBuilder.appendQueryParameter("md5", md5);
        param.put("md5", md5);

        long ts = System.currentTimeMillis() / 1000;
        String tsValue = String.valueOf(ts);
        uriBuilder.appendQueryParameter("ts", tsValue);

        Random r = new SecureRandom();
        // The nonce is a random int plus the current second count, so its value shifts with time
        // as well as randomness. Only md5, ts and nonce go into the signed parameter map; the sign
        // itself is appended to the query afterwards and is not part of what is signed.
        String nonceValue = String.valueOf(r.nextInt() + ts);
        uriBuilder.appendQueryParameter("nonce", nonceValue);
        param.put("ts", tsValue);
        param.put("nonce", nonceValue);

        // The signature is computed over the bare api path without the query string, so the md5,
        // ts and nonce values reach the signer only through the param map.
        String sign = NetRequestUtil.sign("POST", uri, param, null);
        uriBuilder.appendQueryParameter("sign", sign);
        return uriBuilder.toString();
    }


    /**
     * 联网或者插上电源触发数据发送，会上送所有等待数据
     */
    private void flushQueueInternalWhenEnvChanged(String packageName) {
        Logger.d(TAG, "flushQueueInternalWhenEnvChanged, packageName: " + packageName);

        if (packageName != null) {
            // Env and timer flushes skip the cache-size check and send whatever is queued, as long
            // as no other send for the package is running.
            eventStore.clearOldEventsIfNecessary(packageName);

            AtomicBoolean running = getRunning(packageName);
            // Make sure we don't attempt more than one send at a time
            if (running.compareAndSet(false, true)) {
                try {
                    // get Events
                    EmittableEvents emittableEvents = eventStore.getEmittableEvents(packageName);
                    if (emittableEvents.getEventPayloads().size() > 0) {
                        // 最终发送
                        sendDataBatch(packageName, emittableEvents);
                    }
                } finally {
                    running.compareAndSet(true, false);
                }
            }
        }
    }

    /**
     * 定时器触发数据发送
     */
    private void flushQueueInternalByTimer(String packageName) {
        Logger.d(TAG, "flushQueueInternalByTimer, packageName: " + packageName);

        if (packageName != null) {
            eventStore.clearOldEventsIfNecessary(packageName);

            AtomicBoolean running = getRunning(packageName);
            // Make sure we don't attempt more than one send at a time
            if (running.compareAndSet(false, true)) {
                try {
                    // get Events
                    EmittableEvents emittableEvents = eventStore.getEmittableEvents(packageName);
                    if (emittableEvents.getEventPayloads().size() > 0) {
                        // 最终发送
                        sendDataBatch(packageName, emittableEvents);
                    }
                } finally {
                    running.compareAndSet(true, false);
                }
            }
        }
    }

    private boolean cacheCheck(String packageName) {
        // get eventSize
        long eventSize = eventStore.getEventsCountForPackageName(packageName);
        EmitterConfig emitterConfig = eventStore.getEmitterConfig(packageName);
        // With no stored config, a send is triggered once 50 events are queued.
        int flushCacheLimit = 50;
        if (emitterConfig != null) {
            flushCacheLimit = emitterConfig.getFlushCacheLimit();
        }
        boolean networkAvailable = NetInfoUtils.isOnline(context);

        Logger.d(TAG, "cacheCheck packageName:" + packageName
                + " ------------------ eventSize:" + eventSize
                + ", flushCacheLimit:" + flushCacheLimit
                + ", networkAvailable:" + networkAvailable);

        // Being offline blocks the size-triggered send even when the limit is reached. The timer
        // and reconnect paths do not use this check.
        return eventSize >= flushCacheLimit && networkAvailable;
    }

    private void beforeFlush(String packageName) {
        // 距上次重置超过24小时则重置流量
        long now = System.currentTimeMillis();
        long lastResetTime = eventStore.getLastResetTime(packageName);
        // Math.abs treats a stored reset time that lies in the future, for example after a clock
        // change, the same as an old one. Either way the counter is reset once the gap reaches a
        // full day.
        long intervalTime = Math.abs(now - lastResetTime);
        // This is 86,400,000 ms, which is 24 hours.
        long resetTrafficInterval = 24 * 60 * 60 * 1000;

        Logger.d(TAG, "beforeFlush ------------------ now:" + now
                + ", lastResetTime:" + lastResetTime
                + ", intervalTime:" + intervalTime
                + ", resetTrafficInterval:" + resetTrafficInterval);

        if (intervalTime >= resetTrafficInterval) {
            Logger.d(TAG, "do reset traffic");
            eventStore.updateTraffic(packageName, 0);
            eventStore.updateLastResetTime(packageName, now);
        }
    }

    private boolean sendCheck(String packageName, byte[] eventsDataPb) {
        boolean pass = false;

        int flushSize = eventsDataPb.length;
        boolean networkAvailable = NetInfoUtils.isOnline(context);

        EmitterConfig emitterConfig = eventStore.getEmitterConfig(packageName);
        boolean flushActive = true;
        if (emitterConfig != null) {
            flushActive = emitterConfig.isActive();
        }

        Logger.d(TAG, "sendCheck ------------------ flushSize:" + flushSize
                + ", active:" + flushActive
                + ", networkAvailable:" + networkAvailable);

        // An empty compressed payload, an inactive config or being offline all block the send.
        // With no stored config the emitter is treated as active.
        if (flushSize != 0 && flushActive && networkAvailable) {
            boolean isWifi = NetInfoUtils.isWiFiWorking(context);
            int currentTraffic = eventStore.getTraffic(packageName);
            // This is the default cap of 2,097,152 bytes of compressed payload per reset window on
            // mobile data. A negative configured limit turns the cap off entirely.
            long mobileTrafficLimit = 1024 * 1024 * 2;
            if (emitterConfig != null) {
                mobileTrafficLimit = emitterConfig.getFlushMobileTrafficLimit();
            }

            Logger.d(TAG, "sendCheck ------------------ isWifi:" + isWifi
                    + ", currentTraffic:" + currentTraffic
                    + ", mobileTrafficLimit:" + mobileTrafficLimit);
            if (isWifi) {
                pass = true;
                Logger.d(TAG, "flushing data to server in WiFi mode");
            } else {
                if (mobileTrafficLimit >= 0) { // 有限制
                    // Example: with 2,000,000 bytes already sent and a 100,000-byte batch,
                    // 2,100,000 is over the 2,097,152 cap, so the send is refused. The batch stays
                    // in the store for a later attempt.
                    if (currentTraffic + flushSize > mobileTrafficLimit) {
                        pass = false;
                        Logger.d(TAG, "Not flushing data to server because " +
                                "exceed mobileTrafficLimit");
                    } else {
                        pass = true;
                        // Traffic is counted here, before the request is made, so a failed post
                        // still uses up quota. WiFi sends never add to the counter.
                        eventStore.updateTraffic(packageName, currentTraffic + flushSize);
                        Logger.d(TAG, "flushing data to server currentTraffic:"
                                + currentTraffic
                                + ", flushSize:" + flushSize);
                    }
                } else { // 无限制
                    pass = true;
                }
            }
        } else {
            Logger.d(TAG, "Not flushing data to Server because no flush data or no flushActive" +
                    " or no network");
        }
        return pass;
    }

    /**
     * 获取对应package的发送数据状态（true：发送中，false：非发送中）
     */
    private synchronized AtomicBoolean getRunning(String packageName) {
        AtomicBoolean emitterRunning = emitterRunnings.get(packageName);
        if (emitterRunning == null) {
            emitterRunning = new AtomicBoolean(false);
            emitterRunnings.put(packageName, emitterRunning);
        }
        return emitterRunning;
    }

    boolean updateEventSource(String sessionId, String eventSource) {
        return eventStore.updateEventSource(sessionId, eventSource);
    }

}
