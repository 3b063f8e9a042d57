// Stand-in for the phone's SMS provider (authority "sms"), which the Robolectric host does not
// have. Only what the app uses: content://sms (Telephony.Sms.CONTENT_URI) with the columns _id,
// address, type, date, date_sent, subject, body and read; query, insert and delete run as real SQL
// on an in-memory SQLite table. Tests add messages by inserting into Telephony.Sms.CONTENT_URI
// (type 1 = received, 2 = sent). Unlike a device, it does not require the caller to be the default
// SMS app to write.
package com.briravex.hostproviders;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

public class SmsHostProvider extends HostSqliteProvider {
	private static final int SMS = 1;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(Telephony.Sms.CONTENT_URI.getAuthority(), null, SMS);
	}

	@Override
	String[] schema() {
		return new String[] {
			"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, type INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, subject TEXT, body TEXT, read INTEGER DEFAULT 0)"
		};
	}

	private static void check(Uri uri) {
		if (MATCHER.match(uri) != SMS) throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		check(uri);
		Cursor cursor = database().query("sms", projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		long id = database().insertOrThrow("sms", null, values);
		Uri row = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
		notifyChange(row);
		return row;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		check(uri);
		int count = database().delete("sms", selection, selectionArgs);
		if (count != 0) notifyChange(uri);
		return count;
	}
}
