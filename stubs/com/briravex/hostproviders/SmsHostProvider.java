// Stand-in for the phone's SMS provider (authority "sms"), which the Robolectric host does not
// have. Only what the app uses: content://sms (Telephony.Sms.CONTENT_URI) with the columns _id,
// address, type, date, date_sent, subject, body and read; query, insert and delete run as real SQL
// on an in-memory SQLite table. Tests add messages by inserting into Telephony.Sms.CONTENT_URI
// (type 1 = received, 2 = sent). Unlike a device, it does not require the caller to be the default
// SMS app to write.
package com.briravex.hostproviders;

import android.provider.Telephony;

public class SmsHostProvider extends TableHostProvider {
	public SmsHostProvider() {
		// Unlike a device, there is no thread_id column, so inserts get no conversation thread.
		super(Telephony.Sms.CONTENT_URI, "sms", "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, type INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, subject TEXT, body TEXT, read INTEGER DEFAULT 0)");
	}
}
