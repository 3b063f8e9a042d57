/*
 * Sets the default time zone of the JVM once, when the JUnit run starts.
 */
package com.briravex.telephonydatabackup;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.util.TimeZone;

/**
 * Runs the tests in a time zone where it is about noon, so that the calls and messages they date
 * a few minutes or hours back fall on the days the tests expect at whatever hour they run.
 */
public class NoonTimeZone extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		// Minutes from now (UTC) to noon, from -719 to 720: at 15:30 UTC, 720 - 930 = -210, which
		// formats as GMT-03:30.
		long minutes = (12 * 60 - (System.currentTimeMillis() / 60000) % (24 * 60));
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:%02d", minutes / 60, Math.abs(minutes % 60))));
	}
}
