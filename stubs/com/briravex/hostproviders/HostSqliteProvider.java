// Stand-in support for the phone's own content providers (call log, SMS, contacts), which the
// Robolectric host does not have: the shared part of the three providers, an in-memory SQLite
// database per provider instance, so each newly registered provider starts empty.
package com.briravex.hostproviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

abstract class HostSqliteProvider extends ContentProvider {
	/**
	 * The newest database of each provider class. The host makes a new provider for each test and
	 * never shuts the old one down, so the old database is closed here rather than left to be
	 * reported as leaked when it is collected.
	 */
	private static final Map<Class<?>, SQLiteOpenHelper> NEWEST = new HashMap<Class<?>, SQLiteOpenHelper>();

	private SQLiteOpenHelper iHelper;

	/** The statements that create the schema, run once when the database is first opened. */
	abstract String[] schema();

	@Override
	public boolean onCreate() {
		iHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String statement : schema()) db.execSQL(statement);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
		};
		SQLiteOpenHelper previous;
		synchronized (NEWEST) {
			previous = NEWEST.put(getClass(), iHelper);
		}
		if (previous != null) previous.close();
		return true;
	}

	SQLiteDatabase database() {
		return iHelper.getWritableDatabase();
	}

	void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public void shutdown() {
		iHelper.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Update is not supported by this stand-in: " + uri);
	}
}
