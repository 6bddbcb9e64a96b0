package com.MIVEVEX.chatapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date picked in a dialog and kept as a yyyy-MM-dd string; also the app's date and time labels.
 */
public class DatePreference extends DialogPreference {

	private static final String FORMAT = "yyyy-MM-dd";

	private DatePicker datePicker;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		datePicker = new DatePicker(getContext());
		Calendar date = getDateFor(getSharedPreferences(), getKey());
		datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		return datePicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			datePicker.clearFocus();
			Calendar date = Calendar.getInstance();
			date.clear();
			date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			String value = new SimpleDateFormat(FORMAT, Locale.US).format(date.getTime());
			if (callChangeListener(value)) {
				persistString(value);
			}
		}
	}

	/** The date kept under key, or today when none is kept or it can't be read. */
	public static Calendar getDateFor(SharedPreferences preferences, String key) {
		Calendar date = Calendar.getInstance();
		String value = preferences == null ? null : preferences.getString(key, null);
		if (value != null) {
			try {
				date.setTime(new SimpleDateFormat(FORMAT, Locale.US).parse(value));
			} catch (ParseException e) {
				// keep today
			}
		}
		return date;
	}

	/** "Mar 7, 2024 4:05 PM" (with seconds when asked) for a time in milliseconds; "" for none. */
	public static String deviceTimeAndDateStamp(long millis, boolean withSeconds) {
		if (millis <= 0) {
			return "";
		}
		return new SimpleDateFormat(withSeconds ? "MMM d, yyyy h:mm:ss a" : "MMM d, yyyy h:mm a",
				Locale.getDefault()).format(new Date(millis));
	}

	/** Now, in the server's date and time form "yyyy-MM-dd HH:mm:ss". */
	public static String timeInsertedServerSideStyling() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** The time in milliseconds that was this many seconds ago. */
	public static long secondsAgoToEpoch(int secondsAgo) {
		return System.currentTimeMillis() - secondsAgo * 1000L;
	}

	/** A time as "4:05 PM" today, "Mar 7, 4:05 PM" this year, else "Mar 7, 2023". */
	public static String multiCaseDateFormat(long millis) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		Calendar now = Calendar.getInstance();
		String pattern;
		if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			pattern = "MMM d, yyyy";
		} else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MMM d, h:mm a";
		} else {
			pattern = "h:mm a";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}
}
