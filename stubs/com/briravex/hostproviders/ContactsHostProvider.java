// Stand-in for the phone's contacts provider (authority "com.android.contacts"), which the
// Robolectric host does not have. Only what the app queries, over an in-memory SQLite schema:
//   contacts      (_id, is_user_profile)          one row per raw contact (no aggregation)
//   raw_contacts  (_id, contact_id, sourceid, deleted)
//   data          (_id, raw_contact_id, mimetype, data1, data2, data3, data15)
// Read URIs (queried with real SQL: selection, selectionArgs and sortOrder as given):
//   Contacts.CONTENT_URI              _id, display_name, sort_key, has_phone_number, is_user_profile
//   Contacts/#/photo                  _id, contact_id, data15 (the photo bytes, one row if any)
//   Profile.CONTENT_URI               the same columns as Contacts, for the profile ("me") contact
//   RawContacts.CONTENT_URI           _id, contact_id, sourceid, deleted (deleted rows included)
//   Phone.CONTENT_URI (data/phones)   _id, raw_contact_id, mimetype, data1 (number), data2 (type),
//                                     data3 (label), contact_id, sourceid, display_name, sort_key,
//                                     has_phone_number, is_user_profile
//   PhoneLookup.CONTENT_FILTER_URI/n  _id (contact id), data_id, display_name, number, type, label:
//                                     rows whose number PhoneNumberUtils.compare()s equal to n
// display_name (and sort_key, the same text) comes from the contact's StructuredName row, and
// deleted raw contacts and the profile are left out of every read except RawContacts (deleted) and
// Profile / photo (profile).
// How tests add a contact, as on a device:
//   1. insert RawContacts.CONTENT_URI with sourceid (and optionally deleted); this also creates the
//      contact, whose id is the raw contact's contact_id (query RawContacts to read it). Inserting
//      into Profile.CONTENT_RAW_CONTACTS_URI creates the profile contact instead.
//   2. insert Data.CONTENT_URI rows with raw_contact_id and mimetype: StructuredName (data1 =
//      display name), Phone (data1 = number, data2 = type, data3 = label), Photo (data15 = bytes).
// Unlike a device, profile ids share the ordinary id range, and nothing can be updated or deleted.
package com.briravex.hostproviders;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsHostProvider extends HostSqliteProvider {
	private static final int CONTACTS = 1;
	private static final int CONTACT_PHOTO = 2;
	private static final int PROFILE = 3;
	private static final int PROFILE_RAW_CONTACTS = 4;
	private static final int RAW_CONTACTS = 5;
	private static final int DATA = 6;
	private static final int PHONES = 7;
	private static final int PHONE_LOOKUP = 8;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String authority = ContactsContract.AUTHORITY;
		MATCHER.addURI(authority, "contacts", CONTACTS);
		MATCHER.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
		MATCHER.addURI(authority, "profile", PROFILE);
		MATCHER.addURI(authority, "profile/raw_contacts", PROFILE_RAW_CONTACTS);
		MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(authority, "data", DATA);
		MATCHER.addURI(authority, "data/phones", PHONES);
		MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
	}

	@Override
	String[] schema() {
		String live = "FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0 AND r.contact_id = c._id";
		return new String[] {
			"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_user_profile INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL REFERENCES contacts(_id), sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0)",
			"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id), mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)",
			// Contacts that still have a raw contact which is not deleted
			"CREATE VIEW view_contacts AS SELECT c._id AS _id, c.is_user_profile AS is_user_profile,"
				+ " (SELECT d.data1 " + live + " AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY d._id LIMIT 1) AS display_name,"
				+ " EXISTS (SELECT 1 " + live + " AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
				+ " FROM contacts c WHERE EXISTS (SELECT 1 FROM raw_contacts r WHERE r.contact_id = c._id AND r.deleted = 0)",
			"CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, d.mimetype AS mimetype,"
				+ " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data15 AS data15,"
				+ " r.contact_id AS contact_id, r.sourceid AS sourceid, c.display_name AS display_name, c.display_name AS sort_key,"
				+ " c.has_phone_number AS has_phone_number, c.is_user_profile AS is_user_profile"
				+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN view_contacts c ON c._id = r.contact_id"
				+ " WHERE r.deleted = 0"
		};
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			// A contact with no StructuredName row gets a null display_name and sort_key here,
			// while a device falls back to another of its data rows, such as a phone number or
			// email address.
			builder.setTables("(SELECT *, display_name AS sort_key FROM view_contacts WHERE is_user_profile = 0)");
			break;
		case PROFILE:
			// Each insert into the profile raw contacts makes its own profile contact, so this can
			// return several rows, where a device keeps a single profile contact for all of them.
			builder.setTables("(SELECT *, display_name AS sort_key FROM view_contacts WHERE is_user_profile = 1)");
			break;
		case CONTACT_PHOTO:
			builder.setTables("(SELECT _id, contact_id, data15 FROM view_data WHERE mimetype = '" + Photo.CONTENT_ITEM_TYPE + "')");
			builder.appendWhere("contact_id = " + Long.parseLong(uri.getPathSegments().get(1)));
			break;
		case RAW_CONTACTS:
			builder.setTables("(SELECT r._id AS _id, r.contact_id AS contact_id, r.sourceid AS sourceid, r.deleted AS deleted"
				+ " FROM raw_contacts r JOIN contacts c ON c._id = r.contact_id WHERE c.is_user_profile = 0)");
			break;
		case PHONES:
			builder.setTables("(SELECT * FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND is_user_profile = 0)");
			break;
		case PHONE_LOOKUP:
			builder.setTables("(SELECT contact_id AS _id, _id AS data_id, display_name, data1 AS number, data2 AS type, data3 AS label"
				+ " FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' AND is_user_profile = 0)");
			builder.appendWhere("data_id IN (" + matchingPhoneRows(uri.getLastPathSegment()) + ")");
			break;
		// Data.CONTENT_URI and the profile raw contacts URI can be inserted into but not queried,
		// so queries on them land on this throw, unlike a device, which answers both.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor cursor = builder.query(database(), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	/** Ids of the phone rows whose number equals the given one the loose way a device compares. */
	private String matchingPhoneRows(String number) {
		List<String> ids = new ArrayList<String>();
		try (Cursor cursor = database().rawQuery("SELECT _id, data1 FROM data WHERE mimetype = ?", new String[] { Phone.CONTENT_ITEM_TYPE })) {
			while (cursor.moveToNext())
				if (PhoneNumberUtils.compare(getContext(), number, cursor.getString(1))) ids.add(Long.toString(cursor.getLong(0)));
		}
		return String.join(",", ids);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = database();
		Uri row;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
		case PROFILE_RAW_CONTACTS:
			db.beginTransaction();
			try {
				ContentValues contact = new ContentValues();
				contact.put("is_user_profile", (MATCHER.match(uri) == PROFILE_RAW_CONTACTS) ? 1 : 0);
				ContentValues raw = new ContentValues(values);
				raw.put("contact_id", db.insertOrThrow("contacts", null, contact));
				row = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, raw));
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;
		case DATA:
			row = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, values));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Any insert can change every view (names, phone flags), so all contacts observers hear it
		notifyChange(ContactsContract.AUTHORITY_URI);
		return row;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Delete is not supported by this stand-in: " + uri);
	}
}
