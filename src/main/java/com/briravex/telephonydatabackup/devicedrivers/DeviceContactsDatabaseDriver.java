/*
 * Reads data from the device contacts provider. It gets the profile id, a contact id by phone
 * number, a contact's phone numbers, the mapping between aggregate contact ids and raw-contact
 * source ids, photos, display names and phone-type labels, and it can open the contacts app on a
 * contact. Each query method runs one query, takes the first row or walks the rows, and closes the
 * cursor in finally. On a null cursor, an empty result or any exception, it logs and returns
 * ID_ERROR or null. getContactImmutableIdByPhoneNumber chains the phone lookup into the source-id
 * lookup. No state is kept between calls.
 */
package com.briravex.telephonydatabackup.devicedrivers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;

import com.briravex.telephonydatabackup.R;
import com.briravex.utilities.LogUtilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DeviceContactsDatabaseDriver {
	/**
	 * The id-returning methods return this on failure. Methods taking an id reject negatives, so
	 * passing ID_ERROR on gives null rather than a query.
	 */
	public static final long ID_ERROR = -1;

	/**
	 * Returns the _ID of the first row of the device owner's profile, or ID_ERROR when there is no
	 * profile row or the query fails.
	 */
	@SuppressLint({ "Recycle", "InlinedApi" })
	public static long getActiveUserIdentifier(Context context) {
		try {
			Cursor cursor = context.getContentResolver().query(
				Profile.CONTENT_URI,
				new String[] { Profile._ID },
				null, null, null
			);
			if (cursor != null) {
				try {
					if (cursor.getCount() != 0) {
						cursor.moveToFirst();
						return cursor.getLong(0);
					}
				} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
				finally { cursor.close(); }
			}
		} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
		return ID_ERROR;
	}

	/**
	 * Resolves a number through PhoneLookup and returns the first matching contact id. If several
	 * contacts share the number, only one is returned. A null or empty number returns ID_ERROR
	 * without any query.
	 */
	@SuppressLint({ "Recycle", "InlinedApi" })
	public static long getContactIdentifier(Context context, String phone_number) {
		if ((phone_number != null) && (phone_number.isEmpty() == false)) {
			try {
				// Uri.encode escapes characters such as '+' or '#' so the whole number forms a
				// single path segment of the filter URI.
				Cursor cursor = context.getContentResolver().query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone_number)),
					new String[] { PhoneLookup._ID },
					null, null, null
				);
				if (cursor != null) {
					try {
						if (cursor.getCount() != 0) {
							cursor.moveToFirst();
							return cursor.getLong(0);
						}
					} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
					finally { cursor.close(); }
				}
			} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
		}
		return ID_ERROR;
	}

	/**
	 * Returns the contact's non-empty numbers sorted by display name. It returns null, not an
	 * empty list, when the contact has no phone rows or the query fails. It can still return an
	 * empty list when every stored number is blank.
	 */
	@SuppressLint({ "Recycle", "InlinedApi" })
	public static List<String> getContactPhoneNumbers(Context context, long contact_id) {
		try {
			Cursor cursor = context.getContentResolver().query(
				Phone.CONTENT_URI,
				new String[] { Phone.NUMBER },
				String.format("%s=?", Phone.CONTACT_ID), new String[] { Long.toString(contact_id) },
				String.format("%s ASC", Phone.DISPLAY_NAME)
			);
			if (cursor != null) {
				try {
					if (cursor.getCount() != 0) {
						List<String> phone_numbers = new ArrayList<String>();
						for (cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext()) {
							String phone_number = cursor.getString(0);
							if ((phone_number != null) && (phone_number.isEmpty() == false)) phone_numbers.add(phone_number);
						}
						return phone_numbers;
					}
				} catch (Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
				finally { cursor.close(); }
			}
		} catch (Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
		return null;
	}

	/**
	 * Maps a raw contact's SOURCE_ID to its aggregate CONTACT_ID, ignoring raw contacts flagged
	 * deleted, and takes the first match.
	 */
	@SuppressLint({ "Recycle", "InlinedApi" })
	public static long getLocalContactIdByImmutableId(Context context, String immutable_id) {
		if ((immutable_id != null) && (immutable_id.isEmpty() == false)) {
			try {
				Cursor cursor = context.getContentResolver().query(
					RawContacts.CONTENT_URI,
					new String[] { RawContacts.CONTACT_ID },
					String.format("%s=0 AND %s=?", RawContacts.DELETED, RawContacts.SOURCE_ID),
					new String[] { immutable_id },
					null
				);
				if (cursor != null) {
					try {
						if (cursor.getCount() != 0) {
							cursor.moveToFirst();
							return cursor.getLong(0);
						}
					} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
					finally { cursor.close(); }
				}
			} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
		}
		return ID_ERROR;
	}

	/**
	 * Does the reverse of getLocalContactIdByImmutableId: an aggregate may hold several raw
	 * contacts, and the first with a non-empty SOURCE_ID wins, so raw contacts without one are
	 * skipped.
	 */
	@SuppressLint({ "Recycle", "InlinedApi" })
	public static String getContactImmutableIdByLocalId(Context context, long local_id) {
		if (local_id >= 0) {
			try {
				Cursor cursor = context.getContentResolver().query(
					RawContacts.CONTENT_URI,
					new String[] { RawContacts.SOURCE_ID },
					String.format("%s=?", RawContacts.CONTACT_ID),
					new String[] { Long.toString(local_id) },
					null
				);
				if (cursor != null) {
					try {
						// No getCount check is needed: on an empty cursor moveToFirst leaves
						// isAfterLast true and the loop body never runs.
						for (cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext()) {
							String immutable_id = cursor.getString(0);
							if ((immutable_id != null) && (immutable_id.isEmpty() == false))
								return immutable_id;
						}
					} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
					finally { cursor.close(); }
				}
			} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
		}
		return null;
	}

	/**
	 * If the number is not found, ID_ERROR (-1) is passed on, and the negative-id check there
	 * turns it into null.
	 */
	public static String getContactImmutableIdByPhoneNumber(Context context, String phone_number) {
		if ((phone_number != null) && (phone_number.isEmpty() == false))
			return getContactImmutableIdByLocalId(context, getContactIdentifier(context, phone_number));
		return null;
	}

	/**
	 * Opens the URI read-only and decodes it as a bitmap. The nested finally blocks close the
	 * stream and then the descriptor. The result is null if either cannot be opened or the data
	 * does not decode.
	 */
	private static Bitmap getBitmapFromUri(Context context, Uri uri) {
		try {
			AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
			if (descriptor != null) {
				try {
					InputStream inputstream = descriptor.createInputStream();
					if (inputstream != null) {
						try {
							return BitmapFactory.decodeStream(inputstream);
						} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
						finally { inputstream.close(); }
					}
				} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
				finally { descriptor.close(); }
			}
		} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
		return null;
	}

	/**
	 * Reads the PHOTO blob from the contact's photo subdirectory; a missing, null or zero-length
	 * blob gives null.
	 */
	@SuppressLint({ "InlinedApi", "Recycle" })
	public static Bitmap getContactPhotoThumbnail(Context context, long contact_id) {
		if (contact_id >= 0) {
			try {
				Cursor cursor = context.getContentResolver().query(
					Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, contact_id), Contacts.Photo.CONTENT_DIRECTORY),
					new String[] { Contacts.Photo.PHOTO },
					null, null, null);
				if (cursor != null) {
					try {
						if (cursor.getCount() != 0) {
							cursor.moveToFirst();
							byte[] buffer = cursor.getBlob(0);
							ByteArrayInputStream is = null;
							if ((buffer != null) && (buffer.length != 0)) {
								is = new ByteArrayInputStream(buffer);
								try {
									return BitmapFactory.decodeStream(is);
								} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
								finally { is.close(); }
							}
						}
					} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
					finally { cursor.close(); }
				}
			} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
		}
		return null;
	}

	/**
	 * The full-size photo is read as a stream from the DISPLAY_PHOTO URI rather than as a blob
	 * column, so it goes through getBitmapFromUri.
	 */
	@SuppressLint("InlinedApi")
	public static Bitmap getContactPhotoLarge(Context context, long contact_id) {
		if (contact_id >= 0) {
			try {
				Uri uri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, contact_id), Contacts.Photo.DISPLAY_PHOTO);
				if (uri != null) return getBitmapFromUri(context, uri);
			} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
		}
		return null;
	}

	/**
	 * Returns the display name of the contact row whose _ID matches. This is null when there is no
	 * such row, and may also be null when the name column is empty.
	 */
	@SuppressLint({ "Recycle", "InlinedApi" })
	public static String getContactName(Context context, long contact_id) {
		if (contact_id >= 0) {
			try {
				Cursor cursor = context.getContentResolver().query(
					Contacts.CONTENT_URI,
					new String[] { Contacts.DISPLAY_NAME },
					String.format("%s=?", Contacts._ID),
					new String[] { Long.toString(contact_id) },
					null
				);
				if (cursor != null) {
					try {
						if (cursor.getCount() != 0) {
							cursor.moveToFirst();
							return cursor.getString(0);
						}
					} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
					finally { cursor.close(); }
				}
			} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
		}
		return null;
	}

	/**
	 * Looks up the number and turns its phone type into a localized label, for example TYPE_MOBILE
	 * becomes the phone_type_mobile string. A number not in contacts gives null.
	 */
	@SuppressLint("Recycle")
	public static String getPhoneNumberLabel(Context context, String phone_number) {
		if ((phone_number != null) && (phone_number.isEmpty() == false)) {
			try {
				Cursor cursor = context.getContentResolver().query(
					Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone_number)),
					new String[] { PhoneLookup.TYPE, PhoneLookup.LABEL },
					null, null, null);
				if (cursor != null) {
					try {
						if (cursor.getCount() != 0) {
							cursor.moveToFirst();
							switch (cursor.getInt(0)) {
							case Phone.TYPE_HOME:
								return context.getString(R.string.phone_type_home);
							case Phone.TYPE_MOBILE:
								return context.getString(R.string.phone_type_mobile);
							case Phone.TYPE_WORK:
								return context.getString(R.string.phone_type_work);
							case Phone.TYPE_FAX_WORK:
								return context.getString(R.string.phone_type_fax_work);
							case Phone.TYPE_FAX_HOME:
								return context.getString(R.string.phone_type_fax_home);
							case Phone.TYPE_PAGER:
								return context.getString(R.string.phone_type_pager);
							case Phone.TYPE_OTHER:
								return context.getString(R.string.phone_type_other);
							case Phone.TYPE_CALLBACK:
								return context.getString(R.string.phone_type_callback);
							case Phone.TYPE_CAR:
								return context.getString(R.string.phone_type_car);
							case Phone.TYPE_COMPANY_MAIN:
								return context.getString(R.string.phone_type_company_main);
							case Phone.TYPE_ISDN:
								return context.getString(R.string.phone_type_isdn);
							case Phone.TYPE_MAIN:
								return context.getString(R.string.phone_type_main);
							case Phone.TYPE_OTHER_FAX:
								return context.getString(R.string.phone_type_other_fax);
							case Phone.TYPE_RADIO:
								return context.getString(R.string.phone_type_radio);
							case Phone.TYPE_TELEX:
								return context.getString(R.string.phone_type_telex);
							case Phone.TYPE_TTY_TDD:
								return context.getString(R.string.phone_type_tty_tdd);
							case Phone.TYPE_WORK_MOBILE:
								return context.getString(R.string.phone_type_work_mobile);
							case Phone.TYPE_WORK_PAGER:
								return context.getString(R.string.phone_type_work_pager);
							case Phone.TYPE_ASSISTANT:
								return context.getString(R.string.phone_type_assistant);
							case Phone.TYPE_MMS:
								return context.getString(R.string.phone_type_mms);
							case Phone.TYPE_CUSTOM:
								// For a custom type, the user-entered LABEL column is returned as
								// stored, which may be null.
								return cursor.getString(1);
							default:
								// Types not listed above fall back to the "other" label.
								return context.getString(R.string.phone_type_other);
							}
						}
					} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
					finally { cursor.close(); }
				}
			} catch(Exception exception) { LogUtilities.show(DeviceContactsDatabaseDriver.class, exception); }
		}
		return null;
	}

	/**
	 * Starts a view intent on the contact URI with the id appended; the id is not checked first.
	 */
	public static void showContactDetails(Activity activity, long contact_id) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contact_id)));
		activity.startActivity(intent);
	}
}
