/*
 * Keeps logs in a local SQLite table and offers count, query, insert and delete over it. Each row
 * holds an autoincrement id, the log text and a sync flag. insert always writes the flag as 0, and
 * count and query select only rows where it is 0. Each operation opens its own database handle and
 * closes it, along with any cursor, in a finally block. A SQLiteException is logged rather than
 * propagated: count and insert then return -1, query returns null, and delete simply returns.
 */
package ru.caldelia.sphinxnfcterminal.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.caldelia.sphinxnfcterminal.util.Logger;

class SqlHelper extends SQLiteOpenHelper {

    /**
     * Column names; _ID comes from BaseColumns and serves as the table's primary key.
     */
    private static class Schema implements BaseColumns {
        public static final String _LOG = "log";
        public static final String _SYNC = "syncPersonal";
    }

    private static final int version = 1;
    private static final String table = "logs";

    public SqlHelper(final Context context) {
        // The table name doubles as the database file name. SQLiteOpenHelper compares version 1
        // with the stored version to choose between onCreate and onUpgrade.
        super(context, table, null, version);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        sLogger.log("onCreate()");
        // Runs when the database is first created. AUTOINCREMENT stops SQLite from reusing the id
        // of a deleted row.
        db.execSQL(
                "CREATE TABLE " + table + " (" +
                Schema._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Schema._LOG + " TEXT," +
                Schema._SYNC + " INTEGER" +
                ")"
        );
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        throw new IllegalStateException("not supported yet");
    }

    public int count() {
        sLogger.log("count()");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            try {
                db = getReadableDatabase();

                // Counts only unsynchronised rows, aliasing the aggregate as COUNT so the column
                // can be looked up by name. An empty table still yields one row holding 0.
                cursor = db.query(
                        table,
                        new String[]{"COUNT(" + Schema._ID + ") AS COUNT"},
                        Schema._SYNC + "=0",
                        null,
                        null,
                        null,
                        null
                );
                // A null cursor, or one with no row, is rethrown as SQLiteException. The single
                // catch below then logs it, and the method ends at the -1 return.
                if (cursor == null) {
                    throw new SQLiteException("cursor is null");
                }
                if (cursor.moveToNext()) {
                    return cursor.getInt(cursor.getColumnIndexOrThrow("COUNT"));
                } else {
                    throw new SQLiteException("cursor is empty");
                }
            } catch (SQLiteException e) {
                // The successful return value is read before finally closes the cursor and
                // database. On failure, control falls through to return -1.
                sLogger.log("count(). got sqlite exception", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return -1;
    }

    public Map<Integer, String> query() {
        sLogger.log("query()");
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            try {
                db = getReadableDatabase();

                // Fetches at most 100 unsynchronised rows per call through the limit argument. No
                // ORDER BY is given, so SQLite decides which rows come back.
                cursor = db.query(
                        table,
                        new String[]{Schema._ID, Schema._LOG},
                        Schema._SYNC + "=0",
                        null,
                        null,
                        null,
                        null,
                        String.valueOf(100)
                );
                if (cursor == null) {
                    throw new SQLiteException("cursor is null");
                }

                // Keyed by row id, so the same ids can later be passed to delete. No matching rows
                // give an empty map, while a SQLite failure gives null.
                final Map<Integer, String> logs = new HashMap<>();
                while (cursor.moveToNext()) {
                    final int id = cursor.getInt(cursor.getColumnIndexOrThrow(Schema._ID));
                    final String log = cursor.getString(cursor.getColumnIndexOrThrow(Schema._LOG));
                    sLogger.log("query(). log=[" + log + "]");
                    logs.put(id, log);
                }
                return logs;
            } catch (SQLiteException e) {
                sLogger.log("query(). got sqlite exception", e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    public long insert(final String log) {
        sLogger.log("insert(). log=[" + log + "]");
        SQLiteDatabase db = null;
        try {
            try {
                // SQLiteDatabase.insert returns the new row id, or -1 if it fails without
                // throwing, so -1 signals failure on both paths.
                db = getWritableDatabase();

                final ContentValues values = new ContentValues();
                values.put(Schema._LOG, log);
                values.put(Schema._SYNC, 0);
                return db.insert(table, null, values);
            } catch (SQLiteException e) {
                sLogger.log("insert(). got sqlite exception", e);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return -1;
    }

    public void delete(final Set<Integer> ids) {
        sLogger.log("delete()");
        SQLiteDatabase db = null;
        try {
            try {
                // Joins the ids with commas for the IN clause, so {3, 5} becomes 3,5. A null set
                // throws before any database handle is opened.
                final StringBuilder builder = new StringBuilder();
                final Iterator<Integer> idsIt = ids.iterator();
                while (idsIt.hasNext()) {
                    builder.append(idsIt.next());
                    if (idsIt.hasNext()) {
                        builder.append(",");
                    }
                }

                db = getWritableDatabase();

                // The count of deleted rows returned by db.delete is discarded, so the caller
                // cannot tell how many ids matched.
                db.delete(table, Schema._ID + " IN (" + builder.toString() + ")", null);
            } catch (SQLiteException e) {
                sLogger.log("delete(). got sqlite exception", e);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    private static final Logger sLogger = new Logger(SqlHelper.class.getName());
}
