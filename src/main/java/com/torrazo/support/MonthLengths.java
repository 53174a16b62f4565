package com.torrazo.support;

/**
 * Calendar tables of the date pictures: month starts, default month and day names, digit positions.
 */
public final class MonthLengths {

    /** days of a common year before the first of each month; the last entry is the length of the year */
    public static final int[] DAYS_BEFORE_MONTH = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };

    /** the day of year that ends each month (index 1 is January), in a common year */
    public static final int[] days = DAYS_BEFORE_MONTH;

    /** month names, 1 based, each filling ten positions */
    public static final String[] defaultSegments = { "", "January   ", "February  ", "March     ", "April     ", "May       ", "June      ",
            "July      ", "August    ", "September ", "October   ", "November  ", "December  " };

    /** day names, 1 based, Sunday first, each filling ten positions */
    public static final String[] altDefaultSegments = { "", "Sunday    ", "Monday    ", "Tuesday   ", "Wednesday ", "Thursday  ",
            "Friday    ", "Saturday  " };

    /** picture codes of the positions that take digits only: #, year, month, day, day of year, weekday, time parts */
    public static final int[] DIGIT_MASKS = { 4, 5, 6, 7, 9, 10, 11, 12, 14, 15, 16, 21, 26 };

    private MonthLengths() {
    }
}
