package com.pelverix.android.open.ui.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker dialog fragment. The platform's date picker dialog does the work, limited to the
 * year range; the chosen date goes to the {@link OnDateSetListener}.
 */
public class DatePickerDialog extends DialogFragment {

	public interface OnDateSetListener {
		public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
	}

	private static final int DEFAULT_MIN_YEAR = 1900;
	private static final int DEFAULT_MAX_YEAR = 2100;

	private OnDateSetListener listener;
	private int year;
	private int month;
	private int day;
	private int minYear = DEFAULT_MIN_YEAR;
	private int maxYear = DEFAULT_MAX_YEAR;

	/**
	 * @param vibrate kept for the callers; the platform picker gives its own feedback
	 */
	public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth, boolean vibrate) {
		DatePickerDialog dialog = new DatePickerDialog();
		dialog.listener = listener;
		dialog.year = year;
		dialog.month = monthOfYear;
		dialog.day = dayOfMonth;
		return dialog;
	}

	public void setYearRange(int minYear, int maxYear) {
		this.minYear = minYear;
		this.maxYear = maxYear;
	}

	public int getMinYear() {
		return minYear;
	}

	/**
	 * The platform picker closes with its own button, never on a single tap on a day, so only
	 * false is supported.
	 */
	public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is not part of the saved state, so a picker that the system restores
		// closes; its host opens a new one.
		if (listener == null) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
				new android.app.DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int y, int m, int d) {
						year = y;
						month = m;
						day = d;
						if (listener != null) {
							listener.onDateSet(DatePickerDialog.this, y, m, d);
						}
					}
				}, year, month, day);

		final Calendar min = Calendar.getInstance();
		min.clear();
		min.set(minYear, Calendar.JANUARY, 1);
		final Calendar max = Calendar.getInstance();
		max.clear();
		max.set(maxYear, Calendar.DECEMBER, 31);
		dialog.getDatePicker().setMinDate(min.getTimeInMillis());
		dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
		return dialog;
	}
}
