package com.quaretro.vitals;

import static com.quaretro.KitSession.await;
import static com.quaretro.KitSession.idle;
import static com.quaretro.KitSession.text;
import static com.quaretro.KitSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvedex.app.MainActivity;
import com.fenvedex.backend.BackendServer;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.DocumentSnapshot;
import com.quaretro.KitSession;
import com.quaretro.QuareTro;
import com.quaretro.medicalrecords.HealthRecordsActivity;
import com.quaretro.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import quaretro.com.quaretro.R;

/**
 * Vitals from the bottom bar: the benefits screen's start button, then weight, blood pressure and
 * blood sugar logged for a day, listed, summarised on the tracker and posted to the doctor chat.
 */
@RunWith(RobolectricTestRunner.class)
public class VitalsTest {

    /**
     * One backend per test: it is started in setUp and stopped in tearDown.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = KitSession.startBackend();
        KitSession.signIn();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void startLogTheThreeVitalsAndSeeThemSummarised() throws Exception {
        Map<String, Object> report = KitSession.map("key", "r1", "fileName", "scan.pdf", "timestamp", 5L);
        // A report is stored before the screens open, so the Reports card must count it as 1.
        KitSession.patient().collection("reports").document("r1").set(report);

        // The controller is kept so the test can pause, restart and destroy MainActivity later.
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        main.findViewById(R.id.nav_vitals).performClick();
        // idle runs the fragment transaction posted by the bottom-bar click before the Start
        // button is looked up.
        idle();
        View start = main.findViewById(R.id.btnStart);
        assertTrue(start.isShown());
        start.performClick();
        idle();
        assertTrue(main.findViewById(R.id.llWeightCard).isShown());
        assertEquals("Meera Iyer", ((TextView) main.findViewById(R.id.tvPres)).getText().toString());
        // The count arrives asynchronously, so the test polls until the card reads 1.
        await(() -> "1".equals(((TextView) main.findViewById(R.id.tvReports)).getText().toString()));
        main.findViewById(R.id.llReportsCard).performClick();
        // getNextStartedActivity consumes the recorded intent, so each later card click is read
        // fresh.
        assertEquals(HealthRecordsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.llWeightCard).performClick();
        // The tracker is built from the intent the card click fired, so it gets the same extras
        // the app would pass.
        WeightTrackerActivity weight = Robolectric.buildActivity(WeightTrackerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Before the first log, the tracker shows its empty layout.
        await(() -> weight.findViewById(R.id.layout_empty).isShown());
        save(weight, R.id.btnAddWeight, R.id.etweight, "64.5");
        List<String> rows = texts(weight.findViewById(R.id.rvWeightLog));
        // The first text in the log list is the date in MMM d, yyyy form, and the second is the
        // value.
        assertEquals(day(new Date()), rows.get(0));
        assertEquals("64.5", rows.get(1));
        // The value must come back as a Double 64.5 under today's stamp as a string; assertEquals
        // on objects would fail for a Long or a String.
        assertEquals(64.5, tracker("weight").get(String.valueOf(Utils.getDateTimeStamp())));
        assertTrue(QuareTro.getInstance().isWeightLogged());

        main.findViewById(R.id.llBloodPressureCard).performClick();
        BloodPressureTrackerActivity pressure = Robolectric.buildActivity(BloodPressureTrackerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        save(pressure, R.id.btnAddBloodPressure, R.id.etsystolic, "120", R.id.etdiastolic, "80");
        // Index 1 is the value after the date row, shown as systolic/diastolic.
        assertEquals("120/80", texts(pressure.findViewById(R.id.rvBPLog)).get(1));

        main.findViewById(R.id.llBloodSugarCard).performClick();
        BloodSugarTrackerActivity sugar = Robolectric.buildActivity(BloodSugarTrackerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        save(sugar, R.id.btnAddBloodSugar, R.id.etbefore, "95", R.id.etafter, "140");
        // Shown as before/after meal, in the order typed.
        assertEquals("95/140", texts(sugar.findViewById(R.id.rvBSLog)).get(1));

        // each log went to the doctor's chat
        List<String> posted = new ArrayList<>();
        // Text and source type are joined into one string per message, so contains can check both
        // and a failure prints them all.
        for (DocumentSnapshot message : KitSession.chat()) posted.add(((String) message.get("messageText")) + "|" + ((String) message.get("sourceType")));
        assertTrue(posted.toString(), posted.contains("Meera Iyer has logged Weight|log"));
        assertTrue(posted.toString(), posted.contains("Meera Iyer has logged Blood Pressure|log"));
        assertTrue(posted.toString(), posted.contains("Meera Iyer has logged Blood Sugar|log"));
        // Exactly three messages, one per save, so no log may post twice.
        assertEquals(3, posted.size());

        // the tracker shows today's values when it comes back
        mainController.pause().stop().restart().start().resume();
        await(() -> "64.5".equals(text(main, R.id.tvWt)) && "120/80".equals(text(main, R.id.tvBP))
                && "95/140".equals(text(main, R.id.tvBloodSugar)));

        // shown again and again, the tracker keeps one reports listener, which goes with it
        main.findViewById(R.id.nav_anc).performClick();
        main.findViewById(R.id.nav_vitals).performClick();
        idle();
        // The argument is the prefix shared by the binary names of HealthTrackerFragment's inner
        // and anonymous classes. Leaving and returning must not add a second reports listener.
        assertEquals(1, KitSession.listeners(HealthTrackerFragment.class.getName() + "$"));
        mainController.pause().stop().destroy();
        // Destroying the activity must remove the listener.
        assertEquals(0, KitSession.listeners(HealthTrackerFragment.class.getName() + "$"));
    }

    @Test
    public void anEmptyOrZeroValueSavesNothing() throws Exception {
        WeightTrackerActivity weight = Robolectric.buildActivity(WeightTrackerActivity.class).setup().get();
        BottomSheetDialog sheet = openSheet(weight, R.id.btnAddWeight);
        // Each of the empty string, zero and a lone dot is typed and saved in turn, and each must
        // be refused.
        refused(sheet, R.id.etweight, "Add a valid weight point", "", "0", ".");

        BloodPressureTrackerActivity pressure = Robolectric.buildActivity(BloodPressureTrackerActivity.class).setup().get();
        BottomSheetDialog bp = openSheet(pressure, R.id.btnAddBloodPressure);
        ((EditText) bp.findViewById(R.id.etsystolic)).setText("120");
        // The 20-digit value is beyond the range of a Java long and is refused like an empty or
        // zero value.
        refused(bp, R.id.etdiastolic, "Add a valid data point", "", "0", "99999999999999999999");

        BloodSugarTrackerActivity sugar = Robolectric.buildActivity(BloodSugarTrackerActivity.class).setup().get();
        BottomSheetDialog bs = openSheet(sugar, R.id.btnAddBloodSugar);
        ((EditText) bs.findViewById(R.id.etafter)).setText("140");
        refused(bs, R.id.etbefore, "Add a valid data point", "", "0");

        // Pending work is run first, so a late write would show up in the checks that follow.
        idle();
        assertNull(tracker("weight"));
        assertNull(tracker("blood_pressure"));
        assertNull(tracker("blood_sugar"));
        assertTrue(KitSession.chat().isEmpty());
        assertFalse(QuareTro.getInstance().isWeightLogged());
    }

    // ---- helpers

    private static String day(Date date) {
        // The date form the log rows display.
        return new SimpleDateFormat("MMM d, yyyy").format(date);
    }

    private static BottomSheetDialog openSheet(Activity activity, int button) {
        activity.findViewById(button).performClick();
        idle();
        // The sheet is taken to be the most recent dialog shown; the cast fails if another dialog
        // came after it.
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * fields alternate a view id and its text. For example, (etsystolic, "120", etdiastolic, "80")
     * sets two fields, and an odd count throws on the missing text.
     */
    private static void save(Activity activity, int button, Object... fields) throws InterruptedException {
        BottomSheetDialog sheet = openSheet(activity, button);
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) sheet.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        sheet.findViewById(R.id.tvSave).performClick();
        // The sheet closes and the list layout appears only once the write has finished, so
        // waiting for both waits for the save.
        await(() -> !sheet.isShowing() && activity.findViewById(R.id.layout_list).isShown());
        // Runs whatever the save left on the main looper, such as the list refresh, before the
        // rows are read.
        idle();
    }

    /** Each value typed into the field and saved is refused: the sheet stays, the loader goes, the toast says why. */
    private static void refused(BottomSheetDialog sheet, int field, String toast, String... values) {
        for (String value : values) {
            ((EditText) sheet.findViewById(field)).setText(value);
            sheet.findViewById(R.id.tvSave).performClick();
            idle();
            assertTrue(sheet.isShowing());
            // A ProgressDialog still showing as the latest dialog would mean the loader was left
            // up after the refusal.
            assertFalse(value, ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
            // The value is passed as the message, so a failure names the input that got through.
            assertEquals(value, toast, ShadowToast.getTextOfLatestToast());
        }
    }

    private static Map<String, Object> tracker(String name) {
        // Null when nothing was ever saved to tracker/name, which the empty-value test asserts.
        return KitSession.get(KitSession.patient().collection("tracker").document(name)).getData();
    }
}
