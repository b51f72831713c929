/*
 * Stores per-message notification state in a local SQLite table and reads it back keyed by message
 * id. The constructor opens a writable database through the nested open helper, which creates the
 * table on first use. Every later call reuses that handle until destroy closes the helper. Rows
 * are written through serializeToContentValues and read through getDataFromCursor. Both map the
 * same four columns, storing the reply-sent flag as 1 or 0 and an empty reply URL as SQL NULL.
 */
package com.norlelor.ms.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

class NotificationsDatabase {
	
	/**
	 * Writable handle opened once in the constructor and reused by every read and write below.
	 */
	private final SQLiteDatabase db;
	private final DatabaseHelper dbHelper;
	
	/*package*/ NotificationsDatabase(final Context ctx) {
		dbHelper = new DatabaseHelper(ctx);
		// getWritableDatabase runs the helper's onCreate when the database file does not yet
		// exist, so the table is present before any query.
		db = dbHelper.getWritableDatabase();
	}

	/*package*/ void destroy() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
	
	/*package*/ boolean addNotificationData(NotificationData nd) {
        // A null argument yields null values here, so nothing is inserted and false is returned.
        ContentValues cv = serializeToContentValues(nd);
        boolean res = false;
        if (cv != null) {
            // insert returns the new row id, or -1 on error, which maps to false. The table has no
            // unique constraint on messageId, so adding the same message twice stores two rows.
            res = (db.insert(DatabaseHelper.NOTIFICATIONS_TABLE_NAME, null, cv) != -1);
        }
        return res;
	}
	
	/*package*/ Map<String, NotificationData> getNotifications() {
		// Stays null when the table is empty, so callers get null rather than an empty map.
		Map<String, NotificationData> notifications = null;
		Cursor cursor = null;
		try {
			cursor = db.query(DatabaseHelper.NOTIFICATIONS_TABLE_NAME, null, null, null, null, null, null);
			if (cursor != null) {
				int count = cursor.getCount();
				if (count > 0) {
					// Sized to the row count. Rows sharing a message id overwrite earlier ones in
					// the map, so it can end up with fewer entries than count.
					notifications = new HashMap<String, NotificationData>(count); 
					while (cursor.moveToNext()) {
						NotificationData nd = getDataFromCursor(cursor);
						if (nd != null) {
							notifications.put(nd.getMessageId(), nd);
						}
					}
				}
			}
		}
		finally {
			// Closing in finally releases the cursor even when reading a row throws, for example
			// from getColumnIndexOrThrow.
			if (cursor != null) {
				cursor.close();
			}
		}
		return notifications;
	}

	/*package*/ boolean removeNotification(final String id) {
		String where = DatabaseHelper.MESSAGE_ID + "=?";
		// True only when exactly one row was deleted. No match, or several rows with the same id,
		// both give false.
		return db.delete(DatabaseHelper.NOTIFICATIONS_TABLE_NAME, where, new String[] {String.valueOf(id)}) == 1;
	}

	/*package*/ void removeAllNotifications() {
		// Deletes every row; the deleted-row count returned by delete is discarded.
		db.delete(DatabaseHelper.NOTIFICATIONS_TABLE_NAME, null, null);
	}

	/*package*/ boolean update(NotificationData nd) {
        // Replaces all four columns of the matching row, so an empty reply URL resets the stored
        // one to NULL.
        ContentValues cv = serializeToContentValues(nd);
        String where = DatabaseHelper.MESSAGE_ID + "=?"; 
        // Same exactly-one-row rule as removeNotification, so duplicate rows for one id make this
        // return false.
        return db.update(DatabaseHelper.NOTIFICATIONS_TABLE_NAME, cv, where, new String[] {String.valueOf(nd.getMessageId())}) == 1;
	}
	
	private NotificationData getDataFromCursor(Cursor cursor) {
        NotificationData nd = null;
		if (cursor != null) {
            // Only the message id uses the throwing lookup; the other columns use getColumnIndex,
            // which returns -1 for an absent column.
            String id = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.MESSAGE_ID));
            String url = cursor.getString(cursor.getColumnIndex(DatabaseHelper.NOTIFICATIONS_REPLY_URL));
            String notifId = cursor.getString(cursor.getColumnIndex(DatabaseHelper.NOTIFICATIONS_ID));
            // Any stored value other than 1 reads back as false.
            boolean replySent = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.NOTIFICATIONS_IS_REPLY_SENT)) == DatabaseHelper.BOOLEAN_INT_TRUE;
            nd = new NotificationData(id, notifId);
            nd.setReplyUrl(url);
            nd.setReplySent(replySent);
		}
		return nd;
	}
	
	private ContentValues serializeToContentValues(NotificationData nd){
        ContentValues cv = null;
        if (nd != null) {
            cv = new ContentValues(3);
            cv.put(DatabaseHelper.MESSAGE_ID, nd.getMessageId());
            cv.put(DatabaseHelper.NOTIFICATIONS_ID, nd.getNotificationId());
            String url = nd.getReplyUrl();
            // Null and empty URLs are both stored as NULL, so reading back yields null, never "".
            if (url != null && !"".equals(url)) {
                cv.put(DatabaseHelper.NOTIFICATIONS_REPLY_URL, nd.getReplyUrl());    
            }
            else {
                cv.putNull(DatabaseHelper.NOTIFICATIONS_REPLY_URL);
            }
            cv.put(DatabaseHelper.NOTIFICATIONS_IS_REPLY_SENT, (nd.isReplySent() ? DatabaseHelper.BOOLEAN_INT_TRUE : DatabaseHelper.BOOLEAN_INT_FALSE));
        }
        return cv;
	}
	
	/**
	 * Opens the database file named below at version 1. onUpgrade does nothing, so raising the
	 * version would leave the existing table unchanged.
	 */
	private final class DatabaseHelper extends SQLiteOpenHelper {

		private static final int BOOLEAN_INT_FALSE = 0;
		private static final int BOOLEAN_INT_TRUE = 1;
        /**
         * Only the reply URL column accepts NULL. "if not exists" makes re-running the statement
         * harmless.
         */
        private static final String DATABASE_CREATE_QUERY = 
        		"create table if not exists " + DatabaseHelper.NOTIFICATIONS_TABLE_NAME + " ( " 
						        			+ DatabaseHelper.MESSAGE_ID + " text not null, " 
				        					+ DatabaseHelper.NOTIFICATIONS_ID + " text not null, "
						        			+ DatabaseHelper.NOTIFICATIONS_REPLY_URL + " text, "
				        					+ DatabaseHelper.NOTIFICATIONS_IS_REPLY_SENT + " integer not null" + 
						        			" )";
        private static final String DATABASE_NAME = "com.norlelor.ms.notification.NotificationsDatabase.db";
		private static final int DATABASE_VERSION = 1;
        private static final String MESSAGE_ID = "messageId";
        private static final String NOTIFICATIONS_ID = "notificationId";
        private static final String NOTIFICATIONS_IS_REPLY_SENT = "isReplySent";
        private static final String NOTIFICATIONS_REPLY_URL = "replyUrl";
        private static final String NOTIFICATIONS_TABLE_NAME = "notifications";
		
		DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

		@Override
		public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_QUERY);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//no updates for now
		}
		
	}
	
	
}
