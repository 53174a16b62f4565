package com.torrazo.richclient.expression;

import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.JapaneseCalendar;
import com.torrazo.unipaas.management.data.NumericValue;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;
import com.torrazo.unipaas.management.gui.FieldFormatter;

/**
 * The Japanese functions of the evaluator: calendar names of dates, width and kana conversions.
 * Created by the evaluator only when the client runs in Japanese.
 */
public class ExpressionHelper {
	private final ExpressionEvaluator evaluator;

	public ExpressionHelper(ExpressionEvaluator evaluator) {
		this.evaluator = evaluator;
	}

	private static FieldFormatter.DateParts parts(NumericValue date, FieldFormatter formatter) {
		FieldFormatter.DateParts dp = formatter.createDateParts();
		formatter.computeDateParts(dp, date == null ? 0 : date.toInt(), false, 0);
		return dp;
	}

	private void setText(ExpressionValue res, String text, Object arg) {
		if (arg == null)
			evaluator.resetValue(res, FieldType.UNICODE);
		else {
			res.setType(FieldType.UNICODE);
			res.setText(text);
		}
	}

	/** Japanese name of the weekday of a date. */
	public void evalNumeric(ExpressionValue res, NumericValue date, FieldFormatter formatter) {
		setText(res, JapaneseCalendar.getWeekdayName(parts(date, formatter).weekday), date);
	}

	/** Japanese name of the month of a date. */
	public void evalValue(ExpressionValue res, ExpressionValue date) {
		setText(res, JapaneseCalendar.getMonthName(parts(date.getNumeric(), FieldFormatter.getInstance()).month), date.getNumeric());
	}

	/** Year of a date, counted in its Japanese era. */
	public void evalDateValue(ExpressionValue res, ExpressionValue date, FieldFormatter formatter) {
		if (date.getNumeric() == null) {
			evaluator.resetValue(res, FieldType.NUMERIC);
			return;
		}
		FieldFormatter.DateParts dp = parts(date.getNumeric(), formatter);
		res.setType(FieldType.NUMERIC);
		res.setNumeric(new NumericValue());
		res.getNumeric().setValue(JapaneseCalendar.getYearInEra(dp.year, dp.dayOfYear));
	}

	/** Japanese name of a month number. */
	public void evalTextValue(ExpressionValue res, ExpressionValue month) {
		setText(res, month.getNumeric() == null ? null : JapaneseCalendar.getMonthName(month.getNumeric().toInt()), month.getNumeric());
	}

	/** Era name of a date: mode 1 the letter, 2 the small letter, else the full name. */
	public void evalRange(ExpressionValue res, NumericValue date, NumericValue mode, FieldFormatter formatter) {
		FieldFormatter.DateParts dp = parts(date, formatter);
		String name = JapaneseCalendar.getEraName(dp.year, dp.dayOfYear, mode == null || mode.toInt() > 2);
		if (mode != null && mode.toInt() == 2)
			name = name.toLowerCase();
		setText(res, name, date);
	}

	/** Full-width letters, digits and signs to half-width. */
	public String convert(String text) {
		StringBuilder sb = new StringBuilder(text);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (c >= '\uFF01' && c <= '\uFF5E')
				sb.setCharAt(i, (char) (c - 0xFEE0));
			else if (c == '\u3000')
				sb.setCharAt(i, ' ');
		}
		return sb.toString();
	}

	/** Half-width letters, digits and signs to full-width; mode 1 leaves the spaces. */
	public String convertWithMode(String text, int mode) {
		StringBuilder sb = new StringBuilder(text);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (c >= '!' && c <= '~')
				sb.setCharAt(i, (char) (c + 0xFEE0));
			else if (c == ' ' && mode != 1)
				sb.setCharAt(i, '\u3000');
		}
		return sb.toString();
	}

	/** Japanese name of a weekday number (1 = Sunday). */
	public String textFromNumber(int weekday) {
		return JapaneseCalendar.getWeekdayName(weekday);
	}

	/** Mode 0: hiragana to katakana; else katakana to hiragana. */
	public String convertBack(String text, int mode) {
		StringBuilder sb = new StringBuilder(text);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (mode == 0 && c >= '\u3041' && c <= '\u3096')
				sb.setCharAt(i, (char) (c + 0x60));
			else if (mode != 0 && c >= '\u30A1' && c <= '\u30F6')
				sb.setCharAt(i, (char) (c - 0x60));
		}
		return sb.toString();
	}
}
