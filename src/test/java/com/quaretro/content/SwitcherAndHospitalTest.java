/*
 * Robolectric tests for Home's patient switcher sheet and for the hospital list that starts the
 * first support chat, run against a backend that is started before each test and stopped after it.
 * The switcher tests sign in, start MainActivity and open the sheet from the user initial. They
 * then check that picking a patient, or getting a result back from the add and mark-delivered
 * screens, replaces the shown HomeFragment with a new one. The hospital tests write patient
 * document 1001 to Firestore, open FragmentPlaceActivity on two hospitals read from Firestore, and
 * pick one row by its shown name. They then read back the chat documents and the activity that was
 * started. Each click is followed by idling the main looper, so queued UI work and Firestore
 * callbacks finish before the assertions run.
 */
package com.quaretro.content;

import static com.fenvedex.app.MainShellTest.await;
import static com.fenvedex.app.MainShellTest.logIn;
import static com.fenvedex.app.MainShellTest.shown;
import static com.fenvedex.app.MainShellTest.start;
import static com.quaretro.content.HomeTest.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvedex.app.MainActivity;
import com.fenvedex.backend.BackendServer;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.FirebaseFirestore;
import com.quaretro.QuareTro;
import com.quaretro.chat.SupportChatActivity;
import com.quaretro.misc.FragmentPlaceActivity;
import com.quaretro.models.AddPatientRequest;
import com.quaretro.models.Hospital;
import com.quaretro.models.Patient;
import com.quaretro.network.PatientKitApiObservables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quaretro.com.quaretro.R;

/**
 * Home's patient switcher, and the hospital list that opens the first support chat.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitcherAndHospitalTest {

    /**
     * Recreated for every test by startBackend. logIn and addPatient below talk to it, so it must
     * be running before either is called.
     */
    private BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = com.quaretro.KitSession.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Firestore bound to the kit's own FirebaseApp rather than the default one, so the tests read
     * and write the same store the app code uses.
     */
    private static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance(QuareTro.firebaseApp);
    }

    @Test
    public void switcherListsTheFamilyAndSwitchesPatient() throws InterruptedException {
        // The first sign-in gives a family of one. It also provides the session that the
        // addPatient call needs.
        logIn();
        // a child added to the family; the next sign-in brings the family of two
        AddPatientRequest child = new AddPatientRequest();
        child.name = "Baby Iyer";
        child.condition_id = 2;
        child.last_period_date = "2025/10/01";
        // A one-slot array lets the lambdas store either the result or the error while await polls
        // it. Any non-null value ends the wait, so a failed add also ends it, and the count
        // assertion two lines below then fails.
        final Object[] added = new Object[1];
        PatientKitApiObservables.getInstance().addPatient(child).subscribe(r -> added[0] = r, e -> added[0] = e);
        await("patient added", () -> added[0] != null);
        // Signing in again reloads the family that readPatientList stores under "patients". The
        // assertion expects it to have grown from one member to two.
        logIn();
        assertEquals(2, QuareTro.getInstance().readPatientList(app, "patients").size());

        MainActivity activity = start();
        HomeFragment home = (HomeFragment) shown(activity);
        home.getView().findViewById(R.id.user_initial).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // laidOut makes the RecyclerView create its rows. getChildCount only counts rows that have
        // been laid out, so without it the count would not reflect the list.
        RecyclerView rows = laidOut(sheet.findViewById(R.id.recyclerViewPatients));
        assertEquals(2, rows.getChildCount());
        View babyRow = null;
        // The row is found by its name instead of its position, because row order is not checked.
        // If no row matches, babyRow stays null and the next line throws.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.tvname);
            if (name.getText().toString().equals("Baby Iyer")) babyRow = rows.getChildAt(i);
        }
        // The child was added with condition_id 2, which this row shows as "Parenting".
        assertEquals("Parenting", ((TextView) babyRow.findViewById(R.id.tvCondition)).getText().toString());

        babyRow.performClick();
        // Idling runs the patient switch and the home reload that the click queues.
        shadowOf(Looper.getMainLooper()).idle();
        QuareTro kit = QuareTro.getInstance();
        assertEquals("Baby Iyer", kit.getUserName());
        // After the switch the kit's user id must no longer be the seed user's 1001.
        assertTrue(kit.getUserId() != 1001);
        assertEquals(2, kit.getMedicalConditionID(app));
        assertEquals("Baby Iyer", kit.getPatient(app).name);
        assertFalse(sheet.isShowing());
        // reloaded: a new home screen is shown
        Fragment reloaded = shown(activity);
        // The reference check tells a freshly created HomeFragment apart from the original one.
        assertTrue(reloaded instanceof HomeFragment && reloaded != home);
    }

    @Test
    public void addPatientAndMarkDeliveredOpenTheirScreensAndReloadOnResult() throws InterruptedException {
        logIn();
        MainActivity activity = start();
        HomeFragment home = (HomeFragment) shown(activity);
        home.getView().findViewById(R.id.user_initial).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.rlAdd).performClick();
        // getNext… takes this intent off the queue, so the peek below sees the next request, the
        // one from the profile click.
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FragmentPlaceActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("add_patient", add.getStringExtra("fragment"));
        assertTrue(add.getBooleanExtra("source_home", false));

        // the seed's user is pregnant: her profile offers "mark delivered"
        home.getView().findViewById(R.id.tvManageProfile).performClick();
        // peek leaves the request queued. The same intent is then passed to receiveResult, which
        // uses it to find the request that should get RESULT_OK.
        Intent delivered = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("add_patient_detail", delivered.getStringExtra("fragment"));
        assertEquals("delivered", delivered.getStringExtra("reason"));
        // Delivering RESULT_OK for the mark-delivered request is what makes Home reload. That
        // reload is checked on the next lines.
        shadowOf(activity).receiveResult(delivered, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment reloaded = shown(activity);
        assertTrue(reloaded instanceof HomeFragment && reloaded != home);
    }

    /**
     * Reads hospitals 501 and 502 with getResult straight after get. This only works when the task
     * has already completed by the time get returns. The list is then handed to
     * FragmentPlaceActivity, wrapped by Parceler under "hospitals", with fragment "hospital_list".
     */
    private FragmentPlaceActivity hospitalList() {
        ArrayList<Hospital> hospitals = new ArrayList<>();
        for (long id : new long[]{501, 502}) {
            hospitals.add(db().collection("hospitals").document(String.valueOf(id)).get().getResult().toObject(Hospital.class));
        }
        Intent intent = new Intent(app, FragmentPlaceActivity.class)
                .putExtra("fragment", "hospital_list")
                .putExtra("hospitals", Parcels.wrap(hospitals));
        // setup() takes the activity through create, start and resume. The idle that follows lets
        // the fragment finish its own posted work.
        FragmentPlaceActivity activity = Robolectric.buildActivity(FragmentPlaceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The list is the root view of the first fragment. Every row whose name matches is clicked,
     * and a name with no match clicks nothing. Idling afterwards lets the click's Firestore writes
     * and navigation complete.
     */
    private static void pick(FragmentPlaceActivity activity, String name) {
        RecyclerView list = laidOut((RecyclerView) activity.getSupportFragmentManager().getFragments().get(0).getView());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.hospital_name);
            if (row.getText().toString().equals(name)) list.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The patient's document as the add-patient screen leaves it at sign-up. */
    private static void patientDocument(Map<String, Object> extra) {
        Map<String, Object> condition = new HashMap<>();
        condition.put("condition_id", 1);
        condition.put("last_period_date", "2026-08-20");
        Map<String, Object> data = new HashMap<>(extra);
        data.put("medical_condition", condition);
        db().collection("patients").document("1001").set(data);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pickingAHospitalCreatesTheSupportChatAndOpensIt() throws InterruptedException {
        logIn();
        // With empty extras the document has no chat_groups, so picking a hospital has to create
        // the first chat.
        patientDocument(new HashMap<>());
        FragmentPlaceActivity activity = hospitalList();
        pick(activity, "Cradle Northside Clinic");

        Map<String, Object> patient = db().collection("patients").document("1001").get().getResult().getData();
        Map<String, Object> group = ((List<Map<String, Object>>) patient.get("chat_groups")).get(0);
        String chatId = (String) group.get("chat_id");
        assertTrue(chatId.endsWith("_support"));
        // The group records the picked hospital's id, 502. The other hospital in the list is 501.
        assertEquals(502L, ((Number) group.get("hospital_id")).longValue());
        Map<String, Object> chat = db().collection("connected_care").document(chatId).get().getResult().getData();
        assertEquals("lead", chat.get("chat_type"));
        assertEquals(1001L, ((Number) chat.get("patient_id")).longValue());
        // A new chat starts with exactly one message.
        List<?> messages = db().collection("connected_care").document(chatId).collection("messages").get().getResult().getDocuments();
        assertEquals(1, messages.size());
        // A last_read entry keyed by the chat id is created together with the chat.
        assertTrue(db().collection("patients").document("1001").collection("last_read").document(chatId).get().getResult().exists());

        // The chat screen is started through the application, so its intent is read from the
        // application's shadow rather than the activity's.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SupportChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(chatId, open.getStringExtra("chat_id"));
        assertEquals("Cradle Northside Clinic", open.getStringExtra("hospital_name"));
        // After starting the chat, the list screen finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aHospitalPickedWhenAChatExistsCreatesNoOther() throws InterruptedException {
        logIn();
        // The existing group is for hospital 501, while the pick below is for a different hospital
        // (502). Any existing group is therefore enough to stop a new chat from being created.
        Map<String, Object> group = new HashMap<>();
        group.put("hospital_id", 501L);
        group.put("chat_id", "existing_support");
        group.put("hospital_name", "Cradle Central Hospital");
        List<Object> groups = new ArrayList<>();
        groups.add(group);
        Map<String, Object> extra = new HashMap<>();
        extra.put("chat_groups", groups);
        patientDocument(extra);
        FragmentPlaceActivity activity = hospitalList();
        pick(activity, "Cradle Northside Clinic");
        // The latest dialog is the loader shown during the pick. It must be dismissed even though
        // nothing is created.
        assertFalse("the loader closes", ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // chat_groups still holds only the seeded group.
        assertEquals(1, ((List<?>) db().collection("patients").document("1001").get().getResult().get("chat_groups")).size());
    }
}
