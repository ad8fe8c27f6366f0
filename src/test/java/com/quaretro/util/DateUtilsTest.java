/*
 * Checks DateUtils' three reminder schedulers by reading back what they enqueue into a fresh
 * WorkManager. Each reminder is unique work named after the event key with _prev, _morn or _next.
 * The tests inspect its WorkSpec: the title, time, key and type input, the backoff and the initial
 * delay. setUp installs the WorkManager and the user name that the day-after text uses. The tests
 * cover delays and texts, a pending reminder kept when its event moves, and reminders already in
 * the past being skipped.
 */
package com.quaretro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import androidx.work.impl.model.WorkSpec;

import com.quaretro.QuareTro;
import com.quaretro.models.GeneralTimelineItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The three care-plan reminders the timeline schedules for each event: the day before at 09:00,
 * the morning of, and the day after at 14:00, each kept once per event under its own name.
 */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // a WorkManager of this test's application (an earlier test's would outlive it)
        Configuration config = new Configuration.Builder().build();
        // Replaces the singleton, so WorkManager.getInstance in both DateUtils and this test
        // reaches this instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        // The day-after title includes this name.
        QuareTro.getInstance().setUserName("Asha");
    }

    @Test
    public void eachReminderIsEnqueuedOnceWithItsDelayAndText() throws Exception {
        Calendar event = Calendar.getInstance();
        event.add(Calendar.DATE, 3);
        event.set(Calendar.HOUR_OF_DAY, 16);
        event.set(Calendar.MINUTE, 45);
        event.set(Calendar.SECOND, 0);
        // Three days ahead at 16:45:00.000, so all three reminders are in the future and the
        // expected minutes are exact.
        event.set(Calendar.MILLISECOND, 0);
        // Type 2 reads as "test" in the titles. Here user_defined is false and the stored "type"
        // is true; in the move test it is the other way round.
        GeneralTimelineItem item = item("ev1", 2, false);

        DateUtils.addJobForTheEventPrev(item, event.getTime(), context);
        DateUtils.addJobForTheEventMorn(item, event.getTime(), context);
        DateUtils.addJobForTheEventNextDay(item, event.getTime(), context);

        WorkSpec prev = onlyWork("ev1_prev");
        // The day before at hour 9 with the event's own minute, 45, shown as "09:45 AM".
        assertDelay(at(event, -1, 9, 45), prev);
        assertEquals("You seem to have test tomorrow", prev.input.getString("title"));
        assertEquals("09:45 AM", prev.input.getString("time"));
        assertEquals("ev1", prev.input.getString("key"));
        assertTrue(prev.input.getBoolean("type", false));
        assertEquals(BackoffPolicy.EXPONENTIAL, prev.backoffPolicy);
        // Exponential backoff starting from 30 000 ms.
        assertEquals(30000L, prev.backoffDelayDuration);

        WorkSpec morning = onlyWork("ev1_morn");
        // The morning reminder is at 09:00 sharp; the event's minute is not kept.
        assertDelay(at(event, 0, 9, 0), morning);
        assertEquals("You seem to have test today, tap here to view detailss", morning.input.getString("title"));

        WorkSpec next = onlyWork("ev1_next");
        // The day after at hour 14 with the event's minute, 45, shown as "02:45 PM".
        assertDelay(at(event, 1, 14, 45), next);
        assertEquals("Dear Asha! How was your test yesterday?", next.input.getString("title"));
        assertEquals("02:45 PM", next.input.getString("time"));
    }

    @Test
    public void aPendingReminderIsKeptWhenTheEventMoves() throws Exception {
        Calendar event = Calendar.getInstance();
        event.add(Calendar.DATE, 5);
        event.set(Calendar.SECOND, 0);
        GeneralTimelineItem item = item("ev2", 1, true);
        DateUtils.addJobForTheEventPrev(item, event.getTime(), context);
        // The first due time is taken before the event is moved two more days.
        Calendar first = at(event, -1, 9, event.get(Calendar.MINUTE));

        event.add(Calendar.DATE, 2);
        DateUtils.addJobForTheEventPrev(item, event.getTime(), context);

        WorkSpec prev = onlyWork("ev2_prev");
        // The delay still matches the first date, so the pending work was kept rather than
        // replaced.
        assertDelay(first, prev);
        assertEquals("You seem to have appointment tomorrow", prev.input.getString("title"));
        // The default is true, so reading false proves that false was actually stored.
        assertEquals(false, prev.input.getBoolean("type", true));
    }

    @Test
    public void remindersAlreadyPastAreNotScheduled() throws Exception {
        Calendar event = Calendar.getInstance();
        // Three days ago: the day before, the morning of and the day after are all past, so none
        // is enqueued.
        event.add(Calendar.DATE, -3);
        GeneralTimelineItem item = item("ev3", 0, true);

        DateUtils.addJobForTheEventPrev(item, event.getTime(), context);
        DateUtils.addJobForTheEventMorn(item, event.getTime(), context);
        DateUtils.addJobForTheEventNextDay(item, event.getTime(), context);

        for (String name : new String[]{"ev3_prev", "ev3_morn", "ev3_next"}) {
            assertEquals(0, WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().size());
        }
    }

    private static GeneralTimelineItem item(String key, int eventType, boolean userDefined) {
        GeneralTimelineItem item = new GeneralTimelineItem();
        item.key = key;
        item.event_type = eventType;
        item.user_defined = userDefined;
        return item;
    }

    private static Calendar at(Calendar event, int dayOffset, int hour, int minute) {
        // Cloned so the caller's calendar is left unchanged. Seconds and milliseconds come from
        // the event.
        Calendar c = (Calendar) event.clone();
        c.add(Calendar.DATE, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    private WorkSpec onlyWork(String uniqueName) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get();
        assertEquals(1, infos.size());
        // Exactly one request, still waiting, under the unique name.
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        // Room refuses the main thread
        ExecutorService reader = Executors.newSingleThreadExecutor();
        try {
            // The future's get blocks until the worker thread has read the spec.
            return reader.submit(() -> WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao()
                    .getWorkSpec(infos.get(0).getId().toString())).get();
        } finally {
            reader.shutdown();
        }
    }

    /** The delay is in whole minutes from when it was scheduled, so it lands within two minutes of the time. */
    private static void assertDelay(Calendar due, WorkSpec work) {
        // Measured a moment after scheduling. For example, an expected 3,000,000 ms against a
        // stored 2,940,000 differs by 60,000, which is within the 120,000 allowed.
        long expected = due.getTimeInMillis() - new Date().getTime();
        assertTrue("delay " + work.initialDelay + " for " + expected, Math.abs(expected - work.initialDelay) < 120_000);
        assertEquals(0, work.initialDelay % 60_000);
    }
}
