// Stand-in for the Google Mobile Ads SDK (not served here): an error with a code and a message
// (only the message is read by the app).
package com.google.android.gms.ads;

public class AdError {
	private final int iCode;
	private final String iMessage;

	public AdError(int code, String message) {
		iCode = code;
		iMessage = message;
	}

	/**
	 * Unlike the SDK, getCode and getDomain are missing.
	 */
	public String getMessage() {
		return iMessage;
	}
}
