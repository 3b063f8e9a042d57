/*
 * Null-tolerant helpers for a StringBuffer: appending null does nothing, and toString maps an
 * empty buffer to null, so set(buffer, null) then toString(buffer) gives null.
 */
package com.briravex.utilities;

public class StringBufferUtilities {
	
	public static StringBuffer clear(StringBuffer buffer) {
		return buffer.delete(0, buffer.length());
	}
	
	public static StringBuffer append(StringBuffer buffer, String string) {
		if (string != null) buffer.append(string);
		return buffer;
	}
	
	public static StringBuffer set(StringBuffer buffer, String string) {
		return append(clear(buffer), string);
	}
	
	public static String toString(StringBuffer buffer) {
		return (buffer.length() > 0)?buffer.substring(0):null;
	}
	
	public static String toString(StringBuffer buffer, int start_index, int end_index) {
		return buffer.substring(start_index, end_index);
	}
}
