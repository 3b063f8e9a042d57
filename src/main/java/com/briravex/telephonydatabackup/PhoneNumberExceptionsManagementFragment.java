/*
 * A number exception list preset to the any-call affect flag, with the hidden-number entry
 * allowed.
 */
package com.briravex.telephonydatabackup;

public class PhoneNumberExceptionsManagementFragment extends NumberExceptionsManagementFragment {

	public PhoneNumberExceptionsManagementFragment () { super(ApplicationDatabaseDriver.FLAG_AFFECTS_ANY_CALL, true); }
	
}
