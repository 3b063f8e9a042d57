package com.briravex.telephonydatabackup;

public class MessageNumberExceptionsManagementFragment extends NumberExceptionsManagementFragment {
	/**
	 * A no-argument constructor lets the framework recreate the fragment.
	 */
	public MessageNumberExceptionsManagementFragment() { super(768, false); }
}
