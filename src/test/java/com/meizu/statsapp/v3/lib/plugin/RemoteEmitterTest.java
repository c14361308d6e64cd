/*
 * Robolectric tests that drive the emitter through the real service binder to a StatsServer on
 * this machine and then check what the server received and what each store still holds. setUp
 * clears the plug-in's static singletons and starts the server. It opens both stores and registers
 * the service's binder. Each test then builds an emitter, usually through connect, adds or flushes
 * events and waits on work done on other threads. Each wait polls with await: awaitStored for
 * service-store counts, received for server-side events, and barrier to know the worker has
 * drained its queue.
 */
package com.meizu.statsapp.v3.lib.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.meizu.statsapp.v3.lib.plugin.emitter.EmitterConfig;
import com.meizu.statsapp.v3.lib.plugin.emitter.local.storage.LocalEventStore;
import com.meizu.statsapp.v3.lib.plugin.emitter.remote.RemoteEmitter;
import com.meizu.statsapp.v3.lib.plugin.payload.TrackerPayload;
import com.meizu.statsapp.v3.lib.plugin.receiver.EnvironmentReceiver;
import com.meizu.statsapp.v3.lib.plugin.sdk.UmidFetcher;
import com.meizu.statsapp.v3.lib.plugin.vccoffline.RemoteServiceRequester;
import com.meizu.statsapp.v3.lib.plugin.vccoffline.VccOfflineStatsService;
import com.meizu.statsapp.v3.lib.plugin.vccoffline.storage.EventStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StatsServer;

/**
 * Each job runs through the program's own parts: RemoteEmitter, RemoteServiceRequester, the
 * service's binder, RemoteEmitterWorker, EventStore and HttpSecureRequester, up to the stats
 * server stand-in, which the code's own https://stats.example URLs reach on this machine. Only
 * Android's part, handing the service's binder to bindService, is done here.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteEmitterTest {
    /**
     * The key the emitter is built with; the server records it per event as pkgKey().
     */
    private static final String PKG_KEY = "test-pkg-key";
    /**
     * A second package written straight through the requester, to show that config and flushing
     * are kept per package.
     */
    private static final String OTHER_APP = "com.example.other";
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private String packageName;
    private StatsServer server;
    private EventStore serviceStore;
    private LocalEventStore localStore;
    private RemoteServiceRequester requester;
    /**
     * JUnit makes a new test instance per method, so this restarts at 0 and equals the number of
     * barrier events stored in the current test.
     */
    private int barriers = 0;

    @Before
    public void setUp() throws Exception {
        // The plug-in's singletons outlive a test; each test starts from a new process's state.
        for (Class<?> singleton : new Class<?>[]{RemoteServiceRequester.class, UmidFetcher.class, EnvironmentReceiver.class}) {
            // Each listed class must declare a static field with this exact name, or
            // getDeclaredField throws and setUp fails.
            Field field = singleton.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        packageName = app.getPackageName();
        // 443 is the default https port.
        server = StatsServer.start(443);
        // the tests' own handles on the two stores, opened first so that the schemas exist before
        // the plug-in's threads open them too
        serviceStore = new EventStore(app);
        // Opening the database now runs onCreate and builds the schema.
        serviceStore.getWritableDatabase();
        localStore = new LocalEventStore(app);
        localStore.getWritableDatabase();
        // setupService also calls onCreate, so the worker exists before any binder call.
        VccOfflineStatsService service = Robolectric.setupService(VccOfflineStatsService.class);
        ComponentName name = new ComponentName(app, VccOfflineStatsService.class);
        // Robolectric delivers this binder to bindService callers for that component; the
        // connection is posted to the main looper, so it arrives only when that looper is idled.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
        requester = RemoteServiceRequester.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
        serviceStore.close();
        localStore.close();
    }

    @Test
    public void addUploadsOneBatchAtTheCacheLimitAndGetUmidGivesTheIssuedUmid() throws Exception {
        // Cache limit 2: the first add alone must not trigger an upload, the second must.
        RemoteEmitter emitter = connect(true, true, true, 2, 2097152L);

        emitter.add(event("first", "s1", "launcher"));
        awaitStored(1);
        // Without the barrier, an empty batch list could mean the upload had not happened yet
        // rather than that none was made.
        barrier();
        assertTrue(received("batch").isEmpty());

        emitter.add(event("second", "s1", "launcher"));
        await("the batch", () -> received("batch").size() == 2);
        List<JSONObject> batch = received("batch");
        assertEquals("first", batch.get(0).getString("name"));
        assertEquals("second", batch.get(1).getString("name"));
        // The first UMID the server issued in this test.
        String umid = server.umids.get(0);
        for (JSONObject event : batch) {
            // Every uploaded event carries a cseq key and the issued UMID.
            assertTrue(event.has("cseq"));
            assertEquals(umid, event.getString("umid"));
        }
        await("the local copies to be deleted", () -> localEvents() == 0);
        await("the uploaded events to be deleted", () -> serviceStore.getEventsCountForPackageName(packageName) == 0);
        assertEquals(umid, emitter.getUmid());
    }

    @Test
    public void addRealtimeReachesTheRealtimeEndpointAtOnce() throws Exception {
        // Cache limit 50, far above one event, so only the realtime path can send it.
        RemoteEmitter emitter = connect(true, true, true, 50, 2097152L);

        emitter.addRealtime(event("purchase", "s1", "launcher"));

        await("the realtime event", () -> received("realtime").size() == 1);
        JSONObject event = received("realtime").get(0);
        assertEquals("purchase", event.getString("name"));
        assertEquals(server.umids.get(0), event.getString("umid"));
        await("the local copy to be deleted", () -> localEvents() == 0);
    }

    @Test
    public void flushUploadsEventsBelowTheCacheLimit() throws Exception {
        // Two events stay below the limit of 50, so only flush can send them.
        RemoteEmitter emitter = connect(true, true, true, 50, 2097152L);

        emitter.add(event("a", "s1", "launcher"));
        emitter.add(event("b", "s1", "launcher"));
        emitter.flush();

        await("the flushed batch", () -> received("batch").size() == 2);
    }

    @Test
    public void eventsAddedWhileUnboundAreReplayedOnConnectionWithTheirNewSource() throws Exception {
        // No connect(): the main looper is not idled here, so the binding is not delivered and
        // adds stay in the local store.
        RemoteEmitter emitter = new RemoteEmitter(app, PKG_KEY);
        emitter.init();
        emitter.add(event("a", "s1", "launcher"));
        emitter.add(event("b", "s2", "launcher"));
        await("the local copies", () -> localEvents() == 2);
        emitter.updateEventSource("s1", "notification");
        // Nothing has reached the service store while unbound.
        assertEquals(0, serviceStore.getEventsCountForPackageName(packageName));

        // Idling delivers the connection, which starts the replay of local events.
        shadowOf(Looper.getMainLooper()).idle();
        await("the replay to be confirmed", () -> localEvents() == 0);
        assertEquals(2, serviceStore.getEventsCountForPackageName(packageName));

        // the config that init() could not push goes with the next successful add
        emitter.add(event("c", "s2", "launcher"));
        emitter.flush();
        await("the replayed events", () -> received("batch").size() == 3);
        // The batch is in event order; the s1 event carries the source set while it was still only
        // local.
        assertEquals("notification", received("batch").get(0).getString("source"));
        assertEquals("launcher", received("batch").get(1).getString("source"));
    }

    @Test
    public void updateEventSourceChangesTheSourceOfTheServiceCopies() throws Exception {
        RemoteEmitter emitter = connect(true, true, true, 50, 2097152L);
        emitter.add(event("a", "s1", "launcher"));
        emitter.add(event("b", "s2", "launcher"));
        awaitStored(2);

        emitter.updateEventSource("s1", "notification");
        emitter.flush();

        await("the batch", () -> received("batch").size() == 2);
        assertEquals("notification", received("batch").get(0).getString("source"));
        assertEquals("launcher", received("batch").get(1).getString("source"));
    }

    @Test
    public void encryptedEventsKeepNoPlainTextLocallyAndArriveUnchanged() throws Exception {
        RemoteEmitter emitter = new RemoteEmitter(app, PKG_KEY);
        // Set before the add so the local copy is written encrypted.
        emitter.setEncrypt(true);
        emitter.add(event("secret-name", "s1", "launcher"));
        await("the local copy", () -> localEvents() == 1);
        Cursor cursor = localStore.getReadableDatabase().rawQuery("SELECT payload FROM events", null);
        assertTrue(cursor.moveToFirst());
        // The stored text must not contain the plain event name.
        assertFalse(cursor.getString(0).contains("secret-name"));
        cursor.close();

        shadowOf(Looper.getMainLooper()).idle();
        awaitStored(1);
        TrackerPayload replayed = serviceStore.getEmittableEvents(packageName).getEventPayloads().get(0);
        // The replayed service copy matches the original unencrypted payload text exactly.
        assertEquals(event("secret-name", "s1", "launcher").toString(), replayed.toString());
    }

    @Test
    public void environmentChangesFlushOnlyThePackagesWhoseConfigOptsIn() throws Exception {
        // this app flushes on charge only, the other app on reconnect only
        RemoteEmitter emitter = connect(true, false, true, 50, 2097152L);
        // Only flushOnCharge is set, to false; the other fields come from a new EmitterConfig's
        // JSON.
        requester.emitterUpdateConfig(OTHER_APP, config("other-key", "flushOnCharge", false));
        requester.emitterAddEvent(OTHER_APP, 1, event("other", "o1", "launcher"));
        emitter.add(event("mine", "s1", "launcher"));
        awaitStored(1);

        // Idling the main looper delivers the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        barrier();
        // Only this app opts into charge flushes, so the other app's event stays stored.
        assertEquals(1, received("batch").size());
        assertEquals("mine", received("batch").get(0).getString("name"));
        assertEquals(PKG_KEY, server.events.get(0).pkgKey());

        emitter.add(event("mine again", "s1", "launcher"));
        awaitStored(1);
        // This app's flushOnReconnect is false, so only the other app's event goes; "mine again"
        // stays in the service store.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        barrier();
        assertEquals(2, received("batch").size());
        assertEquals("other", received("batch").get(1).getString("name"));
        assertEquals("other-key", server.events.get(1).pkgKey());
    }

    @Test
    public void anInactiveConfigSendsNothing() throws Exception {
        // Inactive with a cache limit of 1: even reaching the limit sends nothing, and the
        // realtime event is stored instead of sent.
        RemoteEmitter emitter = connect(false, true, true, 1, 2097152L);

        emitter.add(event("batched", "s1", "launcher"));
        awaitStored(1);
        emitter.addRealtime(event("realtime", "s1", "launcher"));
        awaitStored(2);
        barrier();

        assertTrue(server.events.isEmpty());
    }

    @Test
    public void mobileTrafficIsCappedPerDayAndWifiIsNot() throws Exception {
        // Mobile traffic limit 1000.
        RemoteEmitter emitter = connect(true, true, true, 50, 1000L);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // Checks that the default active network is not Wi-Fi, so the first part runs under the
        // mobile cap.
        assertNotEquals(ConnectivityManager.TYPE_WIFI, mobile.getType());

        // today's mobile traffic is used up: the batch is refused and kept
        emitter.add(event("a", "s1", "launcher"));
        awaitStored(1);
        // The counter is set to the limit with a reset time of now, so the day's budget counts as
        // used.
        serviceStore.updateTraffic(packageName, 1000);
        serviceStore.updateLastResetTime(packageName, System.currentTimeMillis());
        requester.emitterFlush(packageName);
        barrier();
        assertTrue(server.events.isEmpty());
        assertEquals(1, serviceStore.getEventsCountForPackageName(packageName));

        // Wi-Fi is not capped, and does not count
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        requester.emitterFlush(packageName);
        await("the Wi-Fi batch", () -> received("batch").size() == 1);
        // Still 1000 after the Wi-Fi upload: Wi-Fi bytes were not added.
        assertEquals(1000, serviceStore.getTraffic(packageName));
        awaitStored(0);

        // on mobile again, a counter a day old is reset
        shadowOf(cm).setActiveNetworkInfo(mobile);
        emitter.add(event("b", "s1", "launcher"));
        awaitStored(1);
        // A reset time one day back makes the counter due for reset on the next mobile flush.
        serviceStore.updateLastResetTime(packageName, System.currentTimeMillis() - DAY);
        requester.emitterFlush(packageName);
        await("the batch after the reset", () -> received("batch").size() == 2);
        int traffic = serviceStore.getTraffic(packageName);
        // Strictly between 0 and 1000: the counter was reset and then counted only this batch.
        assertTrue("traffic " + traffic, traffic > 0 && traffic < 1000);
    }

    @Test
    public void eventsAreKeptWhileTheServerCannotBeReached() throws Exception {
        RemoteEmitter emitter = connect(true, true, true, 50, 2097152L);
        // A realtime upload first, whose deletion is awaited, so the later store count holds only
        // the kept event.
        emitter.addRealtime(event("umid", "s1", "launcher"));
        await("the realtime event", () -> received("realtime").size() == 1);
        awaitStored(0);
        emitter.add(event("kept", "s1", "launcher"));
        awaitStored(1);

        // With the server down the flush fails, and the barrier makes sure it has been tried
        // before counting.
        server.stop();
        requester.emitterFlush(packageName);
        barrier();
        assertEquals(1, serviceStore.getEventsCountForPackageName(packageName));

        // A fresh server records from empty, so received() sees only uploads made from here on.
        server = StatsServer.start(443);
        emitter.flush();
        await("the kept event", () -> received("batch").size() == 1);
        assertEquals("kept", received("batch").get(0).getString("name"));
    }

    @Test
    public void eventsOlderThanSevenDaysAreCleared() throws Exception {
        // Inserted and aged 8 days before any emitter exists, past the seven-day cutoff.
        localStore.insertEvent(event("old local", "s1", "launcher"));
        ageEvents(localStore.getWritableDatabase());
        RemoteEmitter emitter = connect(true, true, true, 50, 2097152L);
        emitter.add(event("old remote", "s1", "launcher"));
        awaitStored(1);
        // Ages every row in the service table, past the seven-day cutoff.
        ageEvents(serviceStore.getWritableDatabase());

        emitter.add(event("new", "s1", "launcher"));
        emitter.flush();

        await("the batch", () -> received("batch").size() >= 1);
        // Waits for any later second batch so the size check below would catch it.
        barrier();
        assertEquals(1, received("batch").size());
        assertEquals("new", received("batch").get(0).getString("name"));
        // The aged local event is gone as well.
        assertEquals(0, localEvents());
    }

    /** A RemoteEmitter bound to the service, with its config pushed. */
    private RemoteEmitter connect(boolean active, boolean flushOnReconnect, boolean flushOnCharge,
                                  int flushCacheLimit, long flushMobileTrafficLimit) {
        RemoteEmitter emitter = new RemoteEmitter(app, PKG_KEY);
        // Idled before updateConfig so the binding is delivered and the config push reaches the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        emitter.updateConfig(active, true, flushOnReconnect, flushOnCharge, 60000L, flushCacheLimit, flushMobileTrafficLimit);
        emitter.init();
        return emitter;
    }

    /**
     * Waits until the worker has done all that was handed to it before: its single thread runs
     * its tasks in order, so the event added here is stored only after those are done.
     */
    private void barrier() {
        // Ids 1, 2, 3… are distinct, so each barrier adds a row instead of replacing the last one,
        // and the count must equal this barrier's number.
        final int expected = ++barriers;
        requester.emitterAddEvent("com.example.barrier", expected, event("barrier", "b", "test"));
        await("the worker", () -> serviceStore.getEventsCountForPackageName("com.example.barrier") == expected);
    }

    private void awaitStored(int count) {
        await(count + " events in the service", () -> serviceStore.getEventsCountForPackageName(packageName) == count);
    }

    /** Polls for at most 10 s. */
    private static void await(String what, BooleanSupplier condition) {
        // A 10 s deadline polled every 20 ms, about 500 checks.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    private List<JSONObject> received(String endpoint) {
        List<JSONObject> events = new ArrayList<JSONObject>();
        // Keeps the arrival order and only the events of the given endpoint.
        for (StatsServer.Event event : server.events) {
            if (event.endpoint().equals(endpoint)) {
                try {
                    events.add(new JSONObject(event.json()));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return events;
    }

    private int localEvents() {
        // Capped at 100 rows; the tests store far fewer.
        return localStore.getAscEventsLimit(null, 100).size();
    }

    private static void ageEvents(android.database.sqlite.SQLiteDatabase db) {
        // Eight days back is past the seven-day cutoff; every row in the table is aged, whatever
        // its package.
        db.execSQL("UPDATE events SET insert_time = ?", new Object[]{System.currentTimeMillis() - 8 * DAY});
    }

    private static EmitterConfig config(String pkgKey, String field, boolean value) throws JSONException {
        // Round-trips a default config through JSON to change one field.
        return EmitterConfig.fromJson(new JSONObject(new EmitterConfig(pkgKey).toString()).put(field, value).toString());
    }

    /**
     * sid and source are the keys EventStore copies into its session_id and source columns.
     */
    private static TrackerPayload event(String name, String sessionId, String source) {
        TrackerPayload payload = new TrackerPayload();
        payload.add("name", name);
        payload.add("sid", sessionId);
        payload.add("source", source);
        return payload;
    }
}
