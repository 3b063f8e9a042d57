/*
 * Finds, inserts and deletes device call-log entries through the content resolver, matching a call
 * on number, type, start time and duration. Both create and delete first call exists. create skips
 * a call already present, delete skips one that is absent, and both report true in those cases, so
 * repeated calls give the same outcome. Missed calls are matched and stored with duration 0. A
 * null or empty number matches rows whose number is NULL or "".
 */
package com.briravex.telephonydatabackup.devicedrivers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;

import com.briravex.utilities.LogUtilities;

public class DeviceCallsLogDatabaseDriver {
	/**
	 * Returns true when at least one row matches; a null cursor or any exception yields false.
	 */
	private static boolean exists(Context contex, String phone_number, int type, long started_at, long duration) {
		try {
			Cursor cursor;
			// An empty number may be stored as NULL or "", so both are accepted; the "" argument
			// binds the second placeholder. A missed call given duration 12 is searched with
			// duration 0.
			if ((phone_number == null) || (phone_number.isEmpty() == true))
				cursor = contex.getContentResolver().query(
					Calls.CONTENT_URI,
					new String[] { Calls._ID },
					String.format("(%s IS NULL OR %s=?) AND %s=? AND %s=? AND %s=?", Calls.NUMBER, Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION),
					new String[] { "", Integer.toString(type), Long.toString(started_at), Long.toString((type == Calls.MISSED_TYPE) ? 0 : duration) }, null
				);
			else
				cursor = contex.getContentResolver().query(
					Calls.CONTENT_URI,
					new String[] { Calls._ID },
					String.format("%s=? AND %s=? AND %s=? AND %s=?", Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION),
					new String[] { phone_number, Integer.toString(type), Long.toString(started_at), Long.toString((type == Calls.MISSED_TYPE) ? 0 : duration) }, null
				);
			if (cursor != null) {
				try {
					boolean result = (cursor.getCount() != 0);
					LogUtilities.show(DeviceCallsLogDatabaseDriver.class, String.format("Search for call returns: %s", Boolean.toString(result)));
					return result;
				} catch(Exception exception) { LogUtilities.show(DeviceCallsLogDatabaseDriver.class, exception); }
				finally {
					cursor.close();
				}
			}
		} catch(Exception exception) { LogUtilities.show(DeviceCallsLogDatabaseDriver.class, exception); }
		return false;
	}
	
	public static boolean create(Context contex, String phone_number, int type, long started_at, long duration) {
		if (exists(contex, phone_number, type, started_at, duration) == false) {
			try {
				ContentValues values = new ContentValues();
				// A null number is stored as "", which the empty-number filter in exists matches.
				values.put(Calls.NUMBER, (phone_number == null) ? "" : phone_number);
				values.put(Calls.TYPE, type);
				values.put(Calls.DATE, started_at);
				// Storing 0 for missed calls keeps inserted rows consistent with the duration used
				// by exists and delete.
				values.put(Calls.DURATION, (type == Calls.MISSED_TYPE) ? 0 : duration);
				Uri uri = contex.getContentResolver().insert(Calls.CONTENT_URI, values);
				LogUtilities.show(DeviceCallsLogDatabaseDriver.class, String.format("Create call returns: %s", (uri == null) ? "null" : uri.toString()));
				return (uri != null);
			} catch(Exception exception) { LogUtilities.show(DeviceCallsLogDatabaseDriver.class, exception); }
			return false;
		}
		// A call already in the log counts as created.
		return true;
	}
	
	public static boolean delete(Context contex, String phone_number, int type, long started_at, long duration) {
		if (exists(contex, phone_number, type, started_at, duration) == true) {
			try {
				int result;
				if ((phone_number == null) || (phone_number.isEmpty() == true))
					result = contex.getContentResolver().delete(
						Calls.CONTENT_URI,
						String.format("(%s IS NULL OR %s=?) AND %s=? AND %s=? AND %s=?", Calls.NUMBER, Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION),
						new String[] { "", Integer.toString(type), Long.toString(started_at), Long.toString((type == Calls.MISSED_TYPE) ? 0 : duration) }
					);
				else
					result = contex.getContentResolver().delete(
						Calls.CONTENT_URI,
						String.format("%s=? AND %s=? AND %s=? AND %s=?", Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION),
						new String[] { phone_number, Integer.toString(type), Long.toString(started_at), Long.toString((type == Calls.MISSED_TYPE) ? 0 : duration) }
					);
				// result is the number of rows removed, so identical duplicates are all deleted
				// and any count above zero is success.
				LogUtilities.show(DeviceCallsLogDatabaseDriver.class, String.format("Delete call returns: %d", result));
				return (result != 0);
			} catch(Exception exception) { LogUtilities.show(DeviceCallsLogDatabaseDriver.class, exception); }
			return false;
		}
		// When no match is found, nothing is deleted and the call counts as already removed.
		return true;
	}
}
