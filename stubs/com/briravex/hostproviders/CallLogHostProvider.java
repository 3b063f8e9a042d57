// Stand-in for the phone's call log provider (authority "call_log"), which the Robolectric host
// does not have. Only what the app uses: content://call_log/calls (CallLog.Calls.CONTENT_URI) with
// the columns _id, number, type, date and duration; query, insert and delete run as real SQL on an
// in-memory SQLite table. Tests add calls by inserting into CallLog.Calls.CONTENT_URI.
package com.briravex.hostproviders;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogHostProvider extends HostSqliteProvider {
	private static final int CALLS = 1;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
	}

	@Override
	String[] schema() {
		return new String[] {
			"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER, date INTEGER, duration INTEGER)"
		};
	}

	private static void check(Uri uri) {
		if (MATCHER.match(uri) != CALLS) throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		check(uri);
		Cursor cursor = database().query("calls", projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		long id = database().insertOrThrow("calls", null, values);
		Uri row = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
		notifyChange(row);
		return row;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		check(uri);
		int count = database().delete("calls", selection, selectionArgs);
		if (count != 0) notifyChange(uri);
		return count;
	}
}
