/*
 * Checks StringUtils.getConditionInformation for each condition id, using condition types read
 * from the seeded Firestore conditions and cached through QuareTro. Each test builds a Patient
 * with a condition id, a yyyy-MM-dd date counted back from today, a cycle length and a user id,
 * then compares the subtitle. The trying-to-conceive tests also check what does or does not get
 * written to that patient's Firestore document. setUp idles the main looper before caching,
 * because the query's success listener only fills the list then.
 */
package com.quaretro.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.quaretro.FirestoreHelper;
import com.quaretro.QuareTro;
import com.quaretro.models.Condition;
import com.quaretro.models.ConditionType;
import com.quaretro.models.Patient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

/**
 * The home screen's subtitle for a patient: condition name from the seeded medical_conditions, and
 * the pregnancy week, the child's age or the fertile window.
 */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    private Context context;

    @Before
    public void cacheConditionsAsAddConditionDoes() {
        context = RuntimeEnvironment.getApplication();
        ArrayList<ConditionType> conditions = new ArrayList<>();
        FirestoreHelper.getInstance().getConditions().get().addOnSuccessListener(snapshot -> {
            for (DocumentSnapshot document : snapshot.getDocuments()) {
                conditions.add(document.toObject(ConditionType.class));
            }
        });
        // Without this idle the listener would not have run yet, and an empty list would be
        // cached; the last test shows an empty cache yields "".
        idle();
        QuareTro.getInstance().writeConditionTypeList(context, "conditions", conditions);
    }

    @Test
    public void pregnancyShowsTheWeekAndDayHomeComputesFromTheLastPeriod() {
        String lpd = daysAgo(100);
        QuareTro.getInstance().setCurrentWeek(Utils.getCurrentWeek(Utils.getDueDate(lpd, 0, context), context));
        // The week and day are set from the due date the way home does it: 100 days = 14 × 7 + 2,
        // the "14 weeks and 2 days" expected.
        QuareTro.getInstance().setCurrentDay(Utils.getDays(Utils.getDueDate(lpd, 0, context), context));

        assertEquals("Pregnant | 14 weeks and 2 days", StringUtils.getConditionInformation(patient(1, lpd, 0, 11), context));
    }

    @Test
    public void deliveredShowsTheChildsAge() {
        // 75 days gives 2 months and 2 weeks, 10 gives 1 week, and 3 gives 3 days. Zero units are
        // left out of the text.
        assertEquals("Delivered | Child's age 2 Months, 2 Weeks", StringUtils.getConditionInformation(patient(2, daysAgo(75), 0, 12), context));
        assertEquals("Delivered | Child's age 1 Weeks", StringUtils.getConditionInformation(patient(2, daysAgo(10), 0, 12), context));
        assertEquals("Delivered | Child's age 3 Days", StringUtils.getConditionInformation(patient(2, daysAgo(3), 0, 12), context));
    }

    @Test
    public void tryingToConceiveCountsDaysToTheFertileWindow() {
        // next period in 23 days, window from 19 days before it: 4 days ahead, less today's hours
        assertEquals("Trying to conceive | 3 days to fertile window",
                StringUtils.getConditionInformation(patient(3, daysAgo(5), 28, 13), context));
        idle();
        // User 13's cycle has not passed, so nothing is written for that patient.
        assertEquals(false, FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients").document("13").get().getResult().exists());
    }

    @Test
    public void aPassedCycleMovesThePeriodDateOnAndMergesItIntoThePatientDocument() {
        FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);
        // A field stored in advance shows whether the later write merges into the document or
        // replaces it.
        db.collection("patients").document("14").set(Collections.singletonMap("name", "Asha"));
        String lpd = daysAgo(40);

        // 40 days ago plus one 28-day cycle: the period 12 days ago starts the count again, and its
        // window runs from 3 days ago to 2 days ahead
        assertEquals("Trying to conceive | Fertile Window",
                StringUtils.getConditionInformation(patient(3, lpd, 28, 14), context));
        idle();

        DocumentSnapshot stored = db.collection("patients").document("14").get().getResult();
        assertEquals("Asha", stored.get("name"));
        Map<?, ?> condition = (Map<?, ?>) stored.get("medical_condition");
        assertEquals(3L, condition.get("condition_id"));
        assertEquals(28L, condition.get("cycle_length"));
        assertEquals(lpd, condition.get("last_period_date"));
        // 40 − 28 = 12 days ago, the new period date, stored next to the untouched original.
        assertEquals(daysAgo(12), condition.get("updated_period_date"));
    }

    @Test
    public void otherConditionsAndAnEmptyCacheGiveNothing() {
        // Condition 4 has no subtitle.
        assertEquals("", StringUtils.getConditionInformation(patient(4, daysAgo(5), 0, 15), context));
        QuareTro.getInstance().writeConditionTypeList(context, "conditions", new ArrayList<>());
        // With an empty cache even a pregnancy gives "".
        assertEquals("", StringUtils.getConditionInformation(patient(1, daysAgo(5), 0, 15), context));
    }

    private static Patient patient(int conditionId, String date, int cycleLength, long userId) {
        Patient patient = new Patient();
        patient.user_id = userId;
        patient.medical_condition = new Condition();
        patient.medical_condition.condition_id = conditionId;
        patient.medical_condition.last_period_date = date;
        patient.medical_condition.cycle_length = cycleLength;
        return patient;
    }

    private static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        // The same yyyy-MM-dd form that the stored period dates are compared against.
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    private static void idle() {
        // Runs the queued main-looper tasks, which is where Firestore results are delivered in
        // these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
