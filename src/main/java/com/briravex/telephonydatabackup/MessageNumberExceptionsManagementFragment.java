/*
 * Number exceptions screen whose entries affect any message, via the base constructor's flags.
 */
package com.briravex.telephonydatabackup;

public class MessageNumberExceptionsManagementFragment extends NumberExceptionsManagementFragment {
	public MessageNumberExceptionsManagementFragment() { super(ApplicationDatabaseDriver.FLAG_AFFECTS_ANY_MESSAGE, false); }
}
