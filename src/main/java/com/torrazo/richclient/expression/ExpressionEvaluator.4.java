package com.torrazo.richclient.expression;

import android.util.Xml;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.cache.Field;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.JapaneseCalendar;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.StringUtils;
import com.torrazo.support.TextWidth;
import com.torrazo.unipaas.PropertyDispatcher;
import com.torrazo.unipaas.Synchronization;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;
import java.io.UnsupportedEncodingException;

public class ExpressionEvaluator extends com.torrazo.unipaas.management.expression.ExpressionEvaluator {

	// ******************************************************************************
	// * Exceptions
	// ******************************************************************************
	public static class EvaluationException extends Exception {
		private FieldType			errorType			= FieldType.NONE;

		public EvaluationException(FieldType eType) {
			this.errorType = eType;
		}

		protected FieldType getErrorType() {
			return errorType;
		}
	}

	// ******************************************************************************
	// * Defines
	// ******************************************************************************
	// serial values at or above this one are out of range
	private static final int	NUMERIC_DEFAULT_NUMBER		= 1000000000;

	private static final int	FORMAT_DATE_DAY				= 0;
	private static final int	FORMAT_DATE_MONTH			= 1;
	private static final int	FORMAT_DATE_YEAR			= 2;
	private static final int	FORMAT_DATE_DW				= 3;	// day
																	// of the
																	// week
	private static final int	FORMAT_DATE_JAPANESE		= 4;	// Japanese
																	// year

	private static final int	FORMAT_TIME_HOUR			= 0;
	private static final int	FORMAT_TIME_MINUTE			= 1;
	private static final int	FORMAT_TIME_SECOND			= 2;

	// ******************************************************************************
	// * Class
	// ******************************************************************************
	private class IntPair {
		public int	count;
		public int	length;

		public IntPair() {
			count = 0;
		}

		public IntPair(int len) {
			count = 0;
			length = len;
		}

		public IntPair(int occ, int len) {
			count = occ;
			length = len;
		}

	}

	// ******************************************************************************
	// * Conversions
	// ******************************************************************************
	private void setNumericFromHex(ExpressionValue result,
			ExpressionValue operand) {
		boolean minus = false;
		NumericValue nFromHexInterim = new NumericValue();
		NumericValue curDigit = new NumericValue();
		int cDigit;
		boolean foundDigit;

		if (operand.getText() == null) {
			resetValue(result, FieldType.NUMERIC);
		} else {
			nFromHexInterim.setFromString("16");
			result.setNumeric(new NumericValue());
			result.getNumeric().setZero();
			foundDigit = false;

			for (int i = 0; i < operand.getText().length(); i++) {
				char c = operand.getText().charAt(i);

				if ((c == '-') && (!foundDigit))
					minus = true;

				cDigit = parseHex(operand.getText(), i, 1);

				if ((cDigit != 0) || (c == '0')) {
					foundDigit = true;
					result.setNumeric(NumericValue.multiply(result.getNumeric(),
							nFromHexInterim));
					curDigit.setInt(cDigit);
					result.setNumeric(NumericValue.add(result.getNumeric(),
							curDigit));
				}
			}

			if (minus)
				result.getNumeric().negate();

			result.setType(FieldType.NUMERIC);
		}

	}

	private int parseHex(String hexString, int startIndex, int len) {
		int digit;
		int result = 0;

		for (int i = startIndex; i < startIndex + len; i++) {
			digit = Character.toUpperCase(hexString.charAt(i));
			if (TextWidth.isAsciiDigit((char) digit)) {
				digit -= '0';
				result = (result * 16) + digit;
			} else if ((digit >= 'A') && (digit <= 'F')) {
				digit -= 'A';
				result = (result * 16) + (digit + 10);// 10 is for the
														// non-decimal digits
														// that will be counted
														// from 10 and on
			}
		}
		return result;
	}

	private void chr(ExpressionValue result, ExpressionValue operand) {
		result.setType(FieldType.ALPHA);

		if (operand.getNumeric() == null) {
			resetValue(result, FieldType.ALPHA);
		} else {
			char c = (char) operand.getNumeric().toInt();
			if (TextWidth.isMultiByte())
				result.setText(TextWidth.byteToString(c));
			else
				result.setText("" + c);
		}
	}

	private void asc(ExpressionValue result, ExpressionValue operand) {
		int code;
		if (operand.getText() == null)
			resetValue(result, FieldType.NUMERIC);
		else {
			String from = operand.getText();
			if (from.length() == 0)
				code = 0;
			else {
				if (TextWidth.isMultiByte())
					code = TextWidth.firstByteValue(from);
				else
					code = (int) from.charAt(0);
			}
			setNumericValue(result, code, FieldType.NUMERIC);
		}
	}

	private void decodeUtf8(ExpressionValue result, ExpressionValue operand1,
			ExpressionValue operand2) {
		result.setType(FieldType.ALPHA);

		if ((operand1.getNumeric() == null) && (operand2.getNumeric() == null)) {
			resetValue(result, FieldType.ALPHA);
		}

		else {
			NumericValue num = new NumericValue(operand1.getNumeric());
			if (num.isNegative())
				num.toAbsolute();
			int bufSize = Math.max(operand2.getNumeric().toInt(), 2);
			byte b[] = new byte[bufSize];
			for (int i = 0; i < bufSize; ++i)
				b[i] = num.data[i];
			b = MiscUtils.copyBytes(b);
			try {
				result.setText(new String(b, 0, b.length,
						Xml.Encoding.UTF_8.toString()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return;
	}

	private void encodeUtf8(ExpressionValue result, ExpressionValue operand) {
		result.setType(FieldType.NUMERIC);

		if (operand.getText() == null) {
			resetValue(result, FieldType.NUMERIC);
		}

		else {
			result.setNumeric(new NumericValue());
			result.getNumeric().reset();
			int length = Math.min(operand.getText().length(), 20);
			try {
				byte value[] = operand.getText().getBytes(
						Xml.Encoding.UTF_8.toString());
				short b[] = MiscUtils.toShortArray(value);
				result.setNumeric(new NumericValue(b, 0, length));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return;
	}

	// ******************************************************************************
	// * String Functions
	// ******************************************************************************

	private void searchUnicode(ExpressionValue result,
			ExpressionValue operand1, ExpressionValue operand2,
			FieldFormatter fmt) {
		result.setType(FieldType.UNICODE);

		if ((operand1.getNumeric() == null) || (operand2.getText() == null)) {
			resetValue(result, FieldType.UNICODE);
		} else {
			result.setText(fmt.formatDateWithPattern(result.getText(),
					100, operand1.getNumeric().toUnsignedInt(),
					operand2.getText(), context.getProgramIndex()));
		}
	}

	private void searchAlpha(ExpressionValue result, ExpressionValue operand1,
			ExpressionValue operand2, FieldFormatter fmt, boolean threeLongDayNames) {
		result.setType(FieldType.ALPHA);

		if ((operand1.getNumeric() == null) || (operand2.getText() == null)) {
			resetValue(result, FieldType.ALPHA);
		} else {
			result.setText(fmt.formatTimeWithPattern(result.getText(),
					100, operand1.getNumeric().toUnsignedInt(),
					operand2.getText(), context.getProgramIndex(), threeLongDayNames));
		}
	}

	// ******************************************************************************
	// * Date/Time Functions
	// ******************************************************************************
	private void dateDifference(ExpressionValue result,
			ExpressionValue operandToSearch, ExpressionValue operandFormat,
			FieldFormatter fmt) {
		int ret = 0;

		if ((operandToSearch.getText() == null)
				|| (operandFormat.getText() == null))
			resetValue(result, FieldType.DATE);
		else {
			if ((operandToSearch.getType() == FieldType.UNICODE)
					&& ((operandToSearch.getText().length() + 2) > 20)) {
				char dst[] = new char[operandToSearch.getText().length() + 2];
				StringUtils.copyChars(dst, 0, operandToSearch.getText()
						.toCharArray(), 0, operandToSearch.getText().length());
			}

			ret = fmt.parseDateText(operandToSearch.getText(),
					operandFormat.getText(), context.getProgramIndex());

			if (ret >= NUMERIC_DEFAULT_NUMBER)
				// Date is not in date representation range
				ret = 0;
			setNumericValue(result, ret, FieldType.DATE);
		}
	}

	private void timeDifference(ExpressionValue result,
			ExpressionValue operandToSearch, ExpressionValue operandFormat,
			FieldFormatter fmt, boolean alwaysMilliSeconds) {

		int ret;

		if ((operandToSearch.getText() == null)
				|| (operandFormat.getText() == null)) {
			resetValue(result, FieldType.TIME);
		} else {
			Picture model = new Picture(operandFormat.getText(), FieldType.TIME, context.getProgramIndex());
			ret = fmt.parseNumber(operandToSearch.getText(), model,
					alwaysMilliSeconds);
			if (ret >= NUMERIC_DEFAULT_NUMBER) {
				// Date is not in date representation range
				ret = 0;
			}
			setNumericValue(result, ret, FieldType.TIME);
		}
	}

	private void extractDayPart(ExpressionValue result,
			ExpressionValue operand) {
		extractCalendarField(result, operand.getNumeric(), FORMAT_DATE_DAY);
	}

	protected void extractMonthPart(ExpressionValue result,
			ExpressionValue operand) {
		extractCalendarField(result, operand.getNumeric(), FORMAT_DATE_MONTH);
	}

	private void extractYearPart(ExpressionValue result,
			ExpressionValue operand) {
		extractCalendarField(result, operand.getNumeric(), FORMAT_DATE_YEAR);
	}

	private void extractWeekdayPart(ExpressionValue result,
			ExpressionValue operand) {
		extractCalendarField(result, operand.getNumeric(), FORMAT_DATE_DW);
	}

	private void extractSecondPart(ExpressionValue result,
			ExpressionValue operand) {
		extractSerialField(result, operand.getNumeric(), FORMAT_TIME_SECOND);
	}

	private void extractMinutePart(ExpressionValue result,
			ExpressionValue operand) {
		extractSerialField(result, operand.getNumeric(), FORMAT_TIME_MINUTE);
	}

	private void extractHourPart(ExpressionValue result,
			ExpressionValue operand) {
		extractSerialField(result, operand.getNumeric(), FORMAT_TIME_HOUR);
	}

	protected void extractCalendarField(ExpressionValue result, NumericValue numVal, int fmt) {

		if (numVal == null) {
			resetValue(result, FieldType.NUMERIC);
		} else {
			int d = numVal.toInt();
			FieldFormatter.DateParts parts = FieldFormatter.getInstance().createDateParts();
			FieldFormatter.getInstance().computeDateParts(parts, d, false, context.getProgramIndex());

			int year = parts.year;
			int month = parts.month;
			int day = parts.day;
			int ndayPerYear = parts.dayOfYear;
			int weekday = parts.weekday;

			// Get the requested field
			switch (fmt) {
			case FORMAT_DATE_DAY:
				d = day;
				break;

			case FORMAT_DATE_MONTH:
				d = month;
				break;

			case FORMAT_DATE_YEAR:
				d = year;
				break;

			case FORMAT_DATE_DW:
				d = weekday;
				break;

			case FORMAT_DATE_JAPANESE:
				d = JapaneseCalendar.getYearInEra(year, ndayPerYear);
				break;
			default:
				d = 0;
			}
			setNumericValue(result, d, FieldType.NUMERIC);
		}
	}

	private void extractSerialField(ExpressionValue result,
			NumericValue numVal, int fmt) {
		if (numVal == null) {
			resetValue(result, FieldType.NUMERIC);
		} else {
			int d = numVal.toUnsignedInt();

			FieldFormatter.TimeParts parts = FieldFormatter.getInstance().createTimeParts();
			FieldFormatter.splitSeconds(parts, d);

			int hour = parts.hours;
			int minute = parts.minutes;
			int second = parts.seconds;

			// Get the requested field
			switch (fmt) {
			case FORMAT_TIME_HOUR:
				d = hour;
				break;

			case FORMAT_TIME_MINUTE:
				d = minute;
				break;

			case FORMAT_TIME_SECOND:
				d = second;
				break;

			default:
				d = 0;
			}

			setNumericValue(result, d, FieldType.NUMERIC);
		}
	}

	private void addDateTime(ExpressionValue result,
			ExpressionValue operandDate, ExpressionValue operandTime,
			ExpressionValue operandYear, ExpressionValue operandMonth,
			ExpressionValue operandDay, ExpressionValue operandHour,
			ExpressionValue operandMinute, ExpressionValue operandSecond) {

		int carryDays;
		int carryHours;
		ExpressionValue temp = new ExpressionValue();

		// both operands must hold initialized numeric values
		if ((operandTime.getNumeric() == null)
				|| (operandDate.getNumeric() == null)) {
			result.setType(FieldType.BOOLEAN);
			result.setBoolValue(false);
		} else {
			Field timeVar = getFieldByIndex(operandTime.getNumeric().toInt());
			convertToExpressionValue(temp, timeVar.getValue(), timeVar.getBlob(true),
					null);
			buildTime(result, temp, operandHour, operandMinute, operandSecond);

			carryHours = result.getNumeric().toInt();

			// split the time into whole days and the seconds left within one day
			carryDays = carryHours / (60 * 60 * 24);
			carryHours = carryHours % (60 * 60 * 24);

			if (carryHours < 0) {
				carryDays--;
				carryHours = (24 * 60 * 60) - (0 - carryHours);
			}
			Field dateVar = getFieldByIndex(operandDate.getNumeric().toInt());
			convertToExpressionValue(temp, dateVar.getValue(), dateVar.getBlob(true),
					null);
			buildDate(result, temp, operandYear, operandMonth, operandDay);

			int date = result.getNumeric().toInt() + carryDays;

			temp.getNumeric().setInt(carryHours);
			timeVar.setValue(temp.toText(), false, true, false, false);
			timeVar.refreshField();
			temp.getNumeric().setInt(date);
			dateVar.setValue(temp.toText(), false, true, false, false);
			dateVar.refreshField();
			result.setType(FieldType.BOOLEAN);
			result.setBoolValue(true);
		}

	}

	private void subtractDateTime(ExpressionValue result,
			ExpressionValue operandDate1, ExpressionValue operandTime1,
			ExpressionValue operandDate2, ExpressionValue operandTime2,
			ExpressionValue operandDate, ExpressionValue operandTime) {
		boolean carryOverHour = false;

		ExpressionValue temp = new ExpressionValue();
		temp.setNumeric(new NumericValue());
		temp.setType(FieldType.NUMERIC);

		// the target operands must hold initialized numeric values
		if ((operandDate.getNumeric() == null) || (operandTime.getNumeric() == null)) {
			result.setType(FieldType.BOOLEAN);
			result.setBoolValue(false);
		} else {

			int hoursBefore = (operandDate1.getNumeric().toInt() - operandDate2.getNumeric().toInt());
			int hoursAfter = (operandTime1.getNumeric().toInt() - operandTime2.getNumeric().toInt());

			carryOverHour = ((hoursAfter < 0) && (hoursAfter > (0 - 60 * 60 * 24)) && (hoursBefore > 0)) ? true : false;
			hoursAfter = carryOverHour ? (60 * 60 * 24) - (0 - hoursAfter) : hoursAfter;
			hoursBefore = carryOverHour ? hoursBefore - 1 : hoursBefore;

			Field dateVar = getFieldByIndex(operandDate.getNumeric().toInt());
			Field timeVar = getFieldByIndex(operandTime.getNumeric().toInt());

			temp.getNumeric().setInt(hoursBefore);
			dateVar.setValue(temp.toText(), false, true, false, false);
			dateVar.refreshField();
			temp.getNumeric().setInt(hoursAfter);
			timeVar.setValue(temp.toText(), false, true, false, false);
			timeVar.refreshField();

			result.setType(FieldType.BOOLEAN);
			result.setBoolValue(true);
		}

	}

	// ******************************************************************************
	// * Support Functions
	// ******************************************************************************
	private void formatDate(ExpressionValue result,
			ExpressionValue operand, FieldFormatter fmt) {
		if (operand.getNumeric() == null) {
			resetValue(result, FieldType.NUMERIC);
		} else {
			operand.setNumeric(shiftNumeric(operand.getNumeric(), 0, 6));
			formatAsWeek(result, operand.getNumeric(), fmt);
		}
	}

	private void formatTime(ExpressionValue result,
			ExpressionValue operand, FieldFormatter fmt) {
		if (operand.getNumeric() == null) {
			resetValue(result, FieldType.NUMERIC);
		} else {
			operand.setNumeric(shiftNumeric(operand.getNumeric(), 31, -30));
			formatAsMonth(result, operand.getNumeric(), fmt);
		}
	}

	protected static NumericValue shiftNumeric(
			NumericValue operand, int multi1, int multi2) {
		NumericValue result = null;
		NumericValue number = new NumericValue();

		if (operand == null)
			result = null;
		else {
			if (multi1 != 0) {
				number.setInt(multi1);
				result = NumericValue.multiply(operand, number);
			} else
				result = operand;

			if (multi2 != 0) {
				number.setInt(multi2);
				result = NumericValue.add(result, number);
			}
		}
		return (result);
	}

	public void formatAsWeek(ExpressionValue result,
			NumericValue operand, FieldFormatter fmt) {
		formatWithPattern(result, operand, "WWWWWWWWWWT", fmt);
	}

	public void formatAsMonth(ExpressionValue result,
			NumericValue operand, FieldFormatter fmt) {
		formatWithPattern(result, operand, "MMMMMMMMMMT", fmt);
	}

	protected void formatWithPattern(ExpressionValue result, NumericValue numVal, String pattern, FieldFormatter fmt) {
		result.setType(FieldType.ALPHA);

		if (numVal == null) {
			resetValue(result, FieldType.ALPHA);
		} else {
			int value = numVal.toUnsignedInt();
			result.setText(fmt.formatDateWithPattern(result.getText(),
					10, value, pattern, context.getProgramIndex()));
		}
	}

	private void sleep(ExpressionValue result) {
		if (result.getNumeric() != null) {
			int duration = result.getNumeric().toUnsignedInt() * 100;
			if (duration > 0) {
				PropertyDispatcher.flushEvents();
				Object lock = Synchronization.getLock();
				ClientManager.getInstance().setSuspended(true);
				synchronized (lock) {
					try {
						lock.wait(duration);
					} catch (Exception e) {
					}
				}
				ClientManager.getInstance().setSuspended(false);
			}
		}
	}

	private void elapsedTimeUnits(ExpressionValue result) {
		int clients;
		int elapsed;

		clients = ClientManager.getInstance().getStateManager().getTimeUnit(
				context.getProgramIndex());

		if (clients > 0)
			elapsed = (int) (MiscUtils.currentTimeOffset() - ClientManager
					.getInstance().getStartTime()) / 1000 / clients;
		else
			elapsed = 0;

		result.setNumeric(new NumericValue());
		result.setType(FieldType.NUMERIC);
		result.getNumeric().setInt(elapsed * clients * 10);
	}

	private void buildDate(ExpressionValue result, ExpressionValue operandDate,
			ExpressionValue operandYear, ExpressionValue operandMonth,
			ExpressionValue operandDay) {

		int date;
		int y;

		if ((operandDate.getNumeric() == null)
				|| (operandYear.getNumeric() == null)
				|| (operandMonth.getNumeric() == null)
				|| (operandDay.getNumeric() == null)) {
			resetValue(result, FieldType.DATE);
		} else {
			date = operandDate.getNumeric().toInt();
			FieldFormatter.DateParts parts = FieldFormatter.getInstance().createDateParts();
			FieldFormatter.getInstance().computeDateParts(parts, date, false, context.getProgramIndex());

			int year = parts.year;
			int month = parts.month;
			int day = parts.day;

			if (ClientManager.getInstance().getStateManager().getDateMode(
					context.getProgramIndex()) == 'B') {
				year -= 543;
				year = Math.max(year, 0);
			}
			y = operandYear.getNumeric().toInt() + year;
			month += operandMonth.getNumeric().toInt();
			int dayOffset = operandDay.getNumeric().toInt();

			boolean monthDayWrap = false;
			if ((day == 0) && (y != 0) && (month != 0) && (dayOffset != 0)) {
				monthDayWrap = true;
			}

			int totalMonths = (y * 12) + month;
			y = --totalMonths / 12;
			month = (totalMonths % 12) + 1;
			for (int i = 0; i < 4; i++) {
				date = FieldFormatter.getInstance().dateToSerial(y, month,
						day + (monthDayWrap ? 1 : 0), 0, false);
				if (date >= NUMERIC_DEFAULT_NUMBER) {
					// the date is not in the allowed range, recalculate using
					// smaller day value
					--day;
				} else {
					break;
				}
			}

			date = date == NUMERIC_DEFAULT_NUMBER ? 0 : date + (dayOffset - (monthDayWrap ? 1 : 0));
			date = Math.max(date, 0);

			setNumericValue(result, date, FieldType.DATE);
		}
	}

	private void buildTime(ExpressionValue result, ExpressionValue operandTime,
			ExpressionValue operandHour, ExpressionValue operandMinute,
			ExpressionValue operandSecond) {

		if ((operandTime.getNumeric() == null)
				|| (operandHour.getNumeric() == null)
				|| (operandMinute.getNumeric() == null)
				|| (operandSecond.getNumeric() == null))
			resetValue(result, FieldType.TIME);
		else {
			int timeInSeconds = operandTime.getNumeric().toUnsignedInt()
					+ (operandHour.getNumeric().toInt() * 60 * 60)
					+ (operandMinute.getNumeric().toInt() * 60)
					+ operandSecond.getNumeric().toInt();
			setNumericValue(result, timeInSeconds, FieldType.TIME);
		}
	}

	private void toFirstDayOfMonth(ExpressionValue result, ExpressionValue operandDate) {
		if (operandDate.getNumeric() == null)
			resetValue(result, FieldType.DATE);
		else {
			int date = operandDate.getNumeric().toUnsignedInt();
			if (date != 0) {
				FieldFormatter.DateParts parts = FieldFormatter.getInstance().createDateParts();
				FieldFormatter.getInstance().computeDateParts(parts, date, false, context.getProgramIndex());
				int day = parts.day;
				date = date - (day - 1);
			}
			setNumericValue(result, date, FieldType.DATE);
		}
	}

	private void toFirstDayOfYear(ExpressionValue result, ExpressionValue operandDate) {
		if (operandDate.getNumeric() == null)
			resetValue(result, FieldType.DATE);
		else {
			int date = operandDate.getNumeric().toUnsignedInt();
			if (date != 0) {
				FieldFormatter.DateParts parts = FieldFormatter.getInstance().createDateParts();
				FieldFormatter.getInstance().computeDateParts(parts, date, false, context.getProgramIndex());
				int year = parts.year;

				if (ClientManager.getInstance().getStateManager().getDateMode(context.getProgramIndex()) == 'B') {
					year -= 543;
					year = Math.max(year, 0);
				}
				date = FieldFormatter.getInstance().dateToSerial(year, 1, 1, 0, false);
			}
			setNumericValue(result, date, FieldType.DATE);
		}
	}

	private void toLastDayOfMonth(ExpressionValue result, ExpressionValue operandDate) {
		if (operandDate.getNumeric() == null)
			resetValue(result, FieldType.DATE);
		else {
			int date = operandDate.getNumeric().toUnsignedInt();
			if (date != 0) {
				FieldFormatter.DateParts parts = FieldFormatter.getInstance().createDateParts();
				FieldFormatter.getInstance().computeDateParts(parts, date, false, context.getProgramIndex());
				int year = parts.year;
				int month = parts.month;
				int day = 31;

				if (ClientManager.getInstance().getStateManager().getDateMode(context.getProgramIndex()) == 'B') {
					year -= 543;
					year = Math.max(year, 0);
				}

				for (int i = 0; i < 4; i++) {
					date = FieldFormatter.getInstance().dateToSerial(year, month, day, 0, false);
					if (date < NUMERIC_DEFAULT_NUMBER)
						break;
					day--;
				}
			}
			setNumericValue(result, date, FieldType.DATE);
		}
	}
}
