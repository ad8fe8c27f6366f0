/*
 * Drives the care-plan screens under Robolectric against a backend that KitSession starts for each
 * test. setUp starts the backend, installs a fresh WorkManager, signs in, reads the last period
 * date and seeds one care-team event 200 days after it. The main test then follows one event
 * through the bottom-bar list, the add editor, the viewer, the edit editor and a reminder's
 * notification, checking Firestore documents, list texts, listener counts and unique work after
 * each step. Two smaller tests cover header sorting and the editor's field checks. The helpers
 * work the date picker, attach a generated PNG, wait out snackbars and find a card by its text.
 */
package com.quaretro.timeline;

import static com.quaretro.KitSession.await;
import static com.quaretro.KitSession.docs;
import static com.quaretro.KitSession.idle;
import static com.quaretro.KitSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvedex.app.MainActivity;
import com.fenvedex.backend.BackendServer;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.quaretro.KitSession;
import com.quaretro.QuareTro;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import quaretro.com.quaretro.R;

/**
 * The care plan as the patient uses it from the bottom bar: the list with month headers, adding an
 * appointment with an image report, viewing it, editing it, and the reminder that opens it again.
 */
@RunWith(RobolectricTestRunner.class)
public class CarePlanTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own backend.
     */
    private BackendServer backend;
    private Context context;
    /**
     * Last period date in epoch millis at local midnight, because SimpleDateFormat parses a bare
     * date that way; the seeded event and the month header are both measured from it.
     */
    private long lpd;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backend = KitSession.startBackend();
        // a WorkManager of this test's application (an earlier test's would outlive it)
        androidx.work.Configuration config = new androidx.work.Configuration.Builder().build();
        // The delegate is set before any activity is built, so the reminders the screens schedule
        // land in this instance and the checks at the reminder step can read them back.
        androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(context, config,
                new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(config.getTaskExecutor())));
        KitSession.signIn();
        // The date is read after signIn, from the signed-in patient's data.
        lpd = new SimpleDateFormat("yyyy-MM-dd").parse(QuareTro.getInstance().getLastPeriodDate()).getTime();
        // Day 200 from the last period: 200 / 30 = 6, plus one gives the "MONTH 7" header asserted
        // later. event_type 2 shows as "Test:", and the 10-hour offset matches the "10:00 AM"
        // time.
        Map<String, Object> scan = KitSession.map("key", "h1", "title", "Anomaly scan", "event_type", 2,
                "timestamp", lpd + days(200) + 10 * 3600_000L, "time", "10:00 AM");
        // Written under hospital_defined, so its card reads "Created by care team". Its key h1
        // also prefixes the reminder names checked further down.
        events("hospital_defined").document("h1").set(scan);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void addViewEditAnEventWithAReportAndOpenItFromItsReminder() throws Exception {
        // setup() runs create, start and resume, so the bottom bar can be clicked at once.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        main.findViewById(R.id.nav_anc).performClick();
        idle();
        RecyclerView list = main.findViewById(R.id.view);
        // Polls until the Firestore listener has delivered the seeded event to the adapter.
        await(() -> texts(list).contains("Test: Anomaly scan"));
        List<String> shown = texts(list);
        assertEquals("MONTH 7 (WEEK 25-28)", shown.get(0));
        assertTrue(shown.contains("Created by care team"));
        // the care team renames its event while the list is shown
        events("hospital_defined").document("h1").update("title", "Anomaly scan, level 2");
        await(() -> texts(list).contains("Test: Anomaly scan, level 2"));
        // After a remote update the card must be replaced in place, not added alongside the old
        // one.
        assertFalse(texts(list).contains("Test: Anomaly scan"));

        // + then Appointment
        main.findViewById(R.id.fab_add_event).performClick();
        main.findViewById(R.id.fab_appointment).performClick();
        // Robolectric records started activities without launching them, so each captured intent
        // is built into a real activity by hand.
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddEditTimelineActivity.class.getName(), add.getComponent().getClassName());
        // Main goes to the background while the editor runs and comes back at the restart below.
        mainController.pause().stop();

        ActivityController<AddEditTimelineActivity> addController = Robolectric.buildActivity(AddEditTimelineActivity.class, add).setup();
        AddEditTimelineActivity editor = addController.get();
        assertEquals("Appointment", ((androidx.appcompat.widget.Toolbar) editor.findViewById(R.id.toolbar)).getTitle().toString());
        ((EditText) editor.findViewById(R.id.title)).setText("Follow-up with Dr Kulkarni");
        ((EditText) editor.findViewById(R.id.about)).setText("Bring the last two scan reports");
        ((EditText) editor.findViewById(R.id.doctor_name)).setText("Dr Kulkarni");
        ((EditText) editor.findViewById(R.id.lab_hospital)).setText("Lake park");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        // pickDate also asserts the label the editor shows for the chosen day.
        pickDate(editor, day);
        editor.findViewById(R.id.time).performClick();
        idle();
        TimePickerDialog timePicker = (TimePickerDialog) editor.getFragmentManager().findFragmentByTag("Timepickerdialog");
        // Delivers 17:30 straight to the editor's listener, using the dialog found by its tag. It
        // should read back in 12-hour form as 05:30 PM.
        editor.onTimeSet(timePicker, 17, 30, 0);
        assertEquals("05:30 PM", ((TextView) editor.findViewById(R.id.time)).getText().toString());

        attachImage(editor);
        // The report is added through a dialog and a copy step, so the label is polled rather than
        // read once.
        await(() -> ((TextView) editor.findViewById(R.id.add_report)).getText().toString().equals("1 file(s) added"));
        editor.findViewById(R.id.save_btn).performClick();
        // The disabled save button and the stored document together show that the save went
        // through.
        await(() -> !editor.findViewById(R.id.save_btn).isEnabled() && !docs(events("user_defined")).isEmpty());
        com.google.firebase.firestore.DocumentSnapshot saved = docs(events("user_defined")).get(0);
        String key = (String) saved.get("key");
        // fab_appointment leads to event_type 1. The form's lab_hospital field is stored as
        // "location", and doctor_name as "doc_name".
        assertEquals(1L, saved.get("event_type"));
        assertEquals("Follow-up with Dr Kulkarni", saved.get("title"));
        assertEquals("Bring the last two scan reports", saved.get("about"));
        assertEquals("Lake park", saved.get("location"));
        // The report is stored twice: under the event's own reports and under the patient's
        // reports.
        assertEquals(1, docs(events("user_defined").document(key).collection("reports")).size());
        assertEquals(1, docs(KitSession.patient().collection("reports")).size());
        addController.pause().stop().destroy();

        // back on the list: two months, the new card first
        mainController.restart().start().resume();
        await(() -> texts(list).contains("Appointment: Follow-up with Dr Kulkarni"));
        shown = texts(list);
        // Months are counted in whole 30-day blocks from the last period. For example, 102 days
        // gives 102 / 30 = 3, plus one, so MONTH 4. The millisecond difference is truncated to
        // whole days first.
        int month = (int) ((day.getTimeInMillis() - lpd) / days(1)) / 30 + 1;
        assertTrue(shown.get(0), shown.get(0).startsWith("MONTH " + month + " "));
        assertTrue(shown.contains("Created by you"));
        // The new event, two days from now, sorts ahead of the day-200 scan.
        assertTrue(shown.indexOf("Appointment: Follow-up with Dr Kulkarni") < shown.indexOf("MONTH 7 (WEEK 25-28)"));
        // one listener per list and per card, however often the list was shown
        assertEquals(2, KitSession.listeners("com.quaretro.timeline.TimelineFragment$"));
        // Listeners are counted by the class-name prefix of the anonymous classes. Both counts
        // must still be two after main was stopped and restarted.
        assertEquals(2, KitSession.listeners("com.quaretro.timeline.TimelineRecyclerAdapter$"));

        // each event has its three reminders
        androidx.work.WorkManager work = androidx.work.WorkManager.getInstance(context);
        // Three unique names per event key, each holding exactly one WorkInfo, so saving or
        // re-showing never enqueues a duplicate.
        for (String name : new String[]{key + "_prev", key + "_morn", key + "_next", "h1_prev", "h1_morn", "h1_next"}) {
            assertEquals(name, 1, work.getWorkInfosForUniqueWork(name).get().size());
        }

        // view it, then edit it: the report stays with it
        View card = cardWith(list, "Appointment: Follow-up with Dr Kulkarni");
        card.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        ViewTimelineActivity viewer = Robolectric.buildActivity(ViewTimelineActivity.class, view).setup().get();
        assertTrue(texts(viewer.findViewById(android.R.id.content)).contains("Follow-up with Dr Kulkarni"));
        assertEquals("1 file(s) added", ((TextView) viewer.findViewById(R.id.add_report)).getText().toString());
        viewer.findViewById(R.id.fab).performClick();
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        AddEditTimelineActivity editing = Robolectric.buildActivity(AddEditTimelineActivity.class, edit).setup().get();
        assertEquals("1 file(s) added", ((TextView) editing.findViewById(R.id.add_report)).getText().toString());
        // A freshly opened event cannot be saved before one of its fields changes.
        assertFalse(editing.findViewById(R.id.save_btn).isEnabled());
        ((EditText) editing.findViewById(R.id.lab_hospital)).setText("Lake park, gate 2");
        editing.findViewById(R.id.save_btn).performClick();
        await(() -> "Lake park, gate 2".equals(docs(events("user_defined")).get(0).get("location")));
        idle();
        // The edit must update the one card and the one document, not add new ones. The doctor
        // name and the report survive the edit.
        assertEquals(1, java.util.Collections.frequency(texts(list), "Appointment: Follow-up with Dr Kulkarni"));
        assertEquals(1, docs(events("user_defined")).size());
        assertEquals("Dr Kulkarni", docs(events("user_defined")).get(0).get("doc_name"));
        assertTrue(docs(events("hospital_defined")).size() == 1);
        assertEquals(1, docs(events("user_defined").document(key).collection("reports")).size());

        // the reminder the day before fires and opens the event
        // its time has come: WorkManager starts it (its scheduler's clock is the machine's)
        java.util.UUID prev = work.getWorkInfosForUniqueWork(key + "_prev").get().get(0).getId();
        // startWork runs the request by its id now, skipping an initial delay that would be about
        // a day long.
        androidx.work.impl.WorkManagerImpl.getInstance(context).startWork(prev.toString());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("You seem to have appointment tomorrow", shadowOf(reminder).getContentTitle().toString());
        // The PendingIntent's saved intent is what a tap on the notification would open.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        ViewTimelineActivity fromReminder = Robolectric.buildActivity(ViewTimelineActivity.class, open).setup().get();
        await(() -> texts(fromReminder.findViewById(android.R.id.content)).contains("Follow-up with Dr Kulkarni"));
        fromReminder.findViewById(R.id.fab).performClick();
        AddEditTimelineActivity again = Robolectric.buildActivity(AddEditTimelineActivity.class,
                shadowOf(fromReminder).getNextStartedActivity()).setup().get();
        ((EditText) again.findViewById(R.id.lab_hospital)).setText("Lake park, gate 3");
        again.findViewById(R.id.save_btn).performClick();
        await(() -> "Lake park, gate 3".equals(docs(events("user_defined")).get(0).get("location")));
        // Saving from the reminder path also leaves the care team's events alone.
        assertEquals(1, docs(events("hospital_defined")).size());

        // the reminder of an event deleted since closes its screen
        ViewTimelineActivity gone = Robolectric.buildActivity(ViewTimelineActivity.class, new Intent(open).putExtra("key", "gone")).setup().get();
        idle();
        assertTrue(gone.isFinishing());
        mainController.pause().stop().destroy();
        // Once main is destroyed, no listener whose class starts with the timeline package prefix
        // may remain, whether fragment or adapter.
        assertEquals(0, KitSession.listeners("com.quaretro.timeline.Timeline"));
    }

    @Test
    public void monthHeadersSortAmongEventsByTheirTimestamp() {
        // A header at timestamp 2 must land between events at 1 and 3, so headers and events sort
        // on one key.
        com.quaretro.models.HeaderTimelineItem header = new com.quaretro.models.HeaderTimelineItem();
        com.quaretro.models.GeneralTimelineItem early = new com.quaretro.models.GeneralTimelineItem();
        com.quaretro.models.GeneralTimelineItem late = new com.quaretro.models.GeneralTimelineItem();
        early.timestamp = 1;
        header.timestamp = 2;
        late.timestamp = 3;
        List<com.quaretro.models.TimelineListItem> items = new java.util.ArrayList<>(java.util.Arrays.asList(late, header, early));
        java.util.Collections.sort(items, new com.quaretro.models.TimelineByTimestamp());
        assertEquals(java.util.Arrays.asList(early, header, late), items);
    }

    @Test
    public void saveNeedsATitleADateAndATime() throws Exception {
        // Extra "event" 1 opens the appointment form, which shows the doctor field.
        Intent add = new Intent(context, AddEditTimelineActivity.class).putExtra("event", 1);
        AddEditTimelineActivity editor = Robolectric.buildActivity(AddEditTimelineActivity.class, add).setup().get();
        assertTrue(editor.findViewById(R.id.doctor_name_layout).isShown());
        editor.findViewById(R.id.save_btn).performClick();
        // The checks run in order: title, then date, then time. Each click stops at the first
        // missing field, so each step fills one field and expects the next message.
        assertSnackbar(editor, "Please give a title");
        ((EditText) editor.findViewById(R.id.title)).setText("Dr visit");
        editor.findViewById(R.id.save_btn).performClick();
        assertSnackbar(editor, "Please select a date");
        pickDate(editor, Calendar.getInstance());
        editor.findViewById(R.id.save_btn).performClick();
        assertSnackbar(editor, "Please select a time");
        idle();
        // No failed save may have written a document.
        assertTrue(docs(events("user_defined")).isEmpty());
    }

    // ---- helpers

    private static long days(int n) {
        // Long arithmetic is needed, since days(200) = 17,280,000,000, which is more than an int
        // can hold.
        return n * 86_400_000L;
    }

    private static com.google.firebase.firestore.CollectionReference events(String who) {
        // who is "user_defined" or "hospital_defined", under the signed-in patient's timeline.
        return KitSession.patient().collection("timeline").document(who).collection("events");
    }

    private static void pickDate(AddEditTimelineActivity editor, Calendar day) {
        editor.findViewById(R.id.date).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) editor.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // Calendar's zero-based month is passed as is. notifyOnDateListener then hands the
        // selection to the editor, as the dialog's OK button would.
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.notifyOnDateListener();
        // The editor's label uses the full weekday, a two-digit day, the full month name and the
        // year.
        assertEquals(new SimpleDateFormat("EEEE, dd MMMM, yyyy").format(day.getTime()),
                ((TextView) editor.findViewById(R.id.date)).getText().toString());
    }

    private void attachImage(Activity editor) throws Exception {
        editor.findViewById(R.id.add_report).performClick();
        // The report button opens a bottom sheet, and its image entry starts an ACTION_GET_CONTENT
        // request for a result.
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.add_image).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real 40×30 PNG is written to the cache, so the editor can decode whatever it reads
        // from the returned file Uri.
        File png = new File(context.getCacheDir(), "scan.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Idling lets the editor react to the result and show its confirm dialog. Its positive
        // button then accepts the image.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void assertSnackbar(Activity activity, String text) {
        // in steps: one long idle can leave a snackbar that replaces a shown one unshown
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(text, texts(activity.getWindow().getDecorView()).contains(text));
    }

    private static View cardWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // Fails the test when no attached child shows the text.
        throw new AssertionError("no card " + text);
    }
}
