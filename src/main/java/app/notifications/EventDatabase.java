/*
 * Keeps observed payment events in one SQLite table, events, and tracks each event's delivery
 * status. insertEvent adds a row and then prunes old rows. existsByKey checks whether a
 * notification key has been seen, and countPending counts rows still waiting to be sent.
 * updateAttempt records each send result. queryEvents runs caller-supplied SQL and maps every row
 * through readEvent into a StoredEvent. The status column drives the lifecycle: the caller chooses
 * the first status, updateAttempt sets SENT or FAILED, and pruning never removes PENDING or FAILED
 * rows.
 */
package app.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import f2.StringUtils;
import n1.CollectionFactory;
import p1.RowList;

public final class EventDatabase extends SQLiteOpenHelper {
    public static final EventStore eventStore = new EventStore();
    /**
     * The field is volatile, so a reference written by one thread is seen by other threads.
     */
    public static volatile EventDatabase instance;
    /**
     * The version passed here decides whether SQLiteOpenHelper calls onCreate for a new file or
     * onUpgrade for an older one.
     */
    public EventDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This creates the full current schema, including last_request, so a fresh database never
        // needs the upgrade step. The UNIQUE constraint on event_id is what makes insertEvent
        // ignore duplicates.
        db.execSQL(
                "CREATE TABLE events (\n"
                        + "    id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                        + "    event_id TEXT NOT NULL UNIQUE,\n"
                        + "    notification_key TEXT NOT NULL,\n"
                        + "    merchant_id TEXT NOT NULL,\n"
                        + "    source_package TEXT NOT NULL,\n"
                        + "    source_app TEXT NOT NULL,\n"
                        + "    title TEXT NOT NULL,\n"
                        + "    text TEXT NOT NULL,\n"
                        + "    big_text TEXT NOT NULL,\n"
                        + "    amount INTEGER NOT NULL,\n"
                        + "    currency TEXT NOT NULL,\n"
                        + "    sender_name TEXT,\n"
                        + "    payment_source TEXT,\n"
                        + "    received_at INTEGER NOT NULL,\n"
                        + "    status TEXT NOT NULL,\n"
                        + "    attempts INTEGER NOT NULL DEFAULT 0,\n"
                        + "    last_code INTEGER,\n"
                        + "    last_error TEXT NOT NULL DEFAULT '',\n"
                        + "    last_body TEXT NOT NULL DEFAULT '',\n"
                        + "    last_request TEXT NOT NULL DEFAULT '',\n"
                        + "    updated_at INTEGER NOT NULL\n"
                        + ")");
        // The status index serves countPending and the pruning query in insertEvent.
        db.execSQL("CREATE INDEX idx_events_status ON events(status)");
        // The notification_key index serves existsByKey.
        db.execSQL("CREATE INDEX idx_events_key ON events(notification_key)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases created before version 2 lack last_request. The column is added with default
        // '' so existing rows meet NOT NULL. Upgrades from version 2 onward change nothing.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE events ADD COLUMN last_request TEXT NOT NULL DEFAULT ''");
        }
    }

    /**
     * Sisipkan event (event_id duplikat diabaikan), lalu hapus event yang tidak
     * PENDING/FAILED di luar 500 baris terbaru.
     */
    public final void insertEvent(StoredEvent event) {
        // attempts, last_code, last_error, last_body and last_request are not put here, so a new
        // row starts at 0, NULL, '', '' and ''.
        ContentValues cv = new ContentValues();
        cv.put("event_id", event.eventId);
        cv.put("notification_key", event.notificationKey);
        cv.put("merchant_id", event.merchantId);
        cv.put("source_package", event.sourcePackage);
        cv.put("source_app", event.sourceApp);
        cv.put("title", event.title);
        cv.put("text", event.text);
        cv.put("big_text", event.bigText);
        cv.put("amount", event.amount);
        cv.put("currency", event.currency);
        cv.put("sender_name", event.senderName);
        cv.put("payment_source", event.paymentSource);
        cv.put("received_at", event.receivedAtMillis);
        cv.put("status", event.status);
        cv.put("updated_at", event.updatedAtMillis);
        // A repeated event_id leaves the existing row unchanged.
        getWritableDatabase().insertWithOnConflict("events", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        // Pruning runs after every insert, even an ignored one. It keeps the 500 highest ids plus
        // every PENDING or FAILED row of any age. For example, with 600 rows all SENT, the 100
        // lowest ids are deleted, but a FAILED row among them would stay.
        getWritableDatabase().execSQL("DELETE FROM events\n"
                + "WHERE status NOT IN ('PENDING', 'FAILED')\n"
                + "  AND id NOT IN (SELECT id FROM events ORDER BY id DESC LIMIT "
                + 500 + ")");
    }

    /** Apakah sudah ada event dengan notification_key ini? */
    public final boolean existsByKey(String notificationKey) {
        // A null key throws NullPointerException here, before any query runs.
        notificationKey.getClass();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM events WHERE notification_key = ? LIMIT 1",
                new String[]{notificationKey});

        boolean z;
        // The cursor is closed on both paths. On failure, closeWithSuppressed receives the
        // throwable before it propagates. On success, it receives null.
        try {
            // moveToFirst is true only when at least one row matched.
            z = c.moveToFirst();
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CollectionFactory.closeWithSuppressed(c, th);
            }
        }
        CollectionFactory.closeWithSuppressed(c, null);
        return z;
    }

    /** Hitung event yang masih harus dikirim. */
    public final int countPending() {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM events WHERE status IN (?, ?)",
                new String[]{"PENDING", "FAILED"});

        int intValue;
        try {
            // COUNT(*) always returns one row; the 0 fallback covers only a cursor with no rows.
            intValue = c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CollectionFactory.closeWithSuppressed(c, th);
            }
        }
        CollectionFactory.closeWithSuppressed(c, null);
        return intValue;
    }

    /** Catat hasil percobaan kirim; status tidak diubah bila queued. */
    public final void updateAttempt(String eventId, boolean sent, Integer lastCode, String lastError, String lastBody, String lastRequest, boolean queued) {
        // A null eventId throws here, before any write.
        eventId.getClass();

        ContentValues cv = new ContentValues();
        // When queued is true, the status stays as it was, but the attempt count, code and
        // diagnostics are still recorded.
        if (!queued) {
            cv.put("status", sent ? "SENT" : "FAILED");
        }
        // A null code clears the stored code rather than keeping the previous one.
        if (lastCode == null) {
            cv.putNull("last_code");
        } else {
            cv.put("last_code", lastCode);
        }
        // Potong teks diagnostik sebelum disimpan.
        cv.put("last_error", StringUtils.truncate(lastError, 500));
        cv.put("last_body", StringUtils.truncate(lastBody, 1_000));
        // lastRequest must be non-null. An empty value keeps the previously stored request.
        if (lastRequest.length() > 0) {
            cv.put("last_request", StringUtils.truncate(lastRequest, 8_000));
        }
        cv.put("updated_at", System.currentTimeMillis());

        SQLiteDatabase writableDatabase = getWritableDatabase();
        String[] strArr = {eventId};
        // The attempt count is incremented in its own statement before the field update. An
        // unknown eventId changes no row in either statement.
        writableDatabase.execSQL("UPDATE events SET attempts = attempts + 1 WHERE event_id = ?", strArr);
        getWritableDatabase().update("events", cv, "event_id = ?", new String[]{eventId});
    }

    /** Jalankan query dan baca semua baris sebagai event. */
    public final RowList queryEvents(String sql, String[] args) {
        try {
            Cursor cursor = getReadableDatabase().rawQuery(sql, args);
            RowList events;
            try {
                RowList rows = new RowList(10);
                while (cursor.moveToNext()) {
                    rows.add(readEvent(cursor));
                }
                // The collected rows are passed through CollectionFactory.immutableCopy before
                // being returned.
                events = CollectionFactory.immutableCopy(rows);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CollectionFactory.closeWithSuppressed(cursor, th);
                }
            }
            cursor.close();
            return events;
        } catch (Throwable undeclared) {
            // Any throwable, checked or not, leaves this method unchanged through
            // rethrowUnchecked.
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without a throws clause. The
     * RuntimeException return type lets callers write "throw", so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }
    /**
     * Reads the row the cursor is positioned on. sender_name, payment_source and last_code stay
     * null when the column is SQL NULL. Other text columns become "" through getStringOrEmpty.
     */
    public static StoredEvent readEvent(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        String eventId = getStringOrEmpty(cursor, "event_id");
        String notificationKey = getStringOrEmpty(cursor, "notification_key");
        String merchantId = getStringOrEmpty(cursor, "merchant_id");
        String sourcePackage = getStringOrEmpty(cursor, "source_package");
        String sourceApp = getStringOrEmpty(cursor, "source_app");
        String title = getStringOrEmpty(cursor, "title");
        String text = getStringOrEmpty(cursor, "text");
        String bigText = getStringOrEmpty(cursor, "big_text");
        long amount = cursor.getLong(cursor.getColumnIndexOrThrow("amount"));
        String currency = getStringOrEmpty(cursor, "currency");
        int senderNameIndex = cursor.getColumnIndexOrThrow("sender_name");
        String senderName = cursor.isNull(senderNameIndex) ? null : cursor.getString(senderNameIndex);
        int paymentSourceIndex = cursor.getColumnIndexOrThrow("payment_source");
        String paymentSource = cursor.isNull(paymentSourceIndex) ? null : cursor.getString(paymentSourceIndex);
        long receivedAt = cursor.getLong(cursor.getColumnIndexOrThrow("received_at"));
        String status = getStringOrEmpty(cursor, "status");
        int attempts = cursor.getInt(cursor.getColumnIndexOrThrow("attempts"));
        int lastCodeIndex = cursor.getColumnIndexOrThrow("last_code");
        Integer lastCode = !cursor.isNull(lastCodeIndex) ? Integer.valueOf(cursor.getInt(lastCodeIndex)) : null;
        return new StoredEvent(id, eventId, notificationKey, merchantId, sourcePackage, sourceApp, title, text, bigText, amount, currency, senderName, paymentSource, receivedAt, status, attempts, lastCode, getStringOrEmpty(cursor, "last_error"), getStringOrEmpty(cursor, "last_body"), getStringOrEmpty(cursor, "last_request"), cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")));
    }

    /**
     * A SQL NULL value becomes "", while a column missing from the query throws
     * IllegalArgumentException.
     */
    public static String getStringOrEmpty(Cursor cursor, String column) {
        String str = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return str == null ? "" : str;
    }
}
