/*
 * Stores per-VPN usage rows in a SQLite table, each with start time, duration and bytes sent and
 * received, and reads them back by time span, either as rows or as totals. UsageDbHelper creates
 * the table when the database is first opened. close resets the handle so a later open can
 * reconnect. Each insert also deletes that VPN's rows that started before midnight 30 days back,
 * so the stored history stays near a month per VPN.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps the usage_statistics table. open() must be called first; queries, inserts and deletes on a
 * closed instance reach Intrinsics.throwNpe.
 */
public final class UsageDatabase {
    public UsageDatabase(Context ctx) {
        this.helper = new UsageDbHelper(ctx);
    }

    public static final ConstructorMarker defaultMarker = new ConstructorMarker((byte) 0);
    private final UsageDbHelper helper;
    private SQLiteDatabase db;

    /**
     * Returns that VPN's rows with start_time from span_start to span_end inclusive, oldest first,
     * and the caller closes the cursor. The span bounds go into the SQL text as numbers, while
     * vpnId is bound as an argument.
     */
    public final Cursor queryUsage(String vpnId, long span_start, long span_end) {
        String[] columns = new String[]{"start_time", "duration", "data_sent", "data_received"};
        String selection = "vpn_id = ? AND start_time >= " + span_start + " AND start_time <= " + span_end;
        SQLiteDatabase database = this.db;
        if (database == null) {
            Intrinsics.throwNpe();
        }

        // String.valueOf turns a null vpnId into the text "null", so such a call matches only rows
        // stored under that exact text.
        return database.query("usage_statistics", columns, selection, new String[]{String.valueOf(vpnId)}, null, null, "start_time ASC");
    }

    public final void open() {
        // Later calls reuse the open handle. The first getWritableDatabase creates the file when
        // needed and runs onCreate.
        if (this.db == null) {
            this.db = this.helper.getWritableDatabase();
        }
    }

    public final void deleteUsage(String vpnId) {
        String whereClause = "vpn_id = ?";
        SQLiteDatabase database = this.db;
        if (database == null) {
            Intrinsics.throwNpe();
        }

        database.delete("usage_statistics", whereClause, new String[]{String.valueOf(vpnId)});
    }

    /**
     * Inserts one row and then prunes that VPN's old rows. The prune compares start_time with
     * epoch milliseconds, so start times must be stored in that unit.
     */
    public final void insertUsage(String vpnId, long spanStart, long spanDuration, long dataSent, long receivedData) {
        ContentValues values = new ContentValues();
        values.put("vpn_id", vpnId);
        values.put("start_time", Long.valueOf(spanStart));
        values.put("duration", Long.valueOf(spanDuration));
        values.put("data_sent", Long.valueOf(dataSent));
        values.put("data_received", Long.valueOf(receivedData));
        SQLiteDatabase database = this.db;
        if (database == null) {
            Intrinsics.throwNpe();
        }

        // insert returns -1 instead of throwing when a row is rejected, for example a null vpnId
        // against the not-null column, and the prune below still runs.
        database.insert("usage_statistics", null, values);
        // drop records older than 30 days, counted from today's midnight
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Example: on any hour of 15 March in a non-leap year, the cutoff is 13 February at 00:00
        // local time, and rows that started earlier are deleted.
        calendar.add(Calendar.DAY_OF_YEAR, -30);
        String whereClause = "vpn_id = ? AND start_time < " + calendar.getTimeInMillis();
        SQLiteDatabase database1 = this.db;
        if (database1 == null) {
            Intrinsics.throwNpe();
        }

        database1.delete("usage_statistics", whereClause, new String[]{String.valueOf(vpnId)});
    }

    /**
     * Returns a one-row cursor of sums over the same inclusive span. With no matching rows,
     * SQLite's sum() gives NULL in each column rather than 0.
     */
    public final Cursor queryTotals(String vpnId, long span_start, long span_end) {
        String[] columns = new String[]{"sum(duration) AS duration", "sum(data_sent) AS data_sent", "sum(data_received) AS data_received"};
        String selection = "vpn_id = ? AND start_time >= " + span_start + " AND start_time <= " + span_end;
        SQLiteDatabase database = this.db;
        if (database == null) {
            Intrinsics.throwNpe();
        }

        return database.query("usage_statistics", columns, selection, new String[]{String.valueOf(vpnId)}, null, null, null);
    }

    public final void close() {
        // A second close finds db already null and only resets the field.
        if (this.db != null) {
            SQLiteDatabase database = this.db;
            if (database == null) {
                Intrinsics.throwNpe();
            }

            database.close();
        }

        // Clearing db lets a later open get a fresh handle.
        this.db = null;
    }

    static final class UsageDbHelper extends SQLiteOpenHelper {
        public UsageDbHelper(Context ctx) {
            // Opens the file named "database" at schema version 1. onUpgrade is empty, so raising
            // the version would run it without changing the table.
            super(ctx, "database", (SQLiteDatabase.CursorFactory) null, 1);
            this.databasePath = ctx.getDatabasePath("database").getAbsolutePath();
        }

        public static final ConstructorMarker defaultMarker = new ConstructorMarker((byte) 0);
        private final String databasePath;

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // vpn_id and every numeric column are not null, so inserts missing any of them are
            // rejected.
            db.execSQL("CREATE TABLE usage_statistics (_id integer primary key autoincrement, vpn_id text not null, start_time integer not null, duration integer not null, data_sent integer not null, data_received integer not null);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        public static final class ConstructorMarker {
            private ConstructorMarker() {
            }

            public ConstructorMarker(byte unused) {
                this();
            }
        }
    }

    public static final class ConstructorMarker {
        private ConstructorMarker() {
        }

        public ConstructorMarker(byte unused) {
            this();
        }
    }
}
