/*
 * Tests for the health profile screen. Each test starts a backend, signs in, and writes a patient
 * document that has one medical-history entry and one pregnancy-history entry. The screen is
 * reached either through MainActivity's profile tab or through FragmentPlaceActivity with
 * "health_profile". The tests edit fields and tags, wait out the input debounce until save
 * appears, press it, and read Firestore back through KitSession's helpers. The pregnancy editor is
 * built from the intent the list starts. The dialog form of the editor is checked by reading the
 * Realtime Database tree through reflection. All waits poll with the main looper idled.
 */
package com.quaretro.healthprofile;

import static com.quaretro.KitSession.await;
import static com.quaretro.KitSession.docs;
import static com.quaretro.KitSession.get;
import static com.quaretro.KitSession.idle;
import static com.quaretro.KitSession.map;
import static com.quaretro.KitSession.patient;
import static com.quaretro.KitSession.text;
import static com.quaretro.KitSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvedex.app.MainActivity;
import com.fenvedex.backend.BackendServer;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.quaretro.KitSession;
import com.quaretro.QuareTro;
import com.quaretro.healthprofile.pregnancy_history.PregnancyHistoryDialog;
import com.quaretro.healthprofile.pregnancy_history.PregnancyHistoryTrackerActivity;
import com.quaretro.views.slots.TagFlowLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quaretro.com.quaretro.R;

/**
 * The health profile tab: the patient's fields and history tags, edits saved to Firestore (and the
 * backend's editPatient), the picture upload, gynaec history, and the pregnancy-history list with
 * its editor.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthProfileTest {

    /**
     * A fresh backend is started for every test and stopped in tearDown.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = KitSession.startBackend();
        // Sign-in happens before the patient document is written in the lines that follow.
        KitSession.signIn();
        // user_id 1001 lets the screen's query by user_id find this document. The condition
        // carries the last period date that the screen shows.
        patient().set(map("user_id", 1001, "name", "Meera Iyer", "gender", "Female", "blood_group", "B+", "height", "160",
                "medical_condition", map("condition_id", 1, "last_period_date", "2026-08-20")));
        // A true Hypertension entry with date_modified 10 is why that tag starts selected.
        patient().collection("medical_history").add(map("id", 2, "name", "Hypertension", "value", true, "date_modified", 10));
        // The document id "p1" is also stored in the "key" field, which the editor edits by.
        patient().collection("pregnancy_history").document("p1").set(map("key", "p1", "pregnancy_num", 1, "outcome", "Live Birth",
                "mode_of_conception", "Natural", "mode_of_delivery", "Normal", "gestation_age", 9));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void fieldsAndTagsShowEditsSaveAndThePictureUploads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_profile).performClick();
        idle();
        // Waits for both the name field and the medical tags. An unseeded tag such as Asthma only
        // appears once the tag list has been built.
        await(() -> "Meera Iyer".equals(text(main, R.id.name_et)) && tag(main, R.id.mh_tags, "Asthma") != null);
        assertEquals("B+", text(main, R.id.tvBloodGroup));
        assertEquals("160", text(main, R.id.tvheight));
        assertEquals("2026-08-20", text(main, R.id.tvlmp));
        assertTrue(tag(main, R.id.mh_tags, "Hypertension").isSelected());
        assertFalse(tag(main, R.id.mh_tags, "Diabetes").isSelected());
        // Twins appears among the family-history tags even though no family history was seeded.
        assertTrue(tag(main, R.id.fh_tags, "Twins") != null);
        await(() -> texts(main.findViewById(R.id.ph_rv)).contains("Conception: Natural"));
        // The empty-list message stays hidden because one pregnancy entry exists.
        assertFalse(main.findViewById(R.id.phmessage).isShown());

        ((EditText) main.findViewById(R.id.name_et)).setText("Meera R Iyer");
        ((EditText) main.findViewById(R.id.tvheight)).setText("162");
        tag(main, R.id.mh_tags, "Asthma").performClick();
        tag(main, R.id.mh_tags, "Hypertension").performClick();
        tag(main, R.id.fh_tags, "Twins").performClick();
        View save = main.findViewById(R.id.save_tags);
        // Sleeping 1.7 s gets past the 1.5 s debounce on the text fields, which has to pass before
        // save is shown.
        Thread.sleep(1700); // the fields' 1.5 s debounce
        await(() -> save.getVisibility() == View.VISIBLE);
        save.performClick();
        // The kit's user name only changes once the save has gone through, so it marks the end of
        // the save.
        await(() -> "Meera R Iyer".equals(QuareTro.getInstance().getUserName()));
        DocumentSnapshot stored = get(patient());
        assertEquals("Meera R Iyer", ((String) stored.get("name")));
        assertEquals("162", ((String) stored.get("height")));
        assertEquals("B+", ((String) stored.get("blood_group")));
        // latest() gives each tag the value of its newest entry. Hypertension reads false because
        // the new entry is newer than the seeded true one with date_modified 10.
        Map<String, Boolean> mh = latest(patient().collection("medical_history"));
        assertEquals(Boolean.TRUE, mh.get("Asthma"));
        assertEquals(Boolean.FALSE, mh.get("Hypertension"));
        assertEquals(Boolean.TRUE, latest(patient().collection("family_history")).get("Twins"));
        // The family list kept by the kit also gets the new name.
        assertEquals("Meera R Iyer", QuareTro.getInstance().readPatientList(main, "patients").get(0).name);

        // the picture
        Uri png = com.quaretro.chat.ChatJobs.pickable("me.png", 0, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        main.findViewById(R.id.user_image_initial).performClick();
        // The profile fragment is found under the tag "8".
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag("8");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        profile.onActivityResult(0, Activity.RESULT_OK,
                new Intent().setData(png));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> save.getVisibility() == View.VISIBLE && main.findViewById(R.id.patient_image).isShown());
        save.performClick();
        await(() -> QuareTro.getInstance().getProfilePic() != null);
        String url = ((String) get(patient()).get("profile_pic_url"));
        assertEquals(QuareTro.getInstance().getProfilePic(), url);
        // The stored URL points under the user's folder in patient_profileImages.
        assertTrue(url, url.contains("patient_profileImages/1001/"));
    }

    @Test
    public void gynaecHistoryShowsTheLatestEntryAndSavesAChange() throws Exception {
        // The condition is changed to 3 so that the gynaec section applies.
        patient().update("medical_condition", map("condition_id", 3, "last_period_date", "2026-11-30"));
        patient().collection("gynaec_history").add(map("cycle_regular", false, "interval", 35L, "date_modified", 1L));
        // The two entries differ only in date_modified, 1 and 2. The screen must show the newer
        // one: interval 29, period length 5, regular.
        patient().collection("gynaec_history").add(map("cycle_regular", true, "interval", 29L, "period_length", 5L, "date_modified", 2L));

        Activity host = profileScreen();
        await(() -> "29".equals(text(host, R.id.interval_et)));
        assertEquals("5", text(host, R.id.period_length_et));
        assertTrue(((RadioButton) host.findViewById(R.id.radioReg)).isChecked());

        host.findViewById(R.id.radioIrreg).performClick();
        ((EditText) host.findViewById(R.id.interval_et)).setText("31");
        Thread.sleep(1700); // the field's 1.5 s debounce
        View save = host.findViewById(R.id.save_tags);
        await(() -> save.getVisibility() == View.VISIBLE);
        save.performClick();
        // Saving adds a third entry rather than changing an existing one.
        await(() -> docs(patient().collection("gynaec_history")).size() == 3);
        // her condition is 3 in Firestore (the stored family list still says 1): the cycle goes along
        await(() -> Long.valueOf(31).equals(((Map<?, ?>) get(patient()).get("medical_condition")).get("cycle_length")));
        // The new entry is the irregular one with a date_modified above the seeded 2. It must
        // carry the user's id in edited_by_id.
        boolean found = false;
        for (DocumentSnapshot d : docs(patient().collection("gynaec_history"))) {
            if (Boolean.FALSE.equals(d.get("cycle_regular")) && ((Long) d.get("date_modified")) > 2) {
                found = true;
                assertEquals(1001L, d.get("edited_by_id"));
            }
        }
        assertTrue(found);
    }

    @Test
    public void withoutAPatientDocumentOrAConditionTheScreenStillWorks() throws Exception {
        // Loading must still end and close its dialog when the query finds no patient document.
        patient().set(map("name", "Meera Iyer")); // the query by user_id finds nothing
        profileScreen();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        patient().set(map("user_id", 1001, "name", "Meera Iyer"));
        // The RxJava error handler collects errors instead of letting them go undelivered, so the
        // test can assert there were none. It is reset in finally so later tests keep the default
        // handler.
        List<Throwable> errors = new java.util.ArrayList<>();
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(errors::add);
        try {
            Activity host = profileScreen();
            await(() -> "Meera Iyer".equals(text(host, R.id.name_et)));
            ((EditText) host.findViewById(R.id.interval_et)).setText("30");
            Thread.sleep(1700);
            View save = host.findViewById(R.id.save_tags);
            await(() -> save.getVisibility() == View.VISIBLE);
            save.performClick();
            // The first gynaec entry is written even though the document has no medical_condition.
            await(() -> docs(patient().collection("gynaec_history")).size() == 1);
            assertEquals("[]", errors.toString());
        } finally {
            io.reactivex.plugins.RxJavaPlugins.reset();
        }
    }

    @Test
    public void pregnancyHistoryAddThenEdit() throws Exception {
        Activity host = profileScreen();
        RecyclerView list = host.findViewById(R.id.ph_rv);
        await(() -> texts(list).contains("Gestation Age: 9 months"));
        assertEquals("1st Pregnancy", texts(list).get(0));

        host.findViewById(R.id.add_button).performClick();
        Intent add = shadowOf(host).getNextStartedActivity();
        // The next pregnancy number is the existing count plus one: one entry gives 2.
        assertEquals(2, add.getIntExtra("num_pregnancy", 0));
        PregnancyHistoryTrackerActivity editor = Robolectric.buildActivity(PregnancyHistoryTrackerActivity.class, add).setup().get();
        assertEquals("2nd Pregnancy", text(editor, R.id.title_preg_dialog));
        ((Spinner) editor.findViewById(R.id.outcome_spinner)).setSelection(1);
        idle();
        assertTrue(editor.findViewById(R.id.llmiscarriage).isShown());
        assertFalse(editor.findViewById(R.id.rlmodeDelivery).isShown());
        ((EditText) editor.findViewById(R.id.gest_age_et)).setText("3");
        ((EditText) editor.findViewById(R.id.causes_et)).setText("unknown");
        editor.findViewById(R.id.save_button).performClick();
        await(editor::isFinishing);
        List<DocumentSnapshot> all = docs(patient().collection("pregnancy_history"));
        assertEquals(2, all.size());
        // Query order is not fixed, so the new entry is picked out as the one that is not "p1".
        DocumentSnapshot second = all.get(0).getId().equals("p1") ? all.get(1) : all.get(0);
        assertEquals("Miscarriage", ((String) second.get("outcome")));
        assertEquals(2L, second.get("pregnancy_num"));
        assertEquals(3L, second.get("gestation_age"));
        // The new entry's "key" matches its Firestore id, like the seeded "p1".
        assertEquals(second.getId(), ((String) second.get("key")));
        assertEquals(301L, second.get("edited_by_id"));
        await(() -> texts(list).contains("Miscarriage"));
        // The newest pregnancy is listed first.
        assertEquals("2nd Pregnancy", texts(list).get(0));

        // edit the first: the card opens it filled in
        View first = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("1st Pregnancy")) first = list.getChildAt(i);
        }
        first.performClick();
        Intent edit = shadowOf(host).getNextStartedActivity();
        PregnancyHistoryTrackerActivity editing = Robolectric.buildActivity(PregnancyHistoryTrackerActivity.class, edit).setup().get();
        assertEquals("1st Pregnancy", text(editing, R.id.title_preg_dialog));
        assertEquals("9", text(editing, R.id.gest_age_et));
        assertTrue(editing.findViewById(R.id.rlmodeDelivery).isShown());
        ((EditText) editing.findViewById(R.id.baby_weight_et)).setText("3.2");
        editing.findViewById(R.id.save_button).performClick();
        await(editing::isFinishing);
        DocumentSnapshot p1 = get(patient().collection("pregnancy_history").document("p1"));
        // The weight is stored as a number, the outcome keeps its old value, and the count stays
        // at 2. So editing updates "p1" in place.
        assertEquals(3.2, ((Number) p1.get("weight_of_the_baby")).doubleValue(), 0.001);
        assertEquals("Live Birth", ((String) p1.get("outcome")));
        assertEquals(2, docs(patient().collection("pregnancy_history")).size());
        await(() -> texts(list).contains("Baby Weight: 3.2 kgs"));

        // the miscarriage saved again without picking its date keeps it
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("2nd Pregnancy")) first = list.getChildAt(i);
        }
        first.performClick();
        PregnancyHistoryTrackerActivity miscarriage = Robolectric.buildActivity(PregnancyHistoryTrackerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        miscarriage.findViewById(R.id.save_button).performClick();
        await(miscarriage::isFinishing);
        // Compared against the snapshot read before this save, so happened_at must come through
        // unchanged when no date is picked.
        assertEquals(second.get("happened_at"), get(patient().collection("pregnancy_history").document(second.getId())).get("happened_at"));
    }

    @Test
    public void pregnancyHistoryDialogSavesWithoutABabyWeight() throws Exception {
        // A bare FragmentActivity is enough to host the dialog fragment.
        androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        // With 2 as the second argument the title reads "2nd Pregnancy".
        PregnancyHistoryDialog.newInstance(1001, 2).show(host.getSupportFragmentManager(), "ph");
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2nd Pregnancy", ((TextView) dialog.findViewById(R.id.title_preg_dialog)).getText().toString());
        ((EditText) dialog.findViewById(R.id.gest_age_et)).setText("8");
        dialog.findViewById(R.id.save_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The database root JsonObject is a private field, so it is read by reflection. The entry
        // sits under the user 1001 and pregnancy number 2 levels.
        java.lang.reflect.Field root = com.google.firebase.database.FirebaseDatabase.class.getDeclaredField("root");
        root.setAccessible(true);
        com.google.gson.JsonObject tree = (com.google.gson.JsonObject) root.get(com.google.firebase.database.FirebaseDatabase.getInstance());
        assertEquals(8, tree.getAsJsonObject("patient_history_data").getAsJsonObject("pregnancy_history").getAsJsonObject("0")
                .getAsJsonObject("1001").getAsJsonObject("2").get("gestation_age").getAsInt());
    }

    // ---- helpers

    /** misc.FragmentPlaceActivity with "health_profile", as the vitals tracker and the chat open it. */
    private static Activity profileScreen() {
        return Robolectric.buildActivity(com.quaretro.misc.FragmentPlaceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.quaretro.misc.FragmentPlaceActivity.class)
                        .putExtra("fragment", "health_profile")).setup().get();
    }

    /**
     * Returns the first child whose text equals the name, or null if none does. Every child is
     * cast to TextView.
     */
    private static View tag(Activity activity, int tags, String name) {
        TagFlowLayout layout = activity.findViewById(tags);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (name.equals(((TextView) layout.getChildAt(i)).getText().toString())) return layout.getChildAt(i);
        }
        return null;
    }

    /** name → value of the newest entry per tag in a history log. */
    private static Map<String, Boolean> latest(Query log) {
        Map<String, Boolean> out = new HashMap<>();
        // Ordering by date_modified means later entries overwrite earlier ones for the same name,
        // so each tag keeps its newest value.
        for (DocumentSnapshot d : docs(log.orderBy("date_modified"))) out.put(((String) d.get("name")), ((Boolean) d.get("value")));
        return out;
    }
}
