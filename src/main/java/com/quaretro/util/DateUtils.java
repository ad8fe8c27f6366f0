/*
 * Formats and parses dates, and schedules up to three reminder notifications per timeline item
 * through WorkManager. Each addJobForTheEvent method derives a reminder time from eventDate and
 * drops it if it is already past or under three minutes away. Otherwise it packs title, time, key,
 * type and text into Data under the keys TimelineWorker reads, and enqueues a one-time request
 * delayed until that time. The unique work names differ by suffix (_prev, _morn, _next), so all
 * three reminders for one item can coexist. Repeating a call for the same item and suffix leaves
 * the pending request as it is.
 */
package com.quaretro.util;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.quaretro.QuareTro;
import com.quaretro.models.GeneralTimelineItem;
import com.quaretro.timeline.TimelineRecyclerAdapter;
import com.quaretro.timeline.jobs.TimelineWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    /**
     * Formats timeMillis with the caller's pattern in the default locale and time zone; an
     * exception thrown while formatting yields an empty string instead.
     */
    public static String getDueDate(long timeMillis, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        String duedate;
        try {
            duedate = format.format(new Date(timeMillis));
        } catch (Exception e) {
            e.printStackTrace();
            duedate = "";
        }
        return duedate;
    }

    public static String getDateInFormat(Date date, String timelineDateFormat) {
        // Locale.US keeps digits and month names the same whatever the device language is.
        return new SimpleDateFormat(timelineDateFormat, Locale.US).format(date);
    }

    public static long getTimestampForCurrentDate() {
        return getTimestampForDate(new Date());
    }

    /**
     * Formatting to "ddMMyyyy" and parsing back drops the time of day, so a Date at 14:30 comes
     * back as 00:00 of the same day in the default time zone; a parse failure leaves 0.
     */
    public static long getTimestampForDate(Date date) {
        long startTime = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy", Locale.US);
            String datefetch = sdf.format(date);
            Date timeStart = sdf.parse(datefetch);
            startTime = timeStart.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return startTime;
    }


    /**
     * Parses dateString with the caller's pattern in the default locale and time zone; a string
     * that does not match returns 0.
     */
    public static long getTimestampForDate(String pattern, String dateString) {
        long timestamp = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Date date = sdf.parse(dateString);
            timestamp = date.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }


    /**
     * Schedules a reminder for 09:00 on the day before the event. Minutes and seconds are kept
     * from eventDate, so an event at 16:45 gives 09:45.
     */
    public static void addJobForTheEventPrev(GeneralTimelineItem timelineItem, Date eventDate, Context context) {
        Calendar reminderCal = Calendar.getInstance();
        reminderCal.setTime(eventDate);
        // Calendar.add rolls over month and year, so the day before the 1st lands on the last day
        // of the previous month.
        reminderCal.add(Calendar.DATE, -1);
        // Only HOUR_OF_DAY is set, so second and millisecond also stay as in eventDate.
        reminderCal.set(Calendar.HOUR_OF_DAY, 9);
        Date reminderDate = reminderCal.getTime();
        if (reminderDate == null) return;

        long diffInMs = reminderDate.getTime() - new Date().getTime();
        // Reminders already in the past are dropped. For example, an event tomorrow at 08:00 gives
        // a reminder today at 09:00, which is skipped if it is now 10:00.
        if (diffInMs < 0) {
            return;
        }

        // The conversion truncates, so 185,000 ms becomes 3 minutes and the work may start up to a
        // minute before reminderDate.
        long diffInMinutes = TimeUnit.MINUTES.convert(diffInMs, TimeUnit.MILLISECONDS);
        // True for items that are not user-defined; a null item gives false.
        Boolean eventType = timelineItem==null?false:!timelineItem.user_defined;

        // Both helpers are positive only when diffInMinutes is above 2, so reminders fewer than
        // three minutes away are not scheduled. A value of 2 gives a start of 0 and is skipped; 3
        // gives 60 and 120 and is scheduled.
        if(getWindowStart(diffInMinutes)>0 && getWindowEnd(diffInMinutes)>0) {
            // 12-hour time with an AM/PM marker in the default locale, e.g. "09:45 AM"; it is sent
            // to the worker as "time".
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
            String dateString = formatter.format(reminderDate);
            Data inputData = new Data.Builder()
                    .putString("title","You seem to have "+getEventType(timelineItem.event_type)+" tomorrow")
                    .putString("time", dateString)
                    .putString("key", timelineItem.key)
                    .putBoolean("type",eventType)
                    .putString("text", "This timeline gives you a tentative date. Please ensure you make the necessary bookings, and update your care plan accordingly.")
                    .build();
            // Neither network nor charging is required, so the initial delay alone decides when
            // the worker may run.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .setRequiresCharging(false)
                    .build();

            // The backoff settings apply only if the worker asks to be retried.
            OneTimeWorkRequest myWork =
                    new OneTimeWorkRequest.Builder(TimelineWorker.class)
                            .setInputData(inputData)
                            .setBackoffCriteria(
                                    BackoffPolicy.EXPONENTIAL,
                                    WorkRequest.DEFAULT_BACKOFF_DELAY_MILLIS,
                                    TimeUnit.MILLISECONDS)
                            .setConstraints(constraints)
                            .setInitialDelay(diffInMinutes, TimeUnit.MINUTES)
                            .build();
            // KEEP leaves any pending work under the same name untouched, so calling this again
            // for the item does not move or duplicate its reminder, even if eventDate has changed.
            WorkManager.getInstance(context).enqueueUniqueWork(timelineItem.key+"_prev", ExistingWorkPolicy.KEEP,myWork);
        }
    }


    /**
     * Schedules a reminder for 09:00 on the event day. Minutes are zeroed, but seconds are kept
     * from eventDate.
     */
    public static void addJobForTheEventMorn(GeneralTimelineItem timelineItem, Date eventDate, Context context) {
        Calendar reminderCal = Calendar.getInstance();
        reminderCal.setTime(eventDate);
        // No day is added, so the reminder falls on the event's own date, e.g. 16:45:30 becomes
        // 09:00:30; an event before 09:00 gets a reminder that comes after the event itself.
        reminderCal.set(Calendar.HOUR_OF_DAY, 9);
        reminderCal.set(Calendar.MINUTE, 0);
        Date reminderDate = reminderCal.getTime();
        if (reminderDate == null) return;

        long diffInMs = reminderDate.getTime() - new Date().getTime();
        // For an event today, the reminder is dropped once 09:00 has passed.
        if (diffInMs < 0) {
            return;
        }

        long diffInMinutes = TimeUnit.MINUTES.convert(diffInMs, TimeUnit.MILLISECONDS);
        Boolean eventType = timelineItem==null?false:!timelineItem.user_defined;

        // The same three-minute threshold as in addJobForTheEventPrev applies here.
        if(getWindowStart(diffInMinutes)>0 && getWindowEnd(diffInMinutes)>0) {
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
            String dateString = formatter.format(reminderDate);
            Data inputData = new Data.Builder()
                    .putString("title","You seem to have "+getEventType(timelineItem.event_type)+" today, tap here to view detailss")
                    .putString("time", dateString)
                    .putString("key", timelineItem.key)
                    .putBoolean("type",eventType)
                    .putString("text", "This timeline gives you a tentative date. Don’t forget to upload your reports in your care plan. It helps your doctor to keep track of your health.")
                    .build();
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .setRequiresCharging(false)
                    .build();

            OneTimeWorkRequest myWork =
                    new OneTimeWorkRequest.Builder(TimelineWorker.class)
                            .setInputData(inputData)
                            .setBackoffCriteria(
                                    BackoffPolicy.EXPONENTIAL,
                                    WorkRequest.DEFAULT_BACKOFF_DELAY_MILLIS,
                                    TimeUnit.MILLISECONDS)
                            .setConstraints(constraints)
                            .setInitialDelay(diffInMinutes, TimeUnit.MINUTES)
                            .build();
            // The "_morn" suffix keeps this request separate from the day-before and next-day
            // requests for the same item.
            WorkManager.getInstance(context).enqueueUniqueWork(timelineItem.key+"_morn", ExistingWorkPolicy.KEEP,myWork);
        }
    }


    /**
     * Schedules a reminder for 14:00 on the day after the event, keeping the minutes from eventDate.
     */
    public static void addJobForTheEventNextDay(GeneralTimelineItem timelineItem, Date eventDate, Context context) {
        Calendar reminderCal = Calendar.getInstance();
        reminderCal.setTime(eventDate);
        reminderCal.add(Calendar.DATE, 1);
        // Seconds and milliseconds are kept as well, so 16:45:30 on the event day becomes 14:45:30
        // on the next day.
        reminderCal.set(Calendar.HOUR_OF_DAY, 14);
        Date reminderDate = reminderCal.getTime();
        if (reminderDate == null) return;

        long diffInMs = reminderDate.getTime() - new Date().getTime();
        if (diffInMs < 0) {
            return;
        }

        long diffInMinutes = TimeUnit.MINUTES.convert(diffInMs, TimeUnit.MILLISECONDS);
        Boolean eventType = timelineItem==null?false:!timelineItem.user_defined;

        if(getWindowStart(diffInMinutes)>0 && getWindowEnd(diffInMinutes)>0) {
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
            String dateString = formatter.format(reminderDate);
            // The title embeds the user name read from the app instance when the job is scheduled,
            // not when the notification is shown.
            Data inputData = new Data.Builder()
                    .putString("title","Dear "+QuareTro.getInstance().getUserName()+"! How was your "+getEventType(timelineItem.event_type)+" yesterday?")
                    .putString("time", dateString)
                    .putString("key", timelineItem.key)
                    .putBoolean("type",eventType)
                    .putString("text", "This timeline gives you a tentative date. Don’t forget to add reports, scans and prescriptions on your care plan.")
                    .build();
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .setRequiresCharging(false)
                    .build();

            OneTimeWorkRequest myWork =
                    new OneTimeWorkRequest.Builder(TimelineWorker.class)
                            .setInputData(inputData)
                            .setBackoffCriteria(
                                    BackoffPolicy.EXPONENTIAL,
                                    WorkRequest.DEFAULT_BACKOFF_DELAY_MILLIS,
                                    TimeUnit.MILLISECONDS)
                            .setConstraints(constraints)
                            .setInitialDelay(diffInMinutes, TimeUnit.MINUTES)
                            .build();
            // The "_next" suffix keeps a third unique name per item; KEEP again ignores repeat
            // calls while a request is pending.
            WorkManager.getInstance(context).enqueueUniqueWork(timelineItem.key+"_next", ExistingWorkPolicy.KEEP,myWork);
        }
    }

    private static int getWindowEnd(long diffInMinutes) {
        // Converts diffInMinutes minus 1 to seconds, e.g. 10 minutes gives 540; callers only test
        // whether the value is positive.
        return (int) TimeUnit.MINUTES.toSeconds(diffInMinutes-1);
    }
    private static int getWindowStart(long diffInMinutes) {
        // Converts diffInMinutes minus 2 to seconds, e.g. 10 gives 480; the value is positive only
        // from 3 minutes up.
        return (int) TimeUnit.MINUTES.toSeconds(diffInMinutes-2);
    }

    /**
     * Lower-case noun placed inside the notification titles; an unrecognised type inserts an empty
     * string.
     */
    private static String getEventType(int event_type) {
        switch (event_type) {
            case TimelineRecyclerAdapter.TYPE_ACTIVITY:
                return "activity";
            case TimelineRecyclerAdapter.TYPE_APPOINTMENT:
                return "appointment";
            case TimelineRecyclerAdapter.TYPE_TEST:
                return "test";
            default:
                return "";
        }
    }
}
