/*
 * Both overloads derive the tag from the caller through getTag, then log a message at debug level
 * or an exception at warning level. The caller must not be null, because getTag calls getClass on
 * it.
 */
package com.briravex.utilities;

import android.util.Log;

/**
 * Logging helpers. The caller passes itself, or its class when it has no instance, and the tag is
 * taken from that class.
 */
public class LogUtilities {
	
	/**
	 * Simple name of the class, or the full name for anonymous classes, whose simple name is empty.
	 */
	private static String getTag(Object who) {
		// A Class is used as it is, so static code that passes Foo.class gets the same tag as an
		// instance of Foo.
		Class<?> type = (who instanceof Class) ? (Class<?>) who : who.getClass();
		String tag = type.getSimpleName();
		return (tag.isEmpty()) ? type.getName() : tag;
	}
	
	public static void show(Object who, String message) {
		Log.d(getTag(who), message);
	}
	
	/**
	 * The stack trace is logged along with the exception.
	 */
	public static void show(Object who, Exception error) {
		Log.w(getTag(who), error);
	}
}
