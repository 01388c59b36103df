/*
 * Holds one moment in a Calendar, set to now at construction, and parses, formats, shifts and
 * reads fields from it using the application's locale. Parsing and format use the default pattern
 * yyyy-MM-dd HH:mm:ss unless setPattern replaces it. A static offset shared by all instances
 * adjusts getCurrentSeconds.
 */
package kr.co.dalritec.catseyemanager.adapter;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kr.co.dalritec.catseyemanager.GlobalApplication;

/**
 * 현재 날짜/시간을 사용하기 쉽게 처리하는 클래스
 *
 */
public class DateHelper {
	Context context;
	
	private GlobalApplication app;
	
	private Date date;
	private Calendar calendar;

	private String pattern = "yyyy-MM-dd HH:mm:ss";
	private SimpleDateFormat dateFormat;

	private static int timeOffsetSeconds;
	private static int timeOffsetMillis;
	
	public DateHelper(Context context) {
		init(context, null);
	}
	
	public static void setTimeOffset(int fromSeconds) {
		timeOffsetSeconds = fromSeconds;
		// The int product wraps for offsets beyond about 2147483 seconds.
		timeOffsetMillis = fromSeconds * 1000;
	}
	
	public static long getCurrentSeconds() {
		// Example: offset 5 and a clock of 1000000 ms give 1000 - 5 = 995.
		return System.currentTimeMillis() / 1000 - timeOffsetSeconds;
	}

	private void init(Context context, String dateString) {
		this.context = context;
		// Throws ClassCastException unless the application context is a GlobalApplication.
		app = (GlobalApplication) this.context.getApplicationContext();
		
		dateFormat = new SimpleDateFormat(pattern, app.getLocale());

		if (dateString != null) {
			try {
				date = dateFormat.parse(dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			date = new Date();
		}

		this.calendar = Calendar.getInstance();
		this.calendar.setTime(date);
	}
	
	public void setDateString(String dateString) {
		try {
			// When parsing fails or dateString is null, the exception is caught before assignment,
			// so date and calendar keep their old moment.
			date = dateFormat.parse(dateString);
			this.calendar.setTime(date);
			
		} catch (ParseException | NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public void setDate(Date date) {
		this.date = date;
		this.calendar.setTime(this.date);
	}
	
	public DateHelper setEpochSeconds(int seconds) {
		// The long multiplication avoids overflow; this mutates the Date object itself, including
		// one passed to setDate.
		date.setTime(seconds * 1000L);
		this.calendar.setTime(date);
		
		return this;
	}
	
	public long getEpochSeconds() {
		// Reads the calendar, which addSeconds changes but date does not.
		return this.calendar.getTimeInMillis() / 1000;
	}
	
	public String format() {
		return dateFormat.format(this.calendar.getTime());
	}
	
	public String formatAs(String pattern) {
		// Uses the default locale, unlike format and getHour24.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(this.calendar.getTime());		
	}
	
	public int getAmPm() {
		// Returns Calendar.AM (0) or Calendar.PM (1).
		return this.calendar.get(Calendar.AM_PM);
	}
	
	public void addSeconds(int seconds) {
		this.calendar.add(Calendar.SECOND, seconds);
	}
	
	public int getHour24() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH", app.getLocale());
		
		return Integer.parseInt(sdf.format(this.calendar.getTime()));
	}
	
	public void setPattern(String pattern) {
		// The new pattern also applies to format and setDateString.
		this.dateFormat = new SimpleDateFormat(pattern, app.getLocale());
		this.pattern = pattern;
	}
	
	public int getDayOfWeek() {
		// Calendar numbering: SUNDAY is 1 through SATURDAY as 7.
		return this.calendar.get(Calendar.DAY_OF_WEEK);
	}
}
