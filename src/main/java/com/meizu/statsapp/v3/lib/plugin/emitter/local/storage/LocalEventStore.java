/*
 * Keeps the app's events in a SQLite table and hands them back as EventBean rows. Each insert
 * reads the encrypt flag once and records in the row whether the payload text is AES-GCM sealed,
 * so both kinds of row can coexist and query decrypts only the flagged ones. Every read goes
 * through one query helper with an order and a row limit. Rows are deleted by id or by age, and
 * updateEventSource rewrites the source column of one session's rows.
 */
package com.meizu.statsapp.v3.lib.plugin.emitter.local.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.meizu.statsapp.v3.lib.plugin.emitter.EventBean;
import com.meizu.statsapp.v3.lib.plugin.payload.TrackerPayload;
import com.meizu.statsapp.v3.lib.plugin.utils.Utils;
import com.meizu.statsapp.v3.lib.plugin.utils.log.Logger;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own copy of its events, kept until the service confirms it holds them. Payloads may be
 * stored AES-encrypted; each row says whether it is.
 */
public class LocalEventStore extends SQLiteOpenHelper {
    private static final String TAG = LocalEventStore.class.getSimpleName();
    private static final String TABLE = "events";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000.
     */
    private static final long OLD_EVENT_MILLIS = 7 * 24 * 60 * 60 * 1000L;
    private static final int IV_LENGTH = 12;

    private final SecretKeySpec key;
    /**
     * Volatile so that a change made on one thread is seen by the next insert on another; it
     * affects only rows inserted after the change.
     */
    private volatile boolean encrypt = false;

    public LocalEventStore(Context context) {
        super(context, "stats_local_events.db", null, 1);
        // The key is the first 16 characters of the lower-case hex MD5 of the package name, taken
        // as UTF-8 bytes. It comes out the same on every open for the same package, so rows sealed
        // earlier stay readable.
        byte[] md5 = Utils.getMD5(context.getPackageName().getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        this.key = new SecretKeySpec(md5, 0, 16, "AES");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, payload TEXT NOT NULL, "
                + "session_id TEXT, source TEXT, encrypted INTEGER NOT NULL, insert_time INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX events_session ON " + TABLE + " (session_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void setEncrypt(boolean enable) {
        this.encrypt = enable;
    }

    /**
     * Returns the new row's id, -1 on failure.
     */
    public long insertEvent(TrackerPayload payload) {
        try {
            // Read once so that the encrypted column and the stored text agree even if setEncrypt
            // runs during this insert.
            boolean encrypted = encrypt;
            String text = payload.toString();
            ContentValues values = new ContentValues();
            values.put("payload", encrypted ? encrypt(text) : text);
            // The sid field goes into its own indexed column so updateEventSource can find a
            // session's rows without decrypting any payloads.
            values.put("session_id", payload.getString("sid"));
            values.put("source", payload.getString("source"));
            values.put("encrypted", encrypted ? 1 : 0);
            values.put("insert_time", System.currentTimeMillis());
            // SQLiteDatabase.insert also returns -1 when the insert itself fails, so callers see
            // the same value in both cases.
            return getWritableDatabase().insert(TABLE, null, values);
        } catch (Exception e) {
            Logger.w(TAG, "insertEvent failed: " + e);
            return -1;
        }
    }

    public List<EventBean> getAscEventsLimit(String selection, int limit) {
        return query(selection, null, "id ASC", limit);
    }

    public List<EventBean> getDescEventsLimit(String selection, int limit) {
        return query(selection, null, "id DESC", limit);
    }

    /**
     * Up to limit events with id >= fromId, in ascending order.
     */
    public List<EventBean> getEvents(long fromId, int limit) {
        return query("id >= ?", new String[]{String.valueOf(fromId)}, "id ASC", limit);
    }

    public void removeEvent(long id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes the events stored more than seven days ago.
     */
    public void clearOldEventsIfNecessary() {
        long before = System.currentTimeMillis() - OLD_EVENT_MILLIS;
        int count = getWritableDatabase().delete(TABLE, "insert_time < ?", new String[]{String.valueOf(before)});
        Logger.d(TAG, "clearOldEventsIfNecessary, deleted: " + count);
    }

    public void updateEventSource(String sessionId, String source) {
        ContentValues values = new ContentValues();
        values.put("source", source);
        // Only the column changes and the stored text keeps its old source; EventBean.toPayload
        // lays the column value over it.
        getWritableDatabase().update(TABLE, values, "session_id = ?", new String[]{sessionId});
    }

    private List<EventBean> query(String selection, String[] selectionArgs, String orderBy, int limit) {
        List<EventBean> eventBeans = new ArrayList<EventBean>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "payload", "source", "encrypted"},
                selection, selectionArgs, null, null, orderBy, String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                String payload = cursor.getString(1);
                if (cursor.getInt(3) == 1) {
                    // A row that cannot be decrypted throws IllegalStateException out of query, so
                    // one bad row fails the whole read; the cursor is still closed.
                    payload = decrypt(payload);
                }
                eventBeans.add(new EventBean(cursor.getLong(0), payload, cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return eventBeans;
    }

    private String encrypt(String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The layout is the nonce, then the ciphertext with its 16-byte tag. A 10-byte text gives
        // 26 sealed bytes, 38 bytes in all and 52 Base64 characters.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private String decrypt(String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is read back from the first IV_LENGTH bytes, and the rest is ciphertext
            // plus tag. A wrong tag throws AEADBadTagException, which is a
            // GeneralSecurityException.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot decrypt a stored event", e);
        }
    }
}
