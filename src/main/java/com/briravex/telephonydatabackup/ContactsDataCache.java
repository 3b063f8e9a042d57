/*
 * Keeps static, process-wide memoized contact lookups against the device contacts database. Each
 * public getter first answers missing keys (null or empty strings, negative ids) with a fixed
 * fallback. Otherwise it hands a matching Cache the key and a small loader that fetches the value
 * through DeviceContactsDatabaseDriver. Every cache is built with the same lifetime value, and
 * clear() empties all of them together. Photos come back either as a thumbnail or as an Integer
 * drawable id; the drawable ids are taken in rotation from DEFAULT_CONTACT_IMAGES through one
 * shared counter.
 */
package com.briravex.telephonydatabackup;

import android.content.Context;

import com.briravex.telephonydatabackup.devicedrivers.DeviceContactsDatabaseDriver;
import com.briravex.utilities.Cache;

import java.util.List;

public class ContactsDataCache {
	/**
	 * 5 * 60 * 1000 = 300000 ms, that is five minutes, passed to every cache below.
	 */
	private static final long CONTACT_IDENTIFIERS_LIFE_TIME = 5 * 60 * 1000;
	
	/**
	 * Fallback avatars handed out in rotation when a contact has no photo or no known contact.
	 */
	public static final int[] DEFAULT_CONTACT_IMAGES = new int[] { R.drawable.ic_contact_1, R.drawable.ic_contact_2, R.drawable.ic_contact_3 };
	
	private static LocalContactIdentifierByPhoneNumberLoader iLocalContactIdentifierByPhoneNumberLoader = new LocalContactIdentifierByPhoneNumberLoader();
	private static LocalContactIdentifierByImmutableIdLoader iLocalContactIdentifierByImmutableIdLoader = new LocalContactIdentifierByImmutableIdLoader();
	private static ContactImmutableIdentifierByLocalIdLoader iContactImmutableIdentifierByLocalIdLoader = new ContactImmutableIdentifierByLocalIdLoader();
	private static ContactImmutableIdentifierByPhoneNumberLoader iContactImmutableIdentifierByPhoneNumberLoader = new ContactImmutableIdentifierByPhoneNumberLoader();
	private static ContactNameLoader iContactNameLoader = new ContactNameLoader();
	private static ContactPhotoLoader iContactPhotoLoader = new ContactPhotoLoader();
	private static ContactPhoneNumbersLoader iContactPhoneNumbersLoader = new ContactPhoneNumbersLoader();
	private static PhoneNumberLabelLoader iPhoneNumberLabelLoader = new PhoneNumberLabelLoader();
	
	private static Cache iContactIdentifiersByPhoneNumbersCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iContactIdentifiersByImmutableIdsCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iContactImmutableIdentifiersByLocalIdCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iContactImmutableIdentifiersByPhoneNumberCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iContactNamesCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iContactPhotosCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iContactPhoneNumbersCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	private static Cache iPhoneNumberLabelsCache = new Cache(CONTACT_IDENTIFIERS_LIFE_TIME);
	
	/**
	 * Shared by all three fallback paths and advanced before each use, so draws go 1, 2, 0, 1 and
	 * so on.
	 */
	private static int iCurrentContactPhotoIndex = 0;
	
	public static void clear() {
		iContactIdentifiersByPhoneNumbersCache.clear();
		iContactIdentifiersByImmutableIdsCache.clear();
		iContactImmutableIdentifiersByLocalIdCache.clear();
		iContactImmutableIdentifiersByPhoneNumberCache.clear();
		iContactNamesCache.clear();
		iContactPhotosCache.clear();
		iContactPhoneNumbersCache.clear();
		iPhoneNumberLabelsCache.clear();
	}
	
	public static long getContactIdentifierByPhoneNumber(Context context, String phoneNumber) {
		// -1 signals no contact; the cast unboxes, so the loader must produce a non-null Long.
		if ((phoneNumber == null) || (phoneNumber.isEmpty())) return -1;
		return (Long) iContactIdentifiersByPhoneNumbersCache.get(context, phoneNumber, iLocalContactIdentifierByPhoneNumberLoader);
	}
	
	public static long getContactIdentifierByImmutableId(Context context, String immutableId) {
		if ((immutableId == null) || (immutableId.isEmpty())) return -1;
		return (Long) iContactIdentifiersByImmutableIdsCache.get(context, immutableId, iLocalContactIdentifierByImmutableIdLoader);
	}
	
	public static String getContactImmutableIdByLocalId(Context context, long contactId) {
		if (contactId < 0) return null;
		return (String) iContactImmutableIdentifiersByLocalIdCache.get(context, contactId, iContactImmutableIdentifierByLocalIdLoader);
	}

	public static String getContactImmutableIdByPhoneNumber(Context context, String phoneNumber) {
		if ((phoneNumber == null) || (phoneNumber.isEmpty())) return null;
		return (String) iContactImmutableIdentifiersByPhoneNumberCache.get(context, phoneNumber, iContactImmutableIdentifierByPhoneNumberLoader);
	}

	public static String getContactName(Context context, long contactId, String phoneNumber) {
		// An empty number is treated as a hidden caller and gets a localized label before the id
		// is even checked.
		if ((phoneNumber == null) || (phoneNumber.isEmpty())) return context.getString(R.string.hidden_number);
		if (contactId < 0) return null;
		return (String) iContactNamesCache.get(context, contactId, iContactNameLoader);
	}
	
	public static String getContactName(Context context, long contactId) {
		if (contactId < 0) return null;
		return (String) iContactNamesCache.get(context, contactId, iContactNameLoader);
	}
	
	public static Object getActiveUserPhoto(Context context) {
		long userIdentifier = DeviceContactsDatabaseDriver.getActiveUserIdentifier(context);
		// A negative identifier means no owner contact was found, so a fixed owner icon is used.
		if (userIdentifier < 0) return R.drawable.ic_contact_device_owner;
		// The empty number is never consulted here, because a non-negative id takes the id-keyed
		// path.
		return getContactPhoto(context, userIdentifier, "");
	}
	
	public static Object getContactPhoto(Context context, long contactId, String phoneNumber) {
		// A known contact is looked up by local id; unknown callers fall through to the
		// number-keyed paths.
		if (contactId >= 0) return iContactPhotosCache.get(context, contactId, iContactPhotoLoader);
		if ((phoneNumber == null) || (phoneNumber.isEmpty())) return R.drawable.ic_contact_unknown;
		iCurrentContactPhotoIndex++;
		iCurrentContactPhotoIndex %= DEFAULT_CONTACT_IMAGES.length;
		// An unknown number gets the next rotating avatar, stored under the number, and the value
		// returned is whatever put returns.
		return iContactPhotosCache.put(phoneNumber, DEFAULT_CONTACT_IMAGES[iCurrentContactPhotoIndex], false);
	}

	public static Object getContactPhoto(Context context, long contactId) {
		// Unlike the three-argument version, a negative id caches nothing, so each call advances
		// the rotation and may return a different image.
		if (contactId >= 0) return iContactPhotosCache.get(context, contactId, iContactPhotoLoader);
		iCurrentContactPhotoIndex++;
		iCurrentContactPhotoIndex %= DEFAULT_CONTACT_IMAGES.length;
		return DEFAULT_CONTACT_IMAGES[iCurrentContactPhotoIndex];
	}
	
	public static List<String> getContactPhoneNumbers(Context context, long contactId) {
		// Unchecked cast; a negative id returns null rather than an empty list.
		if (contactId >= 0) return (List<String>) iContactPhoneNumbersCache.get(context, contactId, iContactPhoneNumbersLoader);
		return null;
	}
	
	public static String getPhoneNumberLabel(Context context, String phoneNumber) {
		if ((phoneNumber == null) || (phoneNumber.isEmpty())) return null;
		return (String) iPhoneNumberLabelsCache.get(context, phoneNumber, iPhoneNumberLabelLoader);
	}
	
	private static class LocalContactIdentifierByPhoneNumberLoader implements Cache.OnLoad {
		@Override
		public Object onLoad (Context context, Object data) {
			return DeviceContactsDatabaseDriver.getContactIdentifier(context, (String) data);
		}
	}
	
	private static class LocalContactIdentifierByImmutableIdLoader implements Cache.OnLoad {
		@Override
		public Object onLoad (Context context, Object data) {
			return DeviceContactsDatabaseDriver.getLocalContactIdByImmutableId(context, (String) data);
		}
	}
	
	private static class ContactImmutableIdentifierByLocalIdLoader implements Cache.OnLoad {
		@Override
		public Object onLoad (Context context, Object data) {
			return DeviceContactsDatabaseDriver.getContactImmutableIdByLocalId(context, (Long) data);
		}
	}
	
	private static class ContactImmutableIdentifierByPhoneNumberLoader implements Cache.OnLoad {
		@Override
		public Object onLoad (Context context, Object data) {
			return DeviceContactsDatabaseDriver.getContactImmutableIdByPhoneNumber(context, (String) data);
		}
	}
	
	private static class ContactNameLoader implements Cache.OnLoad {
		@Override
		public Object onLoad (Context context, Object data) {
			return DeviceContactsDatabaseDriver.getContactName(context, (Long) data);
		}
	}
	
	private static class ContactPhotoLoader implements Cache.OnLoad {
		@Override
		public Object onLoad (Context context, Object data) {
			Object result = DeviceContactsDatabaseDriver.getContactPhotoThumbnail(context, (Long) data);
			// A missing thumbnail is replaced with a rotating default, which goes back to the
			// cache as the loaded value.
			if (result == null) {
				iCurrentContactPhotoIndex++;
				iCurrentContactPhotoIndex %= DEFAULT_CONTACT_IMAGES.length;
				result = DEFAULT_CONTACT_IMAGES[iCurrentContactPhotoIndex];
			}
			return result;
		}
	}
	
	private static class ContactPhoneNumbersLoader implements Cache.OnLoad {
		@Override
		public Object onLoad (Context context, Object data) {
			return DeviceContactsDatabaseDriver.getContactPhoneNumbers(context, (Long) data);
		}
	}
	
	private static class PhoneNumberLabelLoader implements Cache.OnLoad {
		@Override
		public Object onLoad (Context context, Object data) {
			return DeviceContactsDatabaseDriver.getPhoneNumberLabel(context, (String) data);
		}
	}
	
}
