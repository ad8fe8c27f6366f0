/*
 * Checks the pregnancy date arithmetic in Utils under Robolectric. It covers the due date derived
 * from a yyyy-MM-dd last-period string, the week and day read back from that due date, and the
 * 30-day care-plan months with their week and date labels.
 */
package com.quaretro.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quaretro.QuareTro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The pregnancy arithmetic that the home subtitle, the profile's due date and the care-plan month
 * headers show.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theDueDateIs280DaysAfterTheLastPeriod() throws Exception {
        long due = Utils.getDueDate("2024-01-01", 0, context);
        // 2024 is a leap year, so 280 days after 1 January lands on 7 October. Both sides are
        // parsed at local midnight, so the due date must be exactly that instant.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-10-07").getTime(), due);
        // an unreadable date gives now, not a date 280 days on
        long now = System.currentTimeMillis();
        long unreadable = Utils.getDueDate("01/01/2024", 0, context);
        // Now is read before the call, so the result must be no earlier than it and less than a
        // minute later. A slash-separated date does not fit the yyyy-MM-dd pattern.
        assertEquals(true, unreadable >= now && unreadable - now < 60_000);
    }

    @Test
    public void weekAndDayOfPregnancyCountFromTheLastPeriod() {
        assertWeekAndDay(0, 1, 0, "0 day");
        assertWeekAndDay(6, 1, 6, "6 days");
        assertWeekAndDay(7, 2, 0, "1 week and 0 day");
        // Week is days / 7 + 1 and day is days % 7, but the label counts completed weeks. 100 days
        // gives 100 / 7 = 14 and 100 % 7 = 2, so week 15 and the text 14 weeks and 2 days.
        assertWeekAndDay(100, 15, 2, "14 weeks and 2 days");
    }

    private void assertWeekAndDay(int daysSincePeriod, int week, int day, String shown) {
        Calendar lpd = Calendar.getInstance();
        lpd.add(Calendar.DATE, -daysSincePeriod);
        long due = Utils.getDueDate(new SimpleDateFormat("yyyy-MM-dd").format(lpd.getTime()), 0, context);
        assertEquals(week, Utils.getCurrentWeek(due, context));
        assertEquals(day, Utils.getDays(due, context));
        assertEquals(shown, Utils.getWeekDayString(week, day, context).trim());
    }

    @Test
    public void carePlanMonthsAre30DayBlocksFromTheLastPeriod() throws Exception {
        QuareTro.getInstance().setLastPeriodDate("2024-01-01");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Each month is a whole 30-day block, plus one. 1 to 30 January is 29 days, so month 1; 31
        // January is 30 days, so month 2; 7 October is 280 days, 280 / 30 = 9, so month 10.
        assertEquals(1, Utils.monthsBetweenDates(Utils.getLpd(), format.parse("2024-01-30")));
        assertEquals(2, Utils.monthsBetweenDates(Utils.getLpd(), format.parse("2024-01-31")));
        assertEquals(10, Utils.monthsBetweenDates(Utils.getLpd(), format.parse("2024-10-07")));

        // Month n covers weeks 4n - 3 to 4n, and after month 10 the label is empty.
        assertEquals("(WEEK 1-4)", Utils.getWeekRangeTimeLine(1));
        assertEquals("(WEEK 37-40)", Utils.getWeekRangeTimeLine(10));
        assertEquals("", Utils.getWeekRangeTimeLine(11));
        // Month n runs from 30(n - 1) + 1 to 30n days after the last period. That gives 2 to 31
        // January, then 1 February to 1 March, because 2024 has a 29 February.
        assertEquals("January 02 - January 31", Utils.getDateRangeTimeline(1));
        assertEquals("February 01 - March 01", Utils.getDateRangeTimeline(2));
    }
}
