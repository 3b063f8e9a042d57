/*
 * Turns epoch milliseconds into formatted strings, calendar fields and period bounds. Each helper
 * builds a fresh Calendar in the default locale and time zone through getCalendar. The period
 * helpers start from getMidnightCalendar and find each end by adding one period to the start, so
 * every range runs from its start up to, but not including, its end.
 */
package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers in the default time zone. Periods are moved with Calendar, so days that
 * are longer or shorter because of daylight saving changes are still handled.
 */
public class DateTimeUtilities {
	
	/**
	 * A nominal day, used only by getDays, whose rounding covers days of 23 or 25 hours.
	 */
	private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * A new instance on every call, so the helpers share no state between calls.
	 */
	private static Calendar getCalendar(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar;
	}
	
	private static Calendar getMidnightCalendar(long time) {
		Calendar calendar = getCalendar(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
	
	/**
	 * Date in the user's short date format.
	 */
	public static String getStringDate(Context context, long time) {
		return DateFormat.getDateFormat(context).format(new Date(time));
	}
	
	/**
	 * Time following the user's 12 or 24 hour setting, with seconds only when show_seconds is
	 * true.
	 */
	public static String getStringTime(Context context, long time, boolean show_seconds) {
		if (! show_seconds) return DateFormat.getTimeFormat(context).format(new Date(time));
		// The skeletons let the locale choose separators and field order; with "hms" the locale's
		// pattern also carries the am/pm marker.
		String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), DateFormat.is24HourFormat(context) ? "Hms" : "hms");
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}
	
	/**
	 * A zero resource gives the date and the time separated by a space. Otherwise the resource is
	 * a string that takes the date and the time, in this order, as its arguments.
	 */
	public static String getStringDateTime(Context context, int resource, long time, boolean show_seconds) {
		String date = getStringDate(context, time);
		String hour = getStringTime(context, time, show_seconds);
		if (resource == 0) return String.format("%s %s", date, hour);
		return context.getString(resource, date, hour);
	}
	
	/**
	 * Fixed format, independent of the user's settings, for logs.
	 */
	public static String getTimeString(long time) {
		// A new SimpleDateFormat on every call, because the class isn't thread-safe and can't be
		// shared.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
	}
	
	public static String getNowString() {
		return getTimeString(System.currentTimeMillis());
	}
	
	/**
	 * Calendar days from the day of time1 to the day of time2, whatever the hours. For example,
	 * 23:59 and 00:01 of the next day are 1 day apart. Positive when time2 is later.
	 */
	public static int getDays(long time1, long time2) {
		// Rounding absorbs the hour gained or lost on daylight saving changes.
		return (int) Math.round((double) (toMidnightTime(time2) - toMidnightTime(time1)) / MILLISECONDS_PER_DAY);
	}
	
	/**
	 * Minutes elapsed since midnight, from 0 to 1439.
	 */
	public static int getDayMinute(long time) {
		Calendar calendar = getCalendar(time);
		// For example, 14:05 gives 14 * 60 + 5 = 845.
		return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
	}
	
	public static long toMidnightTime(long time) {
		return getMidnightCalendar(time).getTimeInMillis();
	}
	
	/**
	 * Midnight at the start of the day after the day of time.
	 */
	public static long getNextDay(long time) {
		Calendar calendar = getMidnightCalendar(time);
		// Adding a calendar day instead of MILLISECONDS_PER_DAY keeps the result on midnight
		// across daylight saving changes.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}
	
	public static long getFirstInstantOfMonth(long time) {
		Calendar calendar = getMidnightCalendar(time);
		// The calendar is already at midnight, so only the day of the month needs setting.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * The end is the first instant of the next month, so it is also the start of the next period.
	 */
	public static long getLastInstantOfMonth(long time) {
		Calendar calendar = getCalendar(getFirstInstantOfMonth(time));
		// Every month has a 1st, so adding a month never clamps the day, and December rolls over
		// into January of the next year.
		calendar.add(Calendar.MONTH, 1);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Midnight of the latest first_day_of_the_week (Calendar.MONDAY, Calendar.SUNDAY...) at or
	 * before time.
	 */
	public static long getFirstInstantOfWeek(long time, int first_day_of_the_week) {
		Calendar calendar = getMidnightCalendar(time);
		// Days to go back are (DAY_OF_WEEK - first + 7) % 7, and the +7 keeps the value
		// non-negative. A Wednesday (4) with Monday (2) first goes back 2 days; a Sunday (1) with
		// Monday first goes back (1 - 2 + 7) % 7 = 6.
		calendar.add(Calendar.DAY_OF_MONTH, - ((calendar.get(Calendar.DAY_OF_WEEK) - first_day_of_the_week + 7) % 7));
		return calendar.getTimeInMillis();
	}
	
	/**
	 * The end is the first instant of the next week, so it is also the start of the next period.
	 */
	public static long getLastInstantOfWeek(long time, int first_day_of_the_week) {
		Calendar calendar = getCalendar(getFirstInstantOfWeek(time, first_day_of_the_week));
		// Seven calendar days, so a week that contains a daylight saving change still ends on
		// midnight.
		calendar.add(Calendar.DAY_OF_MONTH, 7);
		return calendar.getTimeInMillis();
	}
	
	public static int getYear(long time) {
		return getCalendar(time).get(Calendar.YEAR);
	}
	
	/**
	 * From 1 (January) to 12.
	 */
	public static int getMonth(long time) {
		// Calendar numbers months from zero, hence the +1.
		return getCalendar(time).get(Calendar.MONTH) + 1;
	}
	
	/**
	 * Week of the year in the default locale, whose first day of the week may differ from the one
	 * used by the week period helpers.
	 */
	public static int getWeekNumber(long time) {
		return getCalendar(time).get(Calendar.WEEK_OF_YEAR);
	}
	
	public static int getMonthDay(long time) {
		return getCalendar(time).get(Calendar.DAY_OF_MONTH);
	}
}
