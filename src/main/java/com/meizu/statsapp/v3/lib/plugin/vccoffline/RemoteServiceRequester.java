/*
 * Routes every call through request, which runs it against the bound interface and falls back to a
 * default value while no binding is usable. The ServiceConnection fills and clears the remote
 * field. The binding flag is guarded by the instance lock in bind and disconnected, and it keeps
 * bindService from being called again while a bind is pending or held.
 */
package com.meizu.statsapp.v3.lib.plugin.vccoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.meizu.statsapp.v3.lib.plugin.IVccOfflineStatsCallback;
import com.meizu.statsapp.v3.lib.plugin.IVccOfflineStatsInterface;
import com.meizu.statsapp.v3.lib.plugin.emitter.EmitterConfig;
import com.meizu.statsapp.v3.lib.plugin.payload.TrackerPayload;
import com.meizu.statsapp.v3.lib.plugin.utils.log.Logger;

import java.util.List;

/**
 * The app's side of the binding to VccOfflineStatsService, one per process. Each call is handed
 * on to the bound service; while none is bound, or when the call fails, it asks to bind again
 * and answers false (null for the UMID) at once.
 */
public class RemoteServiceRequester {
    private static final String TAG = RemoteServiceRequester.class.getSimpleName();
    private static RemoteServiceRequester sInstance;

    private Context context;
    /**
     * Volatile because the connection callbacks on the main thread write it while request reads it
     * from any thread; null means no usable service.
     */
    private volatile IVccOfflineStatsInterface remote;
    private volatile IRemoteConnCallback remoteConnCallback;
    /**
     * True from a successful bindService until a disconnect or a failed call. It is read and
     * written only in the synchronized bind and disconnected.
     */
    private boolean binding = false;

    public interface IRemoteConnCallback {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    private interface RemoteCall<T> {
        T call(IVccOfflineStatsInterface remote) throws RemoteException;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d(TAG, "onServiceConnected: " + name);
            remote = IVccOfflineStatsInterface.Stub.asInterface(service);
            // Read once into a local so that a concurrent setRemoteConnCallback cannot change it
            // between the null check and the call.
            IRemoteConnCallback callback = remoteConnCallback;
            if (callback != null) {
                callback.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG, "onServiceDisconnected: " + name);
            // Clears the binding flag so the next request calls bindService again.
            disconnected();
            IRemoteConnCallback callback = remoteConnCallback;
            if (callback != null) {
                callback.onServiceDisconnected();
            }
        }
    };

    private RemoteServiceRequester(Context context) {
        this.context = context;
    }

    public static synchronized RemoteServiceRequester getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RemoteServiceRequester(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setRemoteConnCallback(IRemoteConnCallback callback) {
        this.remoteConnCallback = callback;
        // Binding starts here or on the first request, and the callback runs only once the
        // connection arrives.
        bind();
    }

    public boolean emitterUpdateConfig(String packageName, EmitterConfig emitterConfig) {
        // The service call returns nothing; true only says it was handed over without a
        // RemoteException.
        return request(false, remote -> {
            remote.emitterUpdateConfig(packageName, emitterConfig);
            return true;
        });
    }

    public boolean emitterAddEvent(String packageName, long eventId, TrackerPayload payload) {
        return request(false, remote -> {
            remote.emitterAddEvent(packageName, eventId, payload);
            return true;
        });
    }

    public boolean emitterAddEventRealtime(String packageName, long eventId, TrackerPayload payload) {
        return request(false, remote -> {
            remote.emitterAddEventRealtime(packageName, eventId, payload);
            return true;
        });
    }

    public boolean emitterBulkAddEvents(String packageName, List<Long> eventIds, List<TrackerPayload> payloads) {
        return request(false, remote -> {
            remote.emitterBulkAddEvents(packageName, eventIds, payloads);
            return true;
        });
    }

    public boolean emitterFlush(String packageName) {
        return request(false, remote -> {
            remote.emitterFlush(packageName);
            return true;
        });
    }

    public String emitterGetUmid(String packageName) {
        // Null comes from the fallback when unbound or when the call fails, and otherwise is
        // whatever the service returns.
        return request(null, remote -> remote.emitterGetUmid(packageName));
    }

    public boolean emitterUpdateEventSource(String sessionId, String source) {
        return request(false, remote -> {
            remote.emitterUpdateEventSource(sessionId, source);
            return true;
        });
    }

    public boolean setCallback(String packageName, IVccOfflineStatsCallback callback) {
        return request(false, remote -> {
            remote.setCallback(packageName, callback);
            return true;
        });
    }

    private <T> T request(T failed, RemoteCall<T> call) {
        // Read once so that a disconnect on another thread cannot null it between the check and
        // the call.
        IVccOfflineStatsInterface bound = remote;
        if (bound != null) {
            try {
                return call.call(bound);
            } catch (RemoteException e) {
                Logger.w(TAG, "remote call failed: " + e);
                disconnected();
            }
        }
        // The call is not retried. A bind started here helps only later calls, and this call
        // returns the fallback.
        bind();
        return failed;
    }

    private synchronized void disconnected() {
        remote = null;
        binding = false;
    }

    /**
     * Binds to the service in this app's own package, unless a binding is already under way.
     */
    private synchronized void bind() {
        if (!binding) {
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), VccOfflineStatsService.class.getName());
            // When bindService returns false, binding stays false, so every later request tries
            // again.
            binding = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            Logger.d(TAG, "bindService: " + binding);
        }
    }
}
