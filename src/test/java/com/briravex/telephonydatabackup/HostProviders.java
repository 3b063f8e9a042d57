/*
 * Keeps the provider setup in one place, so every test class registers the same three classes
 * under the same authorities before using the app.
 */
package com.briravex.telephonydatabackup;

import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.briravex.hostproviders.CallLogHostProvider;
import com.briravex.hostproviders.ContactsHostProvider;
import com.briravex.hostproviders.SmsHostProvider;

import org.robolectric.Robolectric;

/**
 * Registers the stand-ins for the phone's own content providers (call log, SMS, contacts; see
 * stubs/com/briravex/hostproviders) with Robolectric, which has none of them. Call it once per
 * test (or at the start) before the app touches those stores; each call starts from empty stores.
 */
public final class HostProviders {
	private HostProviders() {}

	public static void register() {
		Robolectric.setupContentProvider(CallLogHostProvider.class, CallLog.AUTHORITY);
		// The SMS authority is read off Telephony.Sms.CONTENT_URI, so it is exactly the authority
		// of the URI the app resolves.
		Robolectric.setupContentProvider(SmsHostProvider.class, Telephony.Sms.CONTENT_URI.getAuthority());
		Robolectric.setupContentProvider(ContactsHostProvider.class, ContactsContract.AUTHORITY);
	}
}
