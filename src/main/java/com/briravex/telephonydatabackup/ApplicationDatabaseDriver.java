/*
 * Stores call-log entries, messages and number exceptions in a local SQLite database, with one
 * helper object per table. A caller gets a handle from open, saying whether it needs to write,
 * passes that handle to the methods of CallsLog, Messages, Messages.Conversations or
 * ExceptionNumbers, and releases it with close; the helpers never open or close the database
 * themselves. Each helper method catches and logs its own exceptions, directly or through the
 * overload it calls, and answers with a neutral value instead: ID_ERROR for inserts, false for
 * updates and deletes, 0 for counts and null for cursors. Cursors returned to callers are theirs
 * to close; the helpers close only the cursors they open internally. The *_ORDER constants give
 * column positions that follow the column order of the CREATE TABLE statements.
 */
package com.briravex.telephonydatabackup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApplicationDatabaseDriver {
	
	/**
	 * Value the add methods return when the handle is null or read-only, or the insert throws;
	 * Messages.getId uses the same -1 literally to mean no match.
	 */
	public static final int ID_ERROR = -1;
	
	/**
	 * Passed to EnhancedDatabase with the file name; onUpgradingDatabase compares the old version
	 * against 2 to decide whether to add the exceptions table, so raising this number needs a
	 * matching branch there.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "application.db";
	
    /**
     * Kept only to build each database handle in open.
     */
    private final Context iContext;
	
	public ApplicationDatabaseDriver (Context context) {
    	iContext = context;
    }
    
    private Context getContext() {
		return(iContext);
	}
	
	/**
	 * Builds and opens a new handle on every call; write decides whether the handle is writable,
	 * which the add and update helpers check through canWrite. If construction or opening throws,
	 * the error is logged and null is returned, so callers must check for null before use and pair
	 * each handle they get with close.
	 */
	public ApplicationDatabaseDriverDatabase open(boolean write){
		try {
			ApplicationDatabaseDriverDatabase db = new ApplicationDatabaseDriverDatabase(getContext(), write);
			db.open();
			return(db);
		} catch(Exception e) {
			LogUtilities.show(this, e);
		}
		return(null);
	}
	
	/**
	 * Accepts null so it can take the result of a failed open; errors while closing are logged,
	 * not thrown.
	 */
	public void close(ApplicationDatabaseDriverDatabase db) {
		try { if (db != null) db.close(); } catch(Exception e) { LogUtilities.show(this, e); }
	}

	/**
	 * Inner class, so each handle belongs to a driver instance; its protected methods are the raw
	 * table steps, and the helper classes wrap them with null checks and exception handling.
	 */
	public class ApplicationDatabaseDriverDatabase extends EnhancedDatabase {
		
		ApplicationDatabaseDriverDatabase(Context context, boolean write) {
			super(context, DATABASE_NAME, DATABASE_VERSION, write);
		}
		
		/**
		 * Creates all three tables, exceptions included, so a new database already has the full
		 * version-2 schema. The deleted column defaults to 0, so messages inserted without it
		 * count as live.
		 */
		protected void onCreatingDatabase(SQLiteDatabase db) {
			LogUtilities.show(this, "Creating database");
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER)", CALLS_TABLE_NAME, CALL_ID, CALL_PHONE_NUMBER, CALL_TYPE, CALL_START_TIME, CALL_DURATION));
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER DEFAULT 0, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT)", MESSAGES_TABLE_NAME, MESSAGE_ID, MESSAGE_DELETED, MESSAGE_ADDRESS, MESSAGE_TYPE, MESSAGE_DATE, MESSAGE_DATE_SENT, MESSAGE_SUBJECT, MESSAGE_BODY));
			db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT)", EXCEPTION_NUMBERS_TABLE, EXCEPTION_NUMBER_ID, EXCEPTION_NUMBER_VALUE, EXCEPTION_NUMBER_TYPE, EXCEPTION_NUMBER_AFFECTATIONS, EXCEPTION_NUMBER_CONTACT_NAME));
			LogUtilities.show(this, "Database created");
		}
		
		/**
		 * Only databases older than version 2 get the exceptions table; the calls and messages
		 * tables are left as they are.
		 */
		protected void onUpgradingDatabase(SQLiteDatabase db, int old_version, int new_version) {
			if (old_version < 2) {
				db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT)", EXCEPTION_NUMBERS_TABLE, EXCEPTION_NUMBER_ID, EXCEPTION_NUMBER_VALUE, EXCEPTION_NUMBER_TYPE, EXCEPTION_NUMBER_AFFECTATIONS, EXCEPTION_NUMBER_CONTACT_NAME));
			}
		}
		
		/**
		 * Downgrades leave the schema unchanged.
		 */
		protected void onDowngradingDatabase(SQLiteDatabase db, int old_version, int new_version) {
		}
		
		protected long addCall(ContentValues values) throws Exception {
			return(add(CALLS_TABLE_NAME, values));
		}
		
		protected boolean deleteCall(long id) throws Exception {
			// True only when a row with this _id was removed; an unknown id gives false.
			return(delete(CALLS_TABLE_NAME, String.format("%s=?", CALL_ID), new String[] { Long.toString(id) }) != 0);
		}

		/**
		 * Strict less-than: a call that starts exactly at time is kept. Returns the number of rows
		 * removed.
		 */
		protected int deleteOlder(long time) throws Exception {
			return(delete(CALLS_TABLE_NAME, String.format("%s<?", CALL_START_TIME), new String[] { Long.toString(time) }));
		}
		
		protected Cursor getCalls(String[] projection, String selection, String[] selection_args, String order_by) throws Exception {
			return(get(CALLS_TABLE_NAME, projection, selection, selection_args, order_by));
		}
		
		protected int countCalls(String selection, String[] selection_args) throws Exception {
			return(count(CALLS_TABLE_NAME, selection, selection_args));
		}
		
		protected long addMessage(ContentValues values) throws Exception {
			return(add(MESSAGES_TABLE_NAME, values));
		}
		
		protected boolean updateMessage(long id, ContentValues values) throws Exception {
			// Uses EnhancedDatabase's id-based update, unlike updateExceptionNumber, which builds
			// its own _id clause and counts rows.
			return(update(MESSAGES_TABLE_NAME, id, values));
		}

		/**
		 * Arguments go in the order projection, selection, group_by, order_by, then bind args;
		 * Conversations.get relies on this order.
		 */
		protected Cursor rawQueryMessage(String[] projection, String selection, String group_by, String order_by, String[] args) throws Exception {
			return(rawQuery(MESSAGES_TABLE_NAME, projection, selection, group_by, order_by, args));
		}
		
		protected boolean deleteMessage(long id) throws Exception {
			return(delete(MESSAGES_TABLE_NAME, String.format("%s=?", MESSAGE_ID), new String[] { Long.toString(id) }) != 0);
		}
		
		protected boolean deleteMessages(String selection, String[] selection_args) throws Exception {
			return(delete(MESSAGES_TABLE_NAME, selection, selection_args) != 0);
		}
		
		protected Cursor getMessages(String[] projection, String selection, String[] selection_args, String order_by) throws Exception {
			return(get(MESSAGES_TABLE_NAME, projection, selection, selection_args, order_by));
		}
		
		protected int countMessages(String selection, String[] selection_args) throws Exception {
			return(count(MESSAGES_TABLE_NAME, selection, selection_args));
		}
		
		protected long addExceptionNumber(ContentValues values) throws Exception {
			return(add(EXCEPTION_NUMBERS_TABLE, values));
		}
		
		protected boolean updateExceptionNumber(long id, ContentValues values) throws Exception {
			// True when the update touched at least one row with this _id.
			return(update(EXCEPTION_NUMBERS_TABLE, String.format("%s=?", EXCEPTION_NUMBER_ID), new String[] { Long.toString(id) }, values) != 0);
		}
		
		protected boolean deleteExceptionNumber(long id) throws Exception {
			return(delete(EXCEPTION_NUMBERS_TABLE, String.format("%s=?", EXCEPTION_NUMBER_ID), new String[] { Long.toString(id) }) != 0);
		}
		
		/**
		 * Passes a null projection and no ordering.
		 */
		protected Cursor getExceptionNumbers(String selection, String[] selection_args) throws Exception {
			return(get(EXCEPTION_NUMBERS_TABLE, null, selection, selection_args, null));
		}
		
		protected int countExceptionNumbers(String selection, String[] selection_args) throws Exception {
			return(count(EXCEPTION_NUMBERS_TABLE, selection, selection_args));
		}
	}
	
    private static final String CALLS_TABLE_NAME = "calls";
	
    public static final String CALL_ID = "_id";
	/**
	 * Positions follow the CREATE TABLE column order, so in a cursor over all call columns the
	 * duration sits at index 4.
	 */
	public static final int CALL_ID_ORDER = 0;
	public static final String CALL_PHONE_NUMBER = "phone_number";
	public static final int CALL_PHONE_NUMBER_ORDER = 1;
    public static final String CALL_TYPE = "type";
	public static final int CALL_TYPE_ORDER = CALL_PHONE_NUMBER_ORDER + 1;
    public static final String CALL_START_TIME = "start_time";
	public static final int CALL_START_TIME_ORDER = CALL_TYPE_ORDER + 1;
    public static final String CALL_DURATION = "duration";
	public static final int CALL_DURATION_ORDER = CALL_START_TIME_ORDER + 1;
	
	/**
	 * Field and class share a name, so callers write driver.CallsLog.add(...).
	 */
	public final CallsLog CallsLog = new CallsLog();
	public class CallsLog {
		/**
		 * True when at least one stored call has the same number, type and start time and, for any
		 * type except missed, the same duration as well; a missed call is matched without its
		 * duration. A null number is compared as the empty string, the form add stores. Any error,
		 * including a null handle failing inside the try, gives false.
		 */
		public boolean exists(ApplicationDatabaseDriverDatabase db, String phone_number, int type, long start_time, long duration) {
			boolean result = false;
			try {
				Cursor cursor = (type != android.provider.CallLog.Calls.MISSED_TYPE)?
						db.getCalls(new String[] {CALL_ID}, String.format("%s=? AND %s=? AND %s=? AND %s=?", CALL_PHONE_NUMBER, CALL_TYPE, CALL_START_TIME, CALL_DURATION),
								new String[] { (phone_number != null)?phone_number:"", Integer.toString(type), Long.toString(start_time), Long.toString(duration) }, null) :
								db.getCalls(new String[] {CALL_ID}, String.format("%s=? AND %s=? AND %s=?", CALL_PHONE_NUMBER, CALL_TYPE, CALL_START_TIME),
										new String[] { (phone_number != null)?phone_number:"", Integer.toString(type), Long.toString(start_time) }, null);
				if (cursor != null) {
					// The cursor is closed in finally even when getCount throws.
					try { result = cursor.getCount() != 0; } catch(Exception e) { LogUtilities.show(this, e); } finally { cursor.close(); }
				}
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(result);
		}
		
		/**
		 * Inserts one call and returns its new id, or ID_ERROR when the handle is null or
		 * read-only, or the insert throws. A null number is stored as "" so exists can match it by
		 * plain equality.
		 */
		public long add(ApplicationDatabaseDriverDatabase db, String phone_number, int type, long start_time, long duration){
			long id = ID_ERROR;
			try {
				if ((db != null) && (db.canWrite())) {
					ContentValues values = new ContentValues();
					values.put(ApplicationDatabaseDriver.CALL_PHONE_NUMBER, (phone_number != null)?phone_number:"");
					values.put(ApplicationDatabaseDriver.CALL_TYPE, type);
					values.put(ApplicationDatabaseDriver.CALL_START_TIME, start_time);
					values.put(ApplicationDatabaseDriver.CALL_DURATION, duration);
					id = db.addCall(values);
				}
			} catch(Exception e) { LogUtilities.show(this, e); }
	    	return(id);
	    }
		
		/**
		 * False when the handle is null, the id is unknown or the delete throws.
		 */
		public boolean remove(ApplicationDatabaseDriverDatabase db, long id){
			try {
				if (db != null) return(db.deleteCall(id));
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(false);
	    }
		
		/**
		 * Deletes calls that started before time and returns how many were removed; 0 also for a
		 * null handle or an error.
		 */
		public int removeOlder(ApplicationDatabaseDriverDatabase db, long time) {
			try {
				if (db != null) return(db.deleteOlder(time));
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(0);
	    }
		
		/**
		 * Needs an opened handle; null projection, selection, args or order are passed straight
		 * through to the table query.
		 */
		public Cursor get(ApplicationDatabaseDriverDatabase db, String[] projection, String selection, String[] selection_args, String order_by) {
			try {
				if ((db != null) && (db.isOpened())) return(db.getCalls(projection, selection, selection_args, order_by));
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(null);
		}
		
		/**
		 * The shorter overloads pass null for whichever of projection, selection, args and order
		 * they leave out.
		 */
		public Cursor get(ApplicationDatabaseDriverDatabase db, String selection, String[] selection_args, String order_by) {
			return(get(db, null, selection, selection_args, order_by));
		}
		
		public Cursor get(ApplicationDatabaseDriverDatabase db, String selection, String[] selection_args) {
			return(get(db, null, selection, selection_args, null));
		}
		
		public Cursor get(ApplicationDatabaseDriverDatabase db, String order_by) {
			return(get(db, null, null, null, order_by));
		}
		
		public Cursor get(ApplicationDatabaseDriverDatabase db) {
			return(get(db, null, null, null, null));
		}
		
		/**
		 * 0 for a null or unopened handle or an error, the same answer as an empty match.
		 */
		public int count(ApplicationDatabaseDriverDatabase db, String selection, String[] selection_args) {
			try {
				if ((db != null) && (db.isOpened())) return(db.countCalls(selection, selection_args));
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(0);
		}
		
		public int count(ApplicationDatabaseDriverDatabase db) {
			return(count(db, null, null));
		}
    }
	
    private static final String MESSAGES_TABLE_NAME = "messages";
	
    public static final String MESSAGE_ID = "_id";
	public static final int MESSAGE_ID_ORDER = 0;
	public static final String MESSAGE_DELETED = "deleted";
	/**
	 * Positions follow the messages CREATE TABLE order, so MESSAGE_BODY_ORDER is 7.
	 */
	public static final int MESSAGE_DELETED_ORDER = MESSAGE_ID_ORDER + 1;
	public static final String MESSAGE_ADDRESS = "address";
	public static final int MESSAGE_ADDRESS_ORDER = MESSAGE_DELETED_ORDER + 1;
	public static final String MESSAGE_TYPE = "type";
	public static final int MESSAGE_TYPE_ORDER = MESSAGE_ADDRESS_ORDER + 1;
	public static final String MESSAGE_DATE = "date";
	public static final int MESSAGE_DATE_ORDER = MESSAGE_TYPE_ORDER + 1;
	public static final String MESSAGE_DATE_SENT = "date_sent";
	public static final int MESSAGE_DATE_SENT_ORDER = MESSAGE_DATE_ORDER + 1;
	public static final String MESSAGE_SUBJECT = "subject";
	public static final int MESSAGE_SUBJECT_ORDER = MESSAGE_DATE_SENT_ORDER + 1;
	public static final String MESSAGE_BODY = "body";
	public static final int MESSAGE_BODY_ORDER = MESSAGE_SUBJECT_ORDER + 1;
	
	/**
	 * Names and positions for rows from Conversations.get, whose projection lists address, total,
	 * date and date_sent in that order, so total sits at index 1.
	 */
	public static final String MESSAGE_CONVERSATION_ADDRESS = MESSAGE_ADDRESS;
	public static final int MESSAGE_CONVERSATION_ADDRESS_ORDER = 0;
	public static final String MESSAGE_TOTAL_COUNT = "total";
	public static final int MESSAGE_TOTAL_COUNT_ORDER = MESSAGE_CONVERSATION_ADDRESS_ORDER + 1;
	public static final String MESSAGE_LAST_DATE = MESSAGE_DATE;
	public static final int MESSAGE_LAST_DATE_ORDER = MESSAGE_TOTAL_COUNT_ORDER + 1;
	public static final String MESSAGE_LAST_DATE_SENT = MESSAGE_DATE_SENT;
	public static final int MESSAGE_LAST_DATE_SENT_ORDER = MESSAGE_LAST_DATE_ORDER + 1;
	
	/**
	 * Deleting takes two steps: setHasDeleted sets the deleted flag, which hides rows from the
	 * address and limit reads and from Conversations, and removeDeleted later deletes the flagged
	 * rows. count and getId do not filter on the flag.
	 */
	public final Messages Messages = new Messages();
	public class Messages {
		
		public Conversations Conversations = new Conversations();
		public class Conversations {
			/**
			 * Groups live messages (deleted = 0) by address, giving each address's row count and
			 * its latest date and date_sent, with no ordering and no bind args. For example, three
			 * live messages and one flagged message from one address give a single row with total
			 * 3.
			 */
			public Cursor get(ApplicationDatabaseDriverDatabase db) {
				try {
					if ((db != null) && (db.isOpened())) {
						return(db.rawQueryMessage(new String[] {
								String.format("%s AS %s", MESSAGE_CONVERSATION_ADDRESS, MESSAGE_CONVERSATION_ADDRESS),
								String.format("COUNT(*) AS %s", MESSAGE_TOTAL_COUNT),
								String.format("MAX(%s) AS %s", MESSAGE_LAST_DATE, MESSAGE_LAST_DATE),
								String.format("MAX(%s) AS %s", MESSAGE_LAST_DATE_SENT, MESSAGE_LAST_DATE_SENT) }, String.format("%s=0", MESSAGE_DELETED), MESSAGE_CONVERSATION_ADDRESS, null, null));
					}
				} catch(Exception e) { LogUtilities.show(this, e); }
				return(null);
			}
		}
		
		/**
		 * Joins count copies of "%s=?" with " AND "; getId then fills in the column names with
		 * String.format. A count of 0 yields "".
		 */
		private String getPlaceHolders(int count) {
			StringBuilder result = new StringBuilder();
			for (int i=0; i<count; i++) {
				if (result.length() != 0) result.append(" AND ");
				result.append("%s=?");
			}
			return(result.toString());
		}
		
		/**
		 * Returns the _id of the first stored message whose address, type, date and date_sent
		 * match, and whose subject and body also match when given, or -1 when there is none. A
		 * null subject or body is left out of the filter, so it matches any stored value. Rows
		 * flagged deleted are included.
		 */
		public long getId(ApplicationDatabaseDriverDatabase db, String address, int type, long date, long date_sent, String subject, String body) {
			long id = -1;
			try {
				List<String> fields = new ArrayList<String>();
				List<String> values = new ArrayList<String>();
				Collections.addAll(fields, new String[] { MESSAGE_ADDRESS, MESSAGE_TYPE, MESSAGE_DATE, MESSAGE_DATE_SENT });
				Collections.addAll(values, new String[] { (address != null)?address:"", Integer.toString(type), Long.toString(date), Long.toString(date_sent) });
				// For example, with a subject but a null body the fields are address, type, date,
				// date_sent and subject, so getPlaceHolders(5) and the format give "address=? AND
				// type=? AND date=? AND date_sent=? AND subject=?".
				if (subject != null) { fields.add(MESSAGE_SUBJECT); values.add(subject); }
				if (body != null) { fields.add(MESSAGE_BODY); values.add(body); }
				// fields and values grow together, so each bind argument stays at the same index
				// as its column.
				Cursor cursor = db.getMessages(new String[] { MESSAGE_ID }, String.format(getPlaceHolders(fields.size()), fields.toArray(new String[fields.size()])), values.toArray(new String[values.size()]), null);
				// Only the first matching row is read, and the cursor is closed in finally. A null
				// handle fails inside the try and ends as -1.
				if (cursor != null) try { if (cursor.getCount() != 0) { cursor.moveToFirst(); id = cursor.getLong(0); } } catch(Exception e) { LogUtilities.show(this, e); } finally { cursor.close(); }
			} catch(Exception e) { LogUtilities.show(this, e); }
			return id;
		}
		
		public boolean exists(ApplicationDatabaseDriverDatabase db, String address, int type, long date, long date_sent, String subject, String body) {
			return getId(db, address, type, date, date_sent, subject, body) != -1;
		}
		
		/**
		 * Null address, subject and body are stored as "", and new rows take the default deleted
		 * value of 0.
		 */
		public long add(ApplicationDatabaseDriverDatabase db, String address, int type, long date, long date_sent, String subject, String body) {
			long id = ID_ERROR;
			try {
				if ((db != null) && (db.canWrite())) {
					ContentValues values = new ContentValues();
					values.put(ApplicationDatabaseDriver.MESSAGE_ADDRESS, (address != null)?address:"");
					values.put(ApplicationDatabaseDriver.MESSAGE_TYPE, type);
					values.put(ApplicationDatabaseDriver.MESSAGE_DATE, date);
					values.put(ApplicationDatabaseDriver.MESSAGE_DATE_SENT, date_sent);
					values.put(ApplicationDatabaseDriver.MESSAGE_SUBJECT, (subject != null)?subject:"");
					values.put(ApplicationDatabaseDriver.MESSAGE_BODY, (body != null)?body:"");
					id = db.addMessage(values);
				}
			} catch(Exception e) { LogUtilities.show(this, e); }
	    	return(id);
	    }
		
		/**
		 * Writes 1 or 0 into the deleted column; needs a writable handle, and the result comes
		 * from updateMessage.
		 */
		public boolean setHasDeleted(ApplicationDatabaseDriverDatabase db, long id, boolean deleted){
			try {
				if ((db != null) && (db.canWrite())) {
					ContentValues values = new ContentValues();
					values.put(ApplicationDatabaseDriver.MESSAGE_DELETED, deleted?1:0);
					return(db.updateMessage(id, values));
				}
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(false);
	    }
		
		public boolean setHasDeleted(ApplicationDatabaseDriverDatabase db, long id){
			return(setHasDeleted(db, id, true));
	    }
		
		/**
		 * Marks every non-deleted message with this address as deleted, one update per row, and
		 * answers whether every row was marked.
		 */
		public boolean setHasDeleted(ApplicationDatabaseDriverDatabase db, String address){
			boolean result = false;
			try {
				if ((db != null) && (db.canWrite())) {
					// Reads ids through get(db, address, projection), which returns only rows with
					// deleted = 0, so rows already flagged are not touched again.
					Cursor cursor = get(db, address, new String[] { MESSAGE_ID });
					if (cursor != null) {
						try {
							boolean marked = true;
							// When no rows match, isAfterLast is true at once, the loop is skipped
							// and the result is true.
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								// &= lets the loop continue after a failed update, so later rows
								// are still flagged, while any single failure leaves the result
								// false.
								marked &= setHasDeleted(db, cursor.getLong(0), true);
								cursor.moveToNext();
							}
							// The result stays false when the handle is null or read-only, the
							// cursor is null, or the loop throws.
							result = marked;
						} catch(Exception e) { LogUtilities.show(this, e); } finally { cursor.close(); }
					}
				}
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(result);
	    }
		
		/**
		 * Deletes every row with deleted = 1; true if any row was removed, false when none were or
		 * on error.
		 */
		public boolean removeDeleted(ApplicationDatabaseDriverDatabase db){
			try {
				if (db != null) return(db.deleteMessages(String.format("%s=?", MESSAGE_DELETED), new String[] { Integer.toString(1) }));
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(false);
	    }
		
		public Cursor get(ApplicationDatabaseDriverDatabase db, String address, String[] projection) {
			try {
				// Only live rows for exactly this address; the address is bound as given.
				if (db != null) return(db.getMessages(projection, String.format("%s=? AND %s=?", MESSAGE_ADDRESS, MESSAGE_DELETED), new String[] { address, Integer.toString(0) }, null));
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(null);
		}
		
		public Cursor get(ApplicationDatabaseDriverDatabase db, String address) {
			return(get(db, address, null));
		}
		
		/**
		 * Reads live messages. A positive limit travels inside the order-by text: for 20 it
		 * becomes "date DESC LIMIT 20", giving the newest 20 rows. A limit of 0 or less returns
		 * all live rows with no ordering.
		 */
		public Cursor get(ApplicationDatabaseDriverDatabase db, int limit) {
			try {
				String order_by = null;
				if (limit > 0) order_by = String.format("%s DESC LIMIT %d", MESSAGE_DATE, limit);
				if (db != null) return(db.getMessages(null, String.format("%s=?", MESSAGE_DELETED), new String[] { Integer.toString(0) }, order_by));
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(null);
		}
		
		public Cursor get(ApplicationDatabaseDriverDatabase db) {
			return(get(db, 0));
		}
		
		/**
		 * No filter on the deleted flag unless the selection adds one.
		 */
		public int count(ApplicationDatabaseDriverDatabase db, String selection, String[] selection_args) {
			try {
				if ((db != null) && (db.isOpened())) return(db.countMessages(selection, selection_args));
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(0);
		}
		
		public int count(ApplicationDatabaseDriverDatabase db) {
			return(count(db, null, null));
		}
	}
	
    public static final String EXCEPTION_NUMBERS_TABLE = "exceptions";
    public static final String EXCEPTION_NUMBER_ID = "_id";
    public static final int EXCEPTION_NUMBER_ID_ORDER = 0;
    public static final String EXCEPTION_NUMBER_VALUE = "exception_number";
    public static final int EXCEPTION_NUMBER_VALUE_ORDER = EXCEPTION_NUMBER_ID_ORDER + 1;
    public static final String EXCEPTION_NUMBER_TYPE = "exception_number_type";
    public static final int EXCEPTION_NUMBER_TYPE_ORDER = EXCEPTION_NUMBER_VALUE_ORDER + 1;
    /**
     * Codes stored in exception_number_type; only 3 and 4 get pattern matching in get(db,
     * phone_number, type, false).
     */
    public static final int EXCEPTION_NUMBER_TYPE_IS_CONTACT_REFERENCE = 1;
    public static final int EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_EXACT = 2;
    public static final int EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_START = 3;
    public static final int EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_END = 4;
    public static final String EXCEPTION_NUMBER_AFFECTATIONS = "affectations";
    public static final int EXCEPTION_NUMBER_AFFECTATIONS_ORDER = EXCEPTION_NUMBER_TYPE_ORDER + 1;
    /**
     * Bit flags stored in affectations: call flags use the low four bits (FLAG_AFFECTS_ANY_CALL is
     * 0xF) and message flags use bits 8 and 9 (0x300), so FLAG_AFFECTS_ALL is 0x30F.
     */
    public static final int FLAG_AFFECTS_INCOMING_CALL = 0x00000001;
    public static final int FLAG_AFFECTS_OUTGOING_CALL = 0x00000002;
    public static final int FLAG_AFFECTS_MISSED_CALL = 0x00000004;
    public static final int FLAG_AFFECTS_VOICEMAIL_CALL = 0x00000008;
    public static final int FLAG_AFFECTS_ANY_CALL = FLAG_AFFECTS_INCOMING_CALL|FLAG_AFFECTS_OUTGOING_CALL|FLAG_AFFECTS_MISSED_CALL|FLAG_AFFECTS_VOICEMAIL_CALL;
    public static final int FLAG_AFFECTS_RECEIVED_MESSAGES = 0x00000100;
    public static final int FLAG_AFFECTS_SENT_MESSAGES = 0x00000200;
    public static final int FLAG_AFFECTS_ANY_MESSAGE = FLAG_AFFECTS_RECEIVED_MESSAGES|FLAG_AFFECTS_SENT_MESSAGES;
    public static final int FLAG_AFFECTS_ALL = FLAG_AFFECTS_ANY_CALL|FLAG_AFFECTS_ANY_MESSAGE;
    public static final String EXCEPTION_NUMBER_CONTACT_NAME = "contact_name";
    public static final int EXCEPTION_NUMBER_CONTACT_NAME_ORDER = EXCEPTION_NUMBER_AFFECTATIONS_ORDER + 1;
    
    /**
     * Field and class share a name, as with CallsLog.
     */
    public final ExceptionNumbers ExceptionNumbers = new ExceptionNumbers();
    public class ExceptionNumbers {
		/**
		 * Null value and contact name are stored as ""; type and affectations are stored as given.
		 */
		public long add(ApplicationDatabaseDriverDatabase db, String value, int type, int affectations, String contact_name) {
			long id = ID_ERROR;
			try {
				if ((db != null) && (db.canWrite())) {
					ContentValues values = new ContentValues();
					values.put(ApplicationDatabaseDriver.EXCEPTION_NUMBER_VALUE, (value != null)?value:"");
					values.put(ApplicationDatabaseDriver.EXCEPTION_NUMBER_TYPE, type);
					values.put(ApplicationDatabaseDriver.EXCEPTION_NUMBER_AFFECTATIONS, affectations);
					values.put(ApplicationDatabaseDriver.EXCEPTION_NUMBER_CONTACT_NAME, (contact_name != null)?contact_name:"");
					id = db.addExceptionNumber(values);
				}
			} catch(Exception e) { LogUtilities.show(this, e); }
	    	return(id);
	    }
		
		/**
		 * Changes only affectations and contact name; the stored value and type stay the same.
		 * True when a row with this id was updated.
		 */
		public boolean update(ApplicationDatabaseDriverDatabase db, long id, int affections, String contact_name) {
			boolean result = false;
			try {
				if ((db != null) && (db.canWrite())) {
					ContentValues values = new ContentValues();
					values.put(ApplicationDatabaseDriver.EXCEPTION_NUMBER_AFFECTATIONS, affections);
					values.put(ApplicationDatabaseDriver.EXCEPTION_NUMBER_CONTACT_NAME, (contact_name != null)?contact_name:"");
					result = db.updateExceptionNumber(id, values);
				}
			} catch(Exception e) { LogUtilities.show(this, e); }
	    	return(result);
	    }
		
		public boolean remove(ApplicationDatabaseDriverDatabase db, long id){
			try {
				if (db != null) return(db.deleteExceptionNumber(id));
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(false);
	    }
		
		public Cursor get(ApplicationDatabaseDriverDatabase db, String selection, String[] selection_args) {
			try {
				if ((db != null) && (db.isOpened())) return(db.getExceptionNumbers(selection, selection_args));
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(null);
		}
		
		/**
		 * Matches rows that share at least one bit with the mask. A row storing 0x101, queried
		 * with FLAG_AFFECTS_ANY_MESSAGE (0x300), gives 0x100 > 0 and matches; queried with
		 * FLAG_AFFECTS_OUTGOING_CALL (0x002), it gives 0 and does not match.
		 */
		public Cursor get(ApplicationDatabaseDriverDatabase db, int affections) {
			return(get(db, String.format("%s & ? > 0", EXCEPTION_NUMBER_AFFECTATIONS), new String[] { Integer.toString(affections) }));
		}
		
		/**
		 * When exact is false and type is START or END, the stored value is treated as a pattern
		 * the number must fit; in every other case value and type must be equal.
		 */
		public Cursor get(ApplicationDatabaseDriverDatabase db, String phone_number, int type, boolean exact) {
			if (!exact) {
				if (type == EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_START) {
					// The stored value must be a prefix of the number: the value "0800" matches
					// "0800123456" through ? LIKE '0800' || '%'. After String.format, %% becomes a
					// single %.
					return(get(db, String.format("%s=? AND ? LIKE %s || '%%'", EXCEPTION_NUMBER_TYPE, EXCEPTION_NUMBER_VALUE),
							new String[] { Integer.toString(EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_START), phone_number }));
				} else if (type == EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_END) {
					// The stored value must be a suffix of the number: "3456" matches "0800123456"
					// through ? LIKE '%' || '3456'.
					return(get(db, String.format("%s=? AND ? LIKE '%%' || %s", EXCEPTION_NUMBER_TYPE, EXCEPTION_NUMBER_VALUE),
							new String[] { Integer.toString(EXCEPTION_NUMBER_TYPE_IS_PHONE_NUMBER_END), phone_number }));
				}
			}
			// Reached in exact mode or for any type other than START and END.
			return(get(db, String.format("%s=? AND %s=?", EXCEPTION_NUMBER_VALUE, EXCEPTION_NUMBER_TYPE),
					new String[] { phone_number, Integer.toString(type) }));
		}
		
		public Cursor get(ApplicationDatabaseDriverDatabase db, long id) {
			return(get(db, String.format("%s=?", ApplicationDatabaseDriver.EXCEPTION_NUMBER_ID), new String[] { Long.toString(id) }));
		}
		
		/**
		 * The same bitmask test as get(db, affections), counted; 0 also for a null or unopened
		 * handle or an error.
		 */
		public int count(ApplicationDatabaseDriverDatabase db, int affectations) {
			try {
				if ((db != null) && (db.isOpened()))
					return(db.countExceptionNumbers(String.format("%s & ? > 0", EXCEPTION_NUMBER_AFFECTATIONS), new String[] { Integer.toString(affectations) }));
			} catch(Exception e) { LogUtilities.show(this, e); }
			return(0);
		}
	}
}
