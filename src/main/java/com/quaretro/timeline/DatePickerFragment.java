package com.quaretro.timeline;

/**
 * Two-digit date parts for the "yyyy/MM/dd" and "yyyy-MM-dd" strings built from date pickers.
 */
public class DatePickerFragment {

    /**
     * @param month a picker month, 0 for January
     * @return the month of the year "01".."12"
     */
    public static String getMonth(int month) {
        return twoDigits(month + 1);
    }

    /**
     * @param dayOfMonth 1..31
     * @return the day "01".."31"
     */
    public static String getDay(int dayOfMonth) {
        return twoDigits(dayOfMonth);
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
