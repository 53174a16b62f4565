package com.torrazo.controls;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.ControlNode;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.unipaas.gui.low.ControlEventDispatcher.EventType;
import com.torrazo.unipaas.gui.low.TextBoxHandler;
import com.torrazo.unipaas.gui.low.ViewRegistry;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;

import java.util.Calendar;

/**
 * Class for picking date/time
 */
public class DateTimePicker {
	private Dialog pickerDialog;
	private MgTextBox textBox;
	
	// cache last input
	private int[] lastValues;
	/**
	 * Text of the box when the picker was last shown. The dismiss listener compares against it.
	 */
	String originalText;

	// callback for when the date is picked
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			textBox.setText(formatDate(year, month, day));

			// save date
			if (lastValues == null)
				lastValues = new int[3];

			// Stored as day, month, year, the same order parseDate returns. The month stays
			// zero-based.
			lastValues[0] = day;
			lastValues[1] = month;
			lastValues[2] = year;
		}
	};

	// callback for when the time is picked
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			textBox.setText(formatTime(hourOfDay, minute));

			// save time
			if (lastValues == null)
				lastValues = new int[2];

			// Stored as hour, minute, the same order parseTime returns.
			lastValues[0] = hourOfDay;
			lastValues[1] = minute;
		}
	};
	
	public DateTimePicker(final MgTextBox textBox) {
		this.textBox = textBox;
	}

	/**
	 * Shows date/time picker according to type
	 * 
	 * @param type - FieldType for deciding between date/time
	 */
	public void showPicker(FieldType type) {
		// determine type
		switch (type) {
		case DATE:
			// One dialog is kept and reused. Later showings only update its values.
			if (pickerDialog == null)
				pickerDialog = createDatePicker();
			else
				updateDatePicker();
			break;

		case TIME:
			if (pickerDialog == null)
				pickerDialog = createTimePicker();
			else
				updateTimePicker();
			break;

		default:
			// Any other field type shows nothing and drops the kept dialog.
			pickerDialog = null;
			break;
		}

		if (pickerDialog != null) {
			pickerDialog.show();
			// Keeps the soft keyboard hidden while the picker is on screen.
			pickerDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			// The snapshot is taken on every showing, so a change is measured against this showing
			// only.
			attachDismissListener();
		}
	}

	private DatePickerDialog createDatePicker() {
		int[] values = parseDate();

		// DatePickerDialog takes year, month, day, which is the reverse of the array order.
		DatePickerDialog dp = new DatePickerDialog(
				CoreApplication.getInstance().currentActivity, dateSetListener,
				values[2], values[1], values[0]);

		// Seeds the cache, so a reopened picker shows the same value until a new one is picked.
		lastValues = new int[] { values[0], values[1], values[2] };

		return dp;
	}

	private void updateDatePicker() {
		// use last known values, if available
		if (lastValues == null) {
			int[] values = parseDate();
			((DatePickerDialog) pickerDialog).updateDate(values[2], values[1],
					values[0]);
			lastValues = new int[] { values[0], values[1], values[2] };
		} else {
			((DatePickerDialog) pickerDialog).updateDate(lastValues[2],
					lastValues[1], lastValues[0]);
		}
	}

	/**
	 * Parses a string into date represented by [day, month, year]
	 * 
	 * @return date as int array
	 */
	private int[] parseDate() {
		String pureValue = textBox.getPureValue();
		// The comma picture lets the result split into exactly three numeric fields.
		Picture ctrlPicture = new Picture("DD,MM,YYYY", FieldType.DATE, 0);
		String formattedResult = FieldFormatter.getInstance().formatDate(
				pureValue, ctrlPicture, 0, false);

		// get date components
		String[] dateArr = formattedResult.split(",");
		int day = Integer.parseInt(dateArr[0]);
		// Calendar months are zero-based, so a month field of 03 becomes 2 and an empty 00 becomes
		// -1.
		int month = Integer.parseInt(dateArr[1]) - 1;
		int year = Integer.parseInt(dateArr[2]);

		// if no date is entered, use the current date
		if (day == 0
				|| month == -1
				|| year == 0
				|| (day == 1 && month == Calendar.JANUARY && year == 1901)) {
			Calendar calInstance = Calendar.getInstance();
			day = calInstance.get(Calendar.DAY_OF_MONTH);
			month = calInstance.get(Calendar.MONTH);
			year = calInstance.get(Calendar.YEAR);
		}

		return new int[] { day, month, year };
	}

	private TimePickerDialog createTimePicker() {
		int[] values = parseTime();

		// The clock style, 12 or 24 hour, follows the device setting.
		TimePickerDialog tp = new TimePickerDialog(CoreApplication
				.getInstance().currentActivity, timeSetListener, values[0],
				values[1], DateFormat.is24HourFormat(CoreApplication
						.getInstance().getApplicationContext()));

		lastValues = new int[] { values[0], values[1] };

		return tp;
	}

	private void updateTimePicker() {
		if (lastValues == null) {
			int[] values = parseTime();
			((TimePickerDialog) pickerDialog).updateTime(values[0], values[1]);
			lastValues = new int[] { values[0], values[1] };
		} else {
			((TimePickerDialog) pickerDialog).updateTime(lastValues[0],
					lastValues[1]);
		}
	}
	
	/**
	 * Parses a string into time represented by [hour, minute]
	 * 
	 * @return time as int array
	 */
	private int[] parseTime() {
		String pureValue = textBox.getPureValue();
		Picture ctrlPicture = new Picture("HH,MM", FieldType.TIME, 0);
		String formattedResult = FieldFormatter.getInstance()
				.formatDateString(pureValue, ctrlPicture, false);

		String[] timeArr = formattedResult.split(",");
		// Integer.parseInt throws NumberFormatException if a field is not all digits.
		int hour = Integer.parseInt(timeArr[0]);
		int minute = Integer.parseInt(timeArr[1]);

		return new int[] { hour, minute };
	}

	/**
	 * Format a date to the control's format.
	 * 
	 * @param year - year
	 * @param month - month
	 * @param day - day
	 * 
	 * @return date string in the control's format
	 */
	String formatDate(int year, int month, int day) {
		// picture matching the dd/MM/yyyy text built below
		Picture ctrlPicture = new Picture("DD/MM/YYYY", FieldType.DATE, 0);
		Calendar cal = Calendar.getInstance();
		// The month is zero-based, as the picker delivers it. The fields not set here keep the
		// current time, which the pattern does not print.
		cal.set(year, month, day);

		// format date to DD/MM/YYYY
		String pickedDate = DateFormat.format("dd/MM/yyyy", cal).toString();

		// format date to control format
		String normalizedResult = FieldFormatter.getInstance()
				.formatDateValueAlt(pickedDate, ctrlPicture, 0);
		Picture uiPicture = getFormat();
		return FieldFormatter.getInstance().formatDate(normalizedResult,
				uiPicture, 0, false);
	}

	/**
	 * Format a time to the control's format.
	 * 
	 * @param hour - hour
	 * @param minute - minute
	 * 
	 * @return time string in the control's format
	 */
	String formatTime(int hour, int minute) {
		Picture ctrlPicture = new Picture("HH:MM", FieldType.TIME, 0);
		Calendar cal = Calendar.getInstance();
		// gets time in 24 hour format
		cal.set(0, 0, 0, hour, minute);
		// format to 24 hour format
		String formattedTime = DateFormat
				.format("HH:mm", cal).toString();

		// The HH:mm text is normalized against the HH:MM picture before the control's own picture
		// is applied.
		formattedTime = FieldFormatter.getInstance().formatTrimmed(
				formattedTime, ctrlPicture);
		Picture uiPicture = getFormat();
		return FieldFormatter.getInstance().formatDateString(formattedTime,
				uiPicture, false);
	}

	private Picture getFormat() {
		// Assumes the text box has a registry binding whose control is a ControlNode. Otherwise
		// the cast throws.
		ControlNode rcControl = (ControlNode) ViewRegistry.getInstance().getBinding(textBox).getControl();
		return rcControl.getFormat();
	}

	public void reset() {
		// The next showing then parses the text box instead of reusing the last picked values.
		lastValues = null;
	}
	
	/**
	 * Attaches a listener for when the picker dismisses.
	 * If text changed, MODIFY event is fired.
	 */
	private void attachDismissListener() {
		originalText = textBox.getText().toString();
		if (pickerDialog != null)
			pickerDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// MODIFY fires only when the text differs from the text at opening, so
						// cancelling fires nothing.
						if (!originalText.equals(textBox.getText().toString()))
							TextBoxHandler.getInstance().handleEvent(EventType.CTRL_MODIFY, textBox, null);
					}
				});
	}
}
