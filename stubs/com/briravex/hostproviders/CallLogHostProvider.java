// Stand-in for the phone's call log provider (authority "call_log"), which the Robolectric host
// does not have. Only what the app uses: content://call_log/calls (CallLog.Calls.CONTENT_URI) with
// the columns _id, number, type, date and duration; query, insert and delete run as real SQL on an
// in-memory SQLite table. Tests add calls by inserting into CallLog.Calls.CONTENT_URI.
package com.briravex.hostproviders;

import android.provider.CallLog;

public class CallLogHostProvider extends TableHostProvider {
	public CallLogHostProvider() {
		super(CallLog.Calls.CONTENT_URI, "calls", "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER, date INTEGER, duration INTEGER)");
	}
}
