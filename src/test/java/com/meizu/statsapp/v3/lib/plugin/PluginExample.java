package com.meizu.statsapp.v3.lib.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.meizu.statsapp.v3.lib.plugin.emitter.remote.RemoteEmitter;
import com.meizu.statsapp.v3.lib.plugin.payload.TrackerPayload;
import com.meizu.statsapp.v3.lib.plugin.vccoffline.VccOfflineStatsService;
import com.meizu.statsapp.v3.lib.plugin.vccoffline.storage.EventStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/**
 * The start: does the host's part, as the stats SDK and Android would, with the server stand-in
 * already running (java stubs/server/StatsServer.java). Not run by a plain mvn test; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        SystemProperties.set("persist.meizu.usagestats.log", "true");
        // Sends Android log output to the console.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // Android's part: start the service and hand its binder to bindService.
        VccOfflineStatsService service = Robolectric.setupService(VccOfflineStatsService.class);
        ComponentName name = new ComponentName(app, VccOfflineStatsService.class);
        IBinder binder = service.onBind(new Intent().setComponent(name));
        // From here on, bindService for this component receives the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);

        // The SDK's part.
        RemoteEmitter emitter = new RemoteEmitter(app, "example-pkg-key");
        // A cache limit of 50 keeps the three adds from triggering a batch upload on their own.
        emitter.updateConfig(true, true, true, true, 60000L, 50, 2097152L);
        emitter.init();
        // Runs the main looper's pending work, which delivers the service connection. Until then,
        // adds are kept only locally.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 1; i <= 3; i++) {
            emitter.add(event("page_view", "session-1", "launcher", i));
        }
        emitter.addRealtime(event("purchase", "session-2", "launcher", 4));
        // The realtime upload comes after the three events are stored, and brings the UMID.
        waitFor(() -> !TextUtils.isEmpty(emitter.getUmid()));
        emitter.updateEventSource("session-1", "notification");
        emitter.flush();

        EventStore serviceStore = new EventStore(app);
        // This EventStore opens the service's database file. Zero rows means the flushed events
        // were uploaded and deleted. Without a server, this gives up after 20 s.
        waitFor(() -> serviceStore.getEventsCountForPackageName(app.getPackageName()) == 0);
        serviceStore.close();
        String umid = emitter.getUmid();
        System.out.println("UMID: " + (TextUtils.isEmpty(umid) ? "none (is the server stand-in running?)" : umid));
    }

    /** Polls, for at most 20 s, for what the plug-in does on its own threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 polls × 100 ms = 20 s. Running out of time is not an error; the caller judges the
        // outcome itself.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    private static TrackerPayload event(String name, String sessionId, String source, int index) {
        TrackerPayload payload = new TrackerPayload();
        payload.add("name", name);
        payload.add("sid", sessionId);
        payload.add("source", source);
        payload.add("index", index);
        return payload;
    }
}
