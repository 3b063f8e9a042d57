package com.briravex.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Database wrapper class.
 * <p><b>Firstly Application object must call <i>initialize</i> static method</b>.</p>
 * <p>It uses a SQLiteOpenHelper internally, and it allows:</p>
 * <ul>
 * 	<li>
 * Opening/closing database handling:
 * 	<ul>
 * 	 <li>open</li>
 * 	 <li>close</li>
 * 	 <li>isOpened</li>
 * 	 <li>canWrite</li>
 * 	</ul>
 * 	</li>
 * 	<li>
 * Managing transactions:
 * 	<ul>
 * 	 <li>beginTransaction</li>
 * 	 <li>inTransaction</li>
 * 	 <li>commitTransaction</li>
 * 	 <li>rollbackTransaction</li>
 * 	</ul>
 * 	</li>
 * 	<li>
 * 	Managing changes/updates detection.
 * 	 <ul>
 * 	  <li><b>add()</b> method described below automatically detects if a row has been added to the database.</li>
 * 	  <li><b>update()</b> and <b>delete()</b> methods, too.</li>
 * 	  <li>
 * 	  	While a transaction is in progress, changes are only flagged, and the change notification
 * 	  	is sent at commitTransaction() method.
 * 	  	<ul>
 * 		 <li>
 * 		 <i>update</i>, <i>delete</i>, <i>exists</i> and <i>sum</i> methods can receives selection parameters,
 * 		 which can uses column names or "_id" as a key.
 * 		 </li>
 * 	  </ul>
 * 	  </li>
 * 	</ul>
 * </li>
 * <li>
 * Observing database changes.
 * 	<ul>
 * 	 <li>addObserver</li>
 * 	 <li>removeObserver</li>
 * 	</ul>
 * 	</li>
 * <li>Obtaining rows content (query must be returned in a Cursor, and caller must close it as soon as possible):
 * 	<ul>
 * 	 <li>get</li>
 * 	 <li>count</li>
 * 	 <li>exists</li>
 * 	 <li>sum</li>
 * 	</ul>
 * 	</li>
 * 	<li>Launching customized queries.
 * 	<ul>
 * 	 <li>rawQuery</li>
 * 	</ul>
 * 	</li>
 * */
public abstract class EnhancedDatabase {
	public static final String ROW_ID = "_id";
	public static final long ROW_ID_ERROR = -1;
	public static final int ROW_ID_ORDER = 0;

	protected SQLiteDatabase iSQLiteDatabase;
	/**
	 * Static, so it covers every instance in the process. It is guarded by synchronizing on
	 * itself. acquireLock succeeds only while it is empty.
	 */
	private static List<EnhancedDatabase> iOpenedDatabases = new ArrayList<EnhancedDatabase>();
	private static Handler iHandler;
	private DatabaseHelper iDatabaseHelper;
	/**
	 * Shared by all instances. Each entry remembers the instance that registered it, which decides
	 * who gets notified.
	 */
	private static List<DatabaseChangedListenerData> iObservers = new ArrayList<DatabaseChangedListenerData>();
	private DatabaseNotifier iDatabaseNotifier = new DatabaseNotifier();
	/**
	 * Set by any successful change and cleared when observers run. commitTransaction notifies only
	 * if it is set.
	 */
	private boolean iDatabaseUpdated;
	private boolean iCanWrite;
	
	/**
	 * Constructor.
	 * <p>Doesn't open database.</p>
	 * @param context : variable instance of Context.
	 * @param database_name : database name.
	 * @param database_version : database version.
	 * @param can_write : request for write access.
	 * */
	public EnhancedDatabase(Context context, String database_name, int database_version, boolean can_write) {
		// A Handler must exist before any instance is built, because change notifications are
		// posted to it. The Error stops construction instead of failing at the first change.
		if (iHandler == null) throw new Error("Please, call 'initialize' at Application.onCreate");
		iDatabaseHelper = new DatabaseHelper(context, database_name, database_version);
		// WAL is off by default on API 16 and later. Subclasses can turn it on through
		// setWriteAheadLoggingEnabled. Older API levels skip both calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) iDatabaseHelper.setWriteAheadLoggingEnabled(false);
		iSQLiteDatabase = null;
		iCanWrite = can_write;
		LogUtilities.show(this, "Class created");
	}
	
	
	/**
	 * Specifies if the WAL mode might be used by database.
	 * @param enabled : specifies if the WAL mode might be used by database.
	 * */
	protected void setWriteAheadLoggingEnabled(boolean enabled) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) iDatabaseHelper.setWriteAheadLoggingEnabled(enabled);
	}
	
	/**
	 * Add new row into table specified in <b>name</b>.
	 * <p>In case that transaction have to be used, must be started <b>BEFORE</b> this method is calls.</p>
	 * @param name : table name.
	 * @param values : values to add.
	 * @return the row ID of the newly inserted row, or EnhancedDatabase.ROW_ID_ERROR if an error occurs.
	 * @throws Exception if the database is not opened.
	 * */
	protected long add(String name, ContentValues values) throws Exception {
		if (isOpened() == false) throw new Exception("Database isn't opened");
		long result = iSQLiteDatabase.insert(name, null, values);
		// insert returns -1 on failure, and only a real insert counts as a change.
		if (result != EnhancedDatabase.ROW_ID_ERROR) databaseUpdated();
		return result;
    }

	/**
	 * Updates row content where (selection) and selection parameters (selection args).
	 * @param name : table name.
	 * @param selection : if it's null, then <b>ALL</b> table rows will update their content with received values. "_id" special column name will be admitted if you want to update any row by their unique identifier (row ROW_ID provided by EnhancedDatabase.add method).
	 * @param selection_args : arguments according with selection.
	 * @param values : values to add.
	 * @return the rows count that had been updated.
	 * @throws Exception if the database is not opened.
	 * */
	protected int update(String name, String selection, String [] selection_args, ContentValues values) throws Exception {
		if (isOpened() == false) throw new Exception("Database isn't opened");
		int total_changes = iSQLiteDatabase.update(name, values, selection, selection_args);
		// Updates that match no rows send no notification.
		if (total_changes > 0) databaseUpdated();
		return total_changes;
	}

	/**
	 * Updates row content.
	 * @param name : table name.
	 * @param row_id : row identifier.
	 * @param values : values to add.
	 * @return true if update was successful, false in other case.
	 * @throws Exception if the database is not opened.
	 * */
	protected boolean update(String name, long row_id, ContentValues values) throws Exception {
		// The row id is bound as an argument to "_id=?". The result is true if at least one row
		// changed.
		return update(name, String.format("%s=?", EnhancedDatabase.ROW_ID), new String[] { Long.toString(row_id) }, values) != 0;
	}

	/**
	 * Deletes rows where (selection) and selection parameters (selection args).
	 * @param name : table name.
	 * @param selection : if it's null, then <b>ALL</b> table rows will be removed.
	 * @param selection_args : arguments according with selection.
	 * @return The number of rows affected if a whereClause is passed in, 0 otherwise. To remove all rows and get a count pass "1" as the whereClause.
	 * @throws Exception if the database is not opened.
	 * */
	protected int delete(String name, String selection, String [] selection_args) throws Exception {
		if (isOpened() == false) throw new Exception("Database isn't opened");
		int deleted_rows = iSQLiteDatabase.delete(name, selection, selection_args);
		if (deleted_rows > 0) databaseUpdated();
		return deleted_rows;
	}

	/**
	 * Obtain rows matching with received parameters.
	 * @param name : table name.
	 * @param projection : list of columns. Null means "all columns".
	 * @param selection : if it's null, then <b>ALL</b> table rows will be consulted.
	 * @param selection_args : arguments according with selection.
	 * @param order : row order.
	 * @return a Cursor.
	 * @throws Exception if the database is not opened.
	 * */
	protected Cursor get(String name, String [] projection, String selection, String [] selection_args, String order) throws Exception {
		if (isOpened() == false) throw new Exception("Database isn't opened");
		// The query is DISTINCT, so identical rows come back once. The caller must close the
		// Cursor.
		return iSQLiteDatabase.query(true, name, projection, selection, selection_args, null, null, order, null);
	}
	
	/**
	 * Obtain count of rows matching with received parameters.
	 * @param name : table name.
	 * @param selection : if it's null, then <b>ALL</b> table rows will be counted.
	 * @param selection_args : arguments according with <b>selection</b>.
	 * @return rows count maching with parameters. Returns zero if there are no items in database or on error.
	 * @throws Exception if the database is not opened.
	 * */
	protected int count(String name, String selection, String [] selection_args) throws Exception {
		if (isOpened() == false) throw new Exception("Database isn't opened");
		// Also DISTINCT, so identical rows count once. The count is taken by running the whole
		// query.
		Cursor cursor = iSQLiteDatabase.query(true, name, null, selection, selection_args, null, null, null, null);
		int count = 0;
		if (cursor != null) {
			try { count = cursor.getCount(); }
			catch (Exception e) { LogUtilities.show(this, e); }
			finally { cursor.close(); }
		}
		return count;
	}

	/**
	 * Checks if any row exists that matches with received parameters.
	 * @param name : table name.
	 * @param selection : if it's null, then <b>ALL</b> table rows will be analyzed.
	 * @param selection_args : arguments according with <b>selection</b>.
	 * @return true if any row matches with parameters, false if none matches or on error.
	 * @throws Exception if the database is not opened.
	 * */
	protected boolean exists(String name, String selection, String [] selection_args) throws Exception {
		// Runs a full count, so cost grows with the number of matching rows.
		return count(name, selection, selection_args) != 0;
	}

	/**
	 * Obtain sum result of received field values, that matches (with received parameters).
	 * @param name : table name.
	 * @param field : table field.
	 * @param selection : if it's null, then <b>ALL</b> table rows will be consulted.
	 * @param selection_args : arguments according with <i>selection</i>.
	 * @return the sum result of received field values that matches (with received parameters).
	 * @throws Exception if the database is not opened.
	 * */
	protected int sum(String name, String field, String selection, String [] selection_args) throws Exception {
		if (isOpened() == false) throw new Exception("Database isn't opened");
		Cursor cursor;
		// The table, field and selection are inserted into the SQL text, and only selection_args
		// are bound. SUM over no rows yields NULL, which getInt reads as 0.
		if (selection == null) cursor = iSQLiteDatabase.rawQuery(String.format("SELECT SUM(%s) FROM %s", field, name), null);
		else cursor = iSQLiteDatabase.rawQuery(String.format("SELECT SUM(%s) FROM %s WHERE %s", field, name, selection), selection_args);
		int sum = 0;
		if (cursor != null) {
			// A failed read is logged and the result stays 0.
			try { cursor.moveToFirst(); sum = cursor.getInt(0); }
			catch (Exception e) { LogUtilities.show(this, e); }
			finally { cursor.close(); }
		}
		return sum;
	}

	/**
	 * Perform a raw query passed by parameters.
	 * @param name : table name.
	 * @param fields : table fields.
	 * @param selection : if it's null, then <b>ALL</b> table rows will be consulted.
	 * @param group : allows grouping by field values.
	 * @param order : row order.
	 * @param selection_args : arguments according with <i>selection</i>.
	 * @throws Exception if the database is not opened.
	 * */
	protected Cursor rawQuery(String name, String [] fields, String selection, String group, String order, String [] selection_args) throws Exception {
		if (isOpened() == false) throw new Exception("Database isn't opened");
		String selection_text = "";
		// Absent clauses become empty strings and leave extra spaces. For example, name "t" with
		// group "a" gives "SELECT ... FROM t  GROUP BY a ". The caller must close the returned
		// Cursor.
		if (selection != null) selection_text = String.format("WHERE %s", selection);
		String group_text = "";
		if (group != null) group_text = String.format("GROUP BY %s", group);
		String order_text = "";
		if (order != null) order_text = String.format("ORDER BY %s", order);
		return iSQLiteDatabase.rawQuery(String.format("SELECT %s FROM %s %s %s %s", StringUtilities.join(fields, ","), name, selection_text, group_text, order_text), selection_args);
	}

	
	/**
	 * Open the database.
	 * @return true on success, or false.
	 * @throws Exception if the database can't be opened.
	 * */
	public boolean open() throws Exception {
		// Serialized on the shared list, so open, close and acquireLock never interleave.
		synchronized (iOpenedDatabases) {
			LogUtilities.show(this, "Opening database");
			// A second open on an open instance returns true and does not add it to the list
			// again.
			if (iSQLiteDatabase == null) {
				if (iCanWrite) iSQLiteDatabase = iDatabaseHelper.getWritableDatabase();
				else iSQLiteDatabase = iDatabaseHelper.getReadableDatabase();
				iDatabaseUpdated = false;
				if (isOpened()) {
					iOpenedDatabases.add(this);
					return true;
				}
			} else {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Checks if database is opened.
	 * @return true if database is opened, or false.
	 * */
	public boolean isOpened() {
    	return iSQLiteDatabase != null;
    }
    
	/**
	 * Checks if database is opened with write access.
	 * @return true if database is opened with write access, or false.
	 * */
    public boolean canWrite() {
    	return isOpened() && iCanWrite;
    }
    
    /**
     * Close the database.
     * */
    public void close() {
		synchronized (iOpenedDatabases) {
			if (isOpened()) {
				LogUtilities.show(this, "Closing database");
				// The finally block marks the instance closed and removes it from the list even if
				// closing throws. Otherwise acquireLock could never succeed again.
				try { iDatabaseHelper.close(); iSQLiteDatabase.close(); }
	    		catch (Exception e) { LogUtilities.show(this, e); }
	    		finally { iSQLiteDatabase = null; iOpenedDatabases.remove(this); }
			}
    	}
    }
    
    public void beginTransaction() throws Exception {
    	synchronized (this) {
    		// A begin while a transaction is already pending is ignored, so one commit or rollback
    		// ends it. SQLiteDatabase.inTransaction reports only the calling thread's transaction.
    		if (isOpened() && (inTransaction() == false)) {
    			LogUtilities.show(this, "Starting transaction");
    			iSQLiteDatabase.beginTransaction();
    		}
    	}
    }
    
    public boolean inTransaction() {
    	synchronized (this) {
    		return (isOpened()) ? (iSQLiteDatabase.inTransaction()) : (false);
    	}
    }
    
    public void commitTransaction() throws Exception {
    	synchronized (this) {
    		if (isOpened() && (inTransaction())) {
    			LogUtilities.show(this, "Commiting transaction");
    			// Marking the transaction successful before endTransaction makes it commit.
    			// Observers are called only after the data is committed.
    			iSQLiteDatabase.setTransactionSuccessful();
    			iSQLiteDatabase.endTransaction();
    			if (iDatabaseUpdated) callObservers();
    		}
    	}
    }
    
    public void rollbackTransaction() {
    	synchronized (this) {
        	synchronized (this) {
        		if (isOpened() && (inTransaction())) {
        			LogUtilities.show(this, "Rolling back transaction");
        			// endTransaction without setTransactionSuccessful rolls back every change
        			// since beginTransaction.
        			iSQLiteDatabase.endTransaction();
        		}
        	}
    	}
    }

    /**
     * Outside a transaction, every change posts a notification at once. Inside one, the flag
     * defers it to commitTransaction, which sends a single notification for the whole transaction.
     */
    private synchronized void databaseUpdated() {
    	iDatabaseUpdated = true;
    	if (inTransaction() == false) callObservers();
    }
    
    /**
     * Runs on the thread that called initialize. Observers are notified only when they were
     * registered through another instance of the same concrete class. The instance that made the
     * change does not notify its own observers.
     */
    private void _callObservers() {
    	synchronized (iObservers) {
    		// Cleared before dispatch, so a change made by an observer sets the flag again for a
    		// later notification.
    		iDatabaseUpdated = false;
    		for (int i = iObservers.size()-1; i >= 0; --i) {
        		DatabaseChangedListenerData data = iObservers.get(i);
        		if (data.database.getClass().equals(this.getClass())) {
        			if (data.database != this) data.observer.onDatabaseChangedListener();
        		}
        	}
    	}
    }
    
    private void callObservers() {
    	// Delivery is asynchronous. Observers never run inside the add, update or delete call that
    	// caused the change.
    	iHandler.post(iDatabaseNotifier);
	}

	public void addObserver(OnDatabaseChangedListener observer) {
    	synchronized (iObservers) {
    		if (observer != null) {
	    		// An observer already registered through any instance is not added again, even for
	    		// a different instance.
	    		for (int i = iObservers.size()-1; i >= 0; --i) if (iObservers.get(i).observer == observer) return;
	    		iObservers.add(new DatabaseChangedListenerData(observer, this));
	    	}
    	}
    }
    	
    public void removeObserver(OnDatabaseChangedListener observer) {
    	synchronized (iObservers) {
    		for (int i=iObservers.size()-1; i>=0; --i) {
    			DatabaseChangedListenerData data = iObservers.get(i);
    			if (data.observer == observer) {
    				iObservers.remove(data);
    				break;
    			}
    		}
    	}
	}

	public static boolean acquireLock(OnDatabaseLockAcquiredCallback listener) {
    	synchronized (iOpenedDatabases) {
    		// Fails while any instance is open. The callback runs while the list lock is held, so
    		// no instance can open until it returns. A null listener simply yields true.
    		if (iOpenedDatabases.isEmpty()) return (listener != null) ? (listener.onDatabaseLockAcquired()) : (true);
        	else return false;
    	}
    }

	public static void initialize(Context context) {
    	// The Handler binds to the calling thread's Looper, so the first call must come from a
    	// Looper thread. Later calls change nothing.
    	if (iHandler == null) iHandler = new Handler();
    }
    
    protected abstract void onCreatingDatabase(SQLiteDatabase database);
    
    protected abstract void onUpgradingDatabase(SQLiteDatabase database, int oldVersion, int newVersion);
 
    protected abstract void onDowngradingDatabase(SQLiteDatabase database, int oldVersion, int newVersion);
    
    
    // Complementary classes
    
    private class DatabaseHelper extends SQLiteOpenHelper {
    	DatabaseHelper(Context context, String name, int version) { super(context, name, null, version); }
    	
		@Override
		public void onCreate(SQLiteDatabase database) {
			LogUtilities.show(this, "Creating tables");
			onCreatingDatabase(database);
			LogUtilities.show(this, "Tables created");
		}

		
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			LogUtilities.show(this, "Updating tables");
			onUpgradingDatabase(database, oldVersion, newVersion);
			LogUtilities.show(this, "Tables updated");
		}


		@Override
		public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			// Overriding onDowngrade sends version downgrades to the subclass instead of the
			// helper's default handling.
			LogUtilities.show(this, "Updating tables");
			onDowngradingDatabase(database, oldVersion, newVersion);
			LogUtilities.show(this, "Tables updated");
		}
    }
   
	
    public interface OnDatabaseChangedListener { public void onDatabaseChangedListener(); }
    
    public interface OnDatabaseLockAcquiredCallback { public boolean onDatabaseLockAcquired(); }
    
    
    /**
     * Pairs an observer with the instance it was registered through.
     */
    private class DatabaseChangedListenerData {
    	public final OnDatabaseChangedListener observer;
    	public final EnhancedDatabase database;
    	
    	DatabaseChangedListenerData(OnDatabaseChangedListener _observer, EnhancedDatabase _database) {
    		observer = _observer;
    		database = _database;
    	}
    }

    private class DatabaseNotifier implements Runnable {
		@Override
		public void run() { _callObservers(); }
    }
}
