package com.torrazo.support;

import com.prirara.java.elemnts.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateText {

    /**
     * Creates a Date from a String in the format "dd/MM/yyyy HH:mm:ss". If the
     * formatter cannot parse it, the fields are split by hand on '/', ' ', ':'
     * and '-'. An empty String that cannot be parsed gives the epoch.
     * 
     * @param str
     * @return the parsed Date
     */
    public static Date parseDate(final String str) {
        Date date = new Date(0L);
        try {
            final SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "dd/MM/yyyy HH:mm:ss", Locale.US);
            date = dateFormat.parse(str);
        } catch (final Exception e) {
            if (0 < str.length()) {
                final String[] tokens = str.split("[/ :\\-]", -1);
                date = new Date(Integer.parseInt(tokens[2]) - 1900,
                        Integer.parseInt(tokens[1]) - 1,
                        Integer.parseInt(tokens[0]),
                        Integer.parseInt(tokens[3]),
                        Integer.parseInt(tokens[4]),
                        Integer.parseInt(tokens[5]));
            }
        }

        return date;
    }

    private static String twoDigits(final int number) {
        return (number > 9) ? (Integer.valueOf(number)).toString()
                : "0" + number;

    }

    public static String formatDate(final Date date, final String format) {
        String result;
        try {
            result = (new SimpleDateFormat(format, Locale.US)).format(date);
        } catch (final RuntimeException e) {
            // fall back to building the known formats by hand

            if (format.equals("dd/MM/yyyy HH:mm:ss")) {
                result = twoDigits(DateUtils.getDateField(Calendar.DATE, date, false)) + '/'
                        + twoDigits(DateUtils.getDateField(Calendar.MONTH, date, false)) + '/'
                        + DateUtils.getDateField(Calendar.YEAR, date, false) + ' '
                        + twoDigits(DateUtils.getDateField(Calendar.HOUR_OF_DAY, date, false)) + ':'
                        + twoDigits(DateUtils.getDateField(Calendar.MINUTE, date, false)) + ':'
                        + twoDigits(DateUtils.getDateField(Calendar.SECOND, date, false));
            } else if (format.equals("HH:mm:ss.f")) {
                result = twoDigits(DateUtils.getDateField(Calendar.HOUR_OF_DAY, date, false)) + ':'
                        + twoDigits(DateUtils.getDateField(Calendar.MINUTE, date, false)) + ':'
                        + twoDigits(DateUtils.getDateField(Calendar.SECOND, date, false)) + '.';

                if (DateUtils.getDateField(Calendar.MILLISECOND, date, false) % 100 > 50) {
                    result += (DateUtils.getDateField(Calendar.MILLISECOND, date, false) / 100 + 1);
                } else {
                    result += (DateUtils.getDateField(Calendar.MILLISECOND, date, false) / 100);
                }

            } else if (format.equals("dd/MM/yyyy")) {
                result = twoDigits(DateUtils.getDateField(Calendar.DATE, date, false)) + '/'
                        + twoDigits(DateUtils.getDateField(Calendar.MONTH, date, false)) + '/'
                        + DateUtils.getDateField(Calendar.YEAR, date, false);
            } else if (format.equals("HH:mm:ss")) {
                result = twoDigits(DateUtils.getDateField(Calendar.HOUR_OF_DAY, date, false)) + ':'
                        + twoDigits(DateUtils.getDateField(Calendar.MINUTE, date, false)) + ':'
                        + twoDigits(DateUtils.getDateField(Calendar.SECOND, date, false)) + '.';
            } else {
                System.out.println(e.getMessage());
                result = (new StringBuilder()).toString();
            }

        }
        return result;
    }
}
