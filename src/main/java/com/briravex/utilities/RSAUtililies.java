/*
 * Gives RSA a Base64 built only on java.util.Base64, so the same code runs in the app and on a
 * plain JVM.
 */
package com.briravex.utilities;

/**
 * Helpers for RSA, which also runs as a command line tool on a plain JVM, so nothing here may
 * depend on Android classes.
 */
public class RSAUtililies {
	
	/**
	 * Standard Base64 with padding and no line breaks.
	 */
	public static class Base64 {
		
		public static String encode(byte[] bytes) {
			return java.util.Base64.getEncoder().encodeToString(bytes);
		}
		
		public static byte[] decode(String string) {
			// Throws IllegalArgumentException on characters outside the alphabet, including line
			// breaks, or on bad padding.
			return java.util.Base64.getDecoder().decode(string);
		}
	}
}
