/*
 * Stores received notifications in a local SQLite table, one row per notification with id, text,
 * received and expiration times and an application data string. The constructor opens one writable
 * connection that every method shares until destroy closes the helper. getFromCursor turns rows
 * into Notification objects through the builder, and serializeToContentValues turns them back into
 * rows. The two enumerations each hold an open cursor over the whole table, which the caller must
 * close.
 */
package com.norlelor.ms.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DefaultNotificationDatabase {

    private final DatabaseHelper dbHelper;

    /**
     * The single writable connection opened in the constructor and used by every query, insert and
     * delete.
     */
    private final SQLiteDatabase db;

    DefaultNotificationDatabase(final Context ctx) {
        dbHelper = new DatabaseHelper(ctx);
        // Opening the database here runs the helper's onCreate on first use, so the table exists
        // before any query.
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Returns null, not an empty list, when the table has no rows.
     */
    public List<String> getAllNotificationsId() {
        Cursor c = null;
        List<String> ids = null;

        try {
            c = db.query(DatabaseHelper.NOTIFICATIONS_TABLE_NAME, null, null, null, null, null, null);
            if (c != null && c.getCount() > 0) {
                ids = new ArrayList<String>();
                while (c.moveToNext()) {
                    // Each row is first converted to a Notification, and its id is added only when
                    // that conversion yields a non-null object.
                    final Notification notification = getFromCursor(c);
                    if (notification != null) {
                        ids.add(c.getString(c.getColumnIndex(DatabaseHelper.ID)));
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids;

    }

    Notification getNotification(final String id) {
        Cursor c = null;

        try {
            c = db.query(DatabaseHelper.NOTIFICATIONS_TABLE_NAME, null, DatabaseHelper.ID + "=?",
                    new String[] { String.valueOf(id) }, null, null, null);
            // Only the first matching row is returned; the table has no unique key, so several
            // rows may share an id.
            return c.moveToNext() ? getFromCursor(c) : null;
        } finally {
            c.close();
        }

    }

    boolean removeNotification(final String id) {
        // True only when exactly one row was deleted; if two rows share the id, both are removed
        // and the result is false.
        return db.delete(DatabaseHelper.NOTIFICATIONS_TABLE_NAME, DatabaseHelper.ID + "=?",
                new String[] { String.valueOf(id) }) == 1;
    }

    private Cursor getCursor() {
        return db.query(DatabaseHelper.NOTIFICATIONS_TABLE_NAME, null, null, null, null, null, null);
    }

    boolean addNotification(final Notification msg) {
        final ContentValues cv = serializeToContentValues(msg);
        // A null message gives false without touching the database; insert reports errors as -1,
        // so any row id of 0 or more counts as success.
        return cv != null ? db.insert(DatabaseHelper.NOTIFICATIONS_TABLE_NAME, null, cv) > -1 : false;
    }

    void removeAll() {
        db.delete(DatabaseHelper.NOTIFICATIONS_TABLE_NAME, null, null);
    }

    public void destroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * The returned enumeration keeps a cursor open until its close method is called.
     */
    TNSEnumeration<String> getIdEnumeration() {
        return new IdEnumeration();
    }

    TNSEnumeration<Notification> getNotificationEnumeration() {
        return new NotificationEnumeration();
    }

    private Notification getFromCursor(final Cursor c) {
        Notification msg = null;
        if (c != null) {
            final Notification.Builder b = new Notification.Builder();

            b.id = c.getString(c.getColumnIndex(DatabaseHelper.ID));
            b.text = c.getString(c.getColumnIndex(DatabaseHelper.MESSAGE_TEXT));
            // Times are stored as integer columns and read back as longs.
            b.receivedTime = c.getLong(c.getColumnIndex(DatabaseHelper.RECEIVED_DATE));
            b.expiresTime = c.getLong(c.getColumnIndex(DatabaseHelper.EXPIRATION_DATE));
            b.appDataString = c.getString(c.getColumnIndex(DatabaseHelper.APPLICATION_DATA));

            msg = b.build();
        }
        return msg;
    }

    private ContentValues serializeToContentValues(final Notification msg) {
        ContentValues cv = null;
        if (msg != null) {
            cv = new ContentValues(5);
            cv.put(DatabaseHelper.ID, msg.getId());
            cv.put(DatabaseHelper.MESSAGE_TEXT, msg.getText());
            cv.put(DatabaseHelper.EXPIRATION_DATE, msg.getExpiresTime());
            cv.put(DatabaseHelper.RECEIVED_DATE, msg.getReceivedTime());
            cv.put(DatabaseHelper.APPLICATION_DATA, msg.getAppDataString());
        }
        return cv;
    }

    private final class NotificationEnumeration implements TNSEnumeration<Notification> {

        private final Cursor cursor;

        NotificationEnumeration() {
            // The cursor is opened at construction and starts before the first row.
            cursor = getCursor();
        }

        @Override
        public boolean hasMoreElements() {
            // On an empty table isLast is false, but isAfterLast and isBeforeFirst are both true,
            // so the result is false; with rows and the cursor before the first row it is true; on
            // the last row it turns false.
            return cursor != null && !cursor.isLast() && (!cursor.isAfterLast() || !cursor.isBeforeFirst());
        }

        @Override
        public Notification nextElement() {
            // Returns null once the cursor can no longer move forward.
            return cursor != null && cursor.moveToNext() ? getFromCursor(cursor) : null;
        }

        @Override
        public void close() {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private final class IdEnumeration implements TNSEnumeration<String> {

        private final Cursor cursor;

        IdEnumeration() {
            cursor = getCursor();
        }

        @Override
        public boolean hasMoreElements() {
            return cursor != null && !cursor.isLast() && (!cursor.isAfterLast() || !cursor.isBeforeFirst());
        }

        @Override
        public String nextElement() {
            // Same advancing rule as the notification enumeration, but only the id column of the
            // row is returned.
            if (cursor != null && cursor.moveToNext()) {
                final Notification msg = getFromCursor(cursor);
                if (msg != null) {
                    return cursor.getString(cursor.getColumnIndex(DatabaseHelper.ID));
                }
            }
            return null;
        }

        @Override
        public void close() {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private final class DatabaseHelper extends SQLiteOpenHelper {

        private static final String ID = "id";

        private static final String RECEIVED_DATE = "receivedDate";

        private static final String MESSAGE_TEXT = "message";

        private static final String EXPIRATION_DATE = "expirationDate";

        private static final String DATABASE_NAME = "com.norlelor.ms.notification.TNSDataBase.db";

        /**
         * onUpgrade does nothing, so raising this version would not change an existing table.
         */
        private static final int DATABASE_VERSION = 1;

        private static final String NOTIFICATIONS_TABLE_NAME = "defaultTNS";

        private static final String APPLICATION_DATA = "applicationData";

        /**
         * Only id and receivedDate are NOT NULL and there is no primary key, so duplicate ids are
         * accepted; "if not exists" makes the statement harmless when the table already exists.
         */
        private static final String DATABASE_CREATE_QUERY = "create table if not exists " + NOTIFICATIONS_TABLE_NAME
                + " ( " + ID + " STRING NOT NULL, " + RECEIVED_DATE + " INTEGER NOT NULL, " + MESSAGE_TEXT
                + " STRING, " + EXPIRATION_DATE + " INTEGER, " + APPLICATION_DATA + " STRING)";

        DatabaseHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_QUERY);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Do nothing
        }
    }

}
