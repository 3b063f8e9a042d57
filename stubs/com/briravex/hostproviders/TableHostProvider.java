// Stand-in support for the phone's call log and SMS providers, which the Robolectric host does not
// have: a provider over one SQLite table answering one content URI. Query, insert and delete run
// as real SQL (selection, arguments and sort order as given); an insert returns the new row's URI,
// and inserts and deletes notify the URI's observers.
package com.briravex.hostproviders;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

abstract class TableHostProvider extends HostSqliteProvider {
	private final Uri iUri;
	private final String iTable, iSchema;

	TableHostProvider(Uri uri, String table, String schema) {
		iUri = uri;
		iTable = table;
		iSchema = schema;
	}

	@Override
	String[] schema() {
		return new String[] { iSchema };
	}

	private void check(Uri uri) {
		// Only the exact table URI passes, so a row URI (the table URI with an id appended, as
		// insert returns) is rejected here, though a device answers it.
		if (! iUri.equals(uri)) throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		check(uri);
		Cursor cursor = database().query(iTable, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		Uri row = ContentUris.withAppendedId(iUri, database().insertOrThrow(iTable, null, values));
		notifyChange(row);
		return row;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		check(uri);
		int count = database().delete(iTable, selection, selectionArgs);
		if (count != 0) notifyChange(uri);
		return count;
	}
}
