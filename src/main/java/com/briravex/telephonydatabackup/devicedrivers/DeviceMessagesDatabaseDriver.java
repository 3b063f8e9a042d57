/*
 * Reads, inserts and deletes rows in the system SMS content provider, matching a message by
 * address, type, date, sent date, subject and body rather than by row id. Both create and delete
 * call exists first. create skips the insert and reports success when a matching row is already
 * there. delete only runs when a match exists, and reports success when none does. Column names
 * and type codes come from Telephony on KitKat and later, and from literal strings on older
 * versions. Each public method and exists catches its own exceptions, logs them and returns false.
 */
package com.briravex.telephonydatabackup.devicedrivers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceMessagesDatabaseDriver {
	/**
	 * These constants are fixed once when the class loads, according to the running SDK level.
	 */
	public static final Uri SMS_CONTENT_URI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.CONTENT_URI : Uri.parse("content://sms");
	public static final String SMS_ID = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms._ID : "_id";
	public static final String SMS_ADDRESS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.ADDRESS : "address";
	public static final String SMS_TYPE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.TYPE : "type";
	public static final String SMS_DATE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.DATE : "date";
	public static final String SMS_DATE_SENT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.DATE_SENT : "date_sent";
	public static final String SMS_SUBJECT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.SUBJECT : "subject";
	public static final String SMS_BODY = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.BODY : "body";
	public static final String SMS_READ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.READ : "read";
	/**
	 * The literal fallback codes follow the provider's own numbering: 2 for a sent message and 1
	 * for an inbox message.
	 */
	public static final int SMS_SENT_MESSAGE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.MESSAGE_TYPE_SENT : 2;
	public static final int SMS_RECEIVED_MESSAGE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.MESSAGE_TYPE_INBOX : 1;
	
	public static final long ID_ERROR = -1;
	
	/**
	 * Builds a parameterized selection with one "?" per condition, so selectValues and
	 * filterValues must grow in step, and every value is bound as a string. It returns true only
	 * when the query yields at least one row. A null cursor or any exception gives false, so a
	 * failed query looks the same as "not present".
	 */
	private static boolean exists(Context context, String address, int type, long date, long date_sent, String subject, String body) {
		try {
			List<String> selectValues = new ArrayList<String>();
			List<String> filterValues = new ArrayList<String>();
			Collections.addAll(selectValues, String.format("%s=?", SMS_ADDRESS), String.format("%s=?", SMS_TYPE), String.format("%s=?", SMS_DATE), 
						String.format("%s=?", SMS_DATE_SENT));
			// A null address is matched as "", which is the value create stores for it.
			Collections.addAll(filterValues, (address != null) ? address : "", Integer.toString(type), Long.toString(date), Long.toString(date_sent));
			// A null or empty subject matches either a NULL column or an empty string. For
			// example, subject null produces "(subject IS NULL OR subject=?)" with "" bound, so
			// rows stored either way count as duplicates.
			if ((subject == null) || (subject.isEmpty())) {
				selectValues.add(String.format("(%s IS NULL OR %s=?)", SMS_SUBJECT, SMS_SUBJECT));
				filterValues.add("");
			} else {
				selectValues.add(String.format("%s=?", SMS_SUBJECT));
				filterValues.add(subject);
			}
			if ((body == null) || (body.isEmpty())) {
				selectValues.add(String.format("(%s IS NULL OR %s=?)", SMS_BODY, SMS_BODY));
				filterValues.add("");
			} else {
				selectValues.add(String.format("%s=?", SMS_BODY));
				filterValues.add(body);
			}
			// Only the id column is fetched, because the row count is all the caller needs.
			Cursor cursor = context.getContentResolver().query(SMS_CONTENT_URI,
					new String[] { SMS_ID }, StringUtilities.join(selectValues, " AND "),
					filterValues.toArray(new String[filterValues.size()]), null);
			if (cursor != null) {
				try {
					boolean result;
					if (cursor.getCount() != 0) result = true;
					else result = false;
					LogUtilities.show(DeviceMessagesDatabaseDriver.class, String.format("Search for message returns: %s", Boolean.toString(result)));
					return result;
				} catch (Exception e) {
					LogUtilities.show(DeviceMessagesDatabaseDriver.class, e);
				} finally {
					// Runs on both the return path and the exception path, so the cursor is
					// released either way.
					cursor.close();
				}
			}
		} catch (Exception e) {
			LogUtilities.show(DeviceMessagesDatabaseDriver.class, e);
		}
		return false;
	}

	/**
	 * Returns true without inserting when exists finds an identical row, so running the same
	 * restore twice does not duplicate messages. Null address, subject and body are written as ""
	 * so that a later exists check can still match them.
	 */
	public static boolean create(Context context, String address, int type, long date, long date_sent, String subject, String body) {
		if (exists(context, address, type, date, date_sent, subject, body)) return true;
		try {
			ContentValues values = new ContentValues();
			values.put(SMS_ADDRESS, (address != null) ? address : "");
			values.put(SMS_TYPE, type);
			values.put(SMS_DATE, date);
			values.put(SMS_DATE_SENT, date_sent);
			values.put(SMS_SUBJECT, (subject != null) ? subject : "");
			values.put(SMS_BODY, (body != null) ? body : "");
			// Every inserted message is marked as read, whatever its type.
			values.put(SMS_READ, 1);
			
			Uri insertUri = context.getContentResolver().insert(SMS_CONTENT_URI, values);
			LogUtilities.show(DeviceMessagesDatabaseDriver.class,
					String.format("Create message returns: %s", (insertUri==null)?"null":insertUri.toString()));
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return (insertUri == null) ? false : true;
			else return ((insertUri == null) || insertUri.toString().equals(String.format("%s/0", SMS_CONTENT_URI.toString()))) ? false : true;
		} catch (Exception e) {
			LogUtilities.show(DeviceMessagesDatabaseDriver.class, e);
		}
		return false;
	}
	
	/**
	 * Returns true when no matching row exists, because there is nothing to delete. It returns
	 * true when at least one row was removed, and false when zero rows were affected or an
	 * exception was thrown. The selection is rebuilt exactly as in exists, so it targets the same
	 * rows, and every duplicate match is deleted.
	 */
	public static boolean delete(Context context, String address, int type, long date, long date_sent, String subject, String body) {
		if (exists(context, address, type, date, date_sent, subject, body)) {
			try {
				List<String> selectValues = new ArrayList<String>();
				List<String> filterValues = new ArrayList<String>();
				Collections.addAll(selectValues, String.format("%s=?", SMS_ADDRESS), String.format("%s=?", SMS_TYPE), String.format("%s=?", SMS_DATE), 
							String.format("%s=?", SMS_DATE_SENT));
				Collections.addAll(filterValues, (address != null) ? address : "", Integer.toString(type), Long.toString(date), Long.toString(date_sent));
				if ((subject == null) || (subject.isEmpty())) {
					selectValues.add(String.format("(%s IS NULL OR %s=?)", SMS_SUBJECT, SMS_SUBJECT));
					filterValues.add("");
				} else {
					selectValues.add(String.format("%s=?", SMS_SUBJECT));
					filterValues.add(subject);
				}
				if ((body == null) || (body.isEmpty())) {
					selectValues.add(String.format("(%s IS NULL OR %s=?)", SMS_BODY, SMS_BODY));
					filterValues.add("");
				} else {
					selectValues.add(String.format("%s=?", SMS_BODY));
					filterValues.add(body);
				}
				int result = context.getContentResolver().delete(SMS_CONTENT_URI, StringUtilities.join(selectValues, " AND "),
						filterValues.toArray(new String[filterValues.size()]));
				LogUtilities.show(DeviceMessagesDatabaseDriver.class, String.format("Delete message returns: %d", result));
				return (result == 0) ? false : true;
			} catch (Exception e) {
				LogUtilities.show(DeviceMessagesDatabaseDriver.class, e);
			}
			return false;
		}
		return true;
	}
}
