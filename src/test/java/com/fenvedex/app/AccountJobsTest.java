/*
 * Drives the app's account flows end to end under Robolectric: each test builds real activities,
 * clicks their views and reads back what the app stored in TestApp, in the QuareTro kit and in
 * Firestore. A BackendServer from KitSession.startBackend is started before every test and stopped
 * after it. Some tests stop it and bind a plain HttpServer on the same port to force error
 * answers. Asynchronous work is awaited with waitFor, which keeps idling the main looper, and
 * started activities are taken from the application's shadow queue one at a time. Phone codes are
 * read back from the FirebaseAuth log tag, so each code step must follow the request that produced
 * that code.
 */
package com.fenvedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.fenvedex.app.ui.AuthActivity;
import com.fenvedex.app.ui.FragmentPlaceActivity;
import com.fenvedex.backend.BackendServer;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.quaretro.QuareTro;
import com.quaretro.models.Patient;
import com.sun.net.httpserver.HttpServer;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The sign-in, sign-up, add-patient, profile and logout jobs, run through the screens over the
 * backend stand-in and the Firebase stand-ins. The seed's known user is Meera Iyer, +91 9800000001.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The number that logIn registers through knownUser before verifying, so it takes the sign-in
     * path rather than sign-up.
     */
    private static final String KNOWN = "9800000001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Port of the configured API URL; a replacement HttpServer bound here receives the app's
     * requests once the regular backend is stopped.
     */
    private int port;
    private BackendServer backend;
    /**
     * Stays null unless a test swaps in its own server; stopBackend then stops it with no delay.
     */
    private HttpServer refusing;

    @Before
    public void startBackend() throws Exception {
        port = Uri.parse(app.getString(R.string.API_URL)).getPort();
        backend = com.quaretro.KitSession.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
        if (refusing != null) refusing.stop(0);
    }

    // ---- the jobs

    @Test
    public void knownUserLogsInWithThePhoneCode() throws Exception {
        // logIn returns the MainActivity built from the intent the sign-in screen started, so
        // these checks read state written during sign-in.
        MainActivity main = logIn(KNOWN);
        assertTrue(main.findViewById(R.id.bottom_navigation).isShown());
        assertEquals("Meera Iyer", TestApp.getInstance().getUserName());
        assertEquals(KNOWN, TestApp.getInstance().getContactNo());
        assertEquals("2026/08/20", TestApp.getInstance().getLastPeriodDate());
        assertTrue(QuareTro.getInstance().isLoggedIn());
        assertEquals(1001, QuareTro.getInstance().getUserId());
        assertEquals(KNOWN, QuareTro.getInstance().getContactNo());
        // authenticateUser stored the kit's session and the doctor the seed connects her to
        assertTrue(QuareTro.getInstance().getAccessToken().length() > 0);
        assertEquals("Asha Rao", QuareTro.getInstance().getDoctorName());
    }

    @Test
    public void newNumberSignsUpAddsHerselfAsPatientAndReachesMain() throws Exception {
        // No knownUser call here, so the number has no sdk_user document and the code leads to the
        // account screen rather than to main.
        AuthActivity auth = toOtpScreen("9800000077");
        typeCode(auth, lastCode());
        waitFor("account screen", () -> auth.findViewById(R.id.createAccount) != null);
        Button create = auth.findViewById(R.id.createAccount);
        assertFalse("no name yet", create.isEnabled());
        auth.findViewById(R.id.lpd).performClick();
        // The picker's month is zero-based: 6 here appears as 07 in the field.
        pickDate(auth.getFragmentManager(), 2026, 6, 1);
        assertEquals("2026/07/01", ((TextView) auth.findViewById(R.id.lpd)).getText().toString());
        ((EditText) auth.findViewById(R.id.name)).setText("Anita Das");
        assertTrue(create.isEnabled());
        create.performClick();

        // Account creation starts the kit's add-patient host with fragment "add_patient" and only
        // goes on to main once that host returns a result.
        Intent addPatient = nextStarted("add-patient screen");
        assertEquals(com.quaretro.misc.FragmentPlaceActivity.class.getName(), addPatient.getComponent().getClassName());
        assertEquals("add_patient", addPatient.getStringExtra("fragment"));
        long id = QuareTro.getInstance().getUserId();
        assertEquals(id, TestApp.getInstance().getStoredUserId());
        assertEquals("Anita Das", TestApp.getInstance().getUserName());
        assertEquals("2026/07/01", TestApp.getInstance().getLastPeriodDate());
        // The same date is kept in two formats: with slashes in the app's store, with dashes in
        // the kit's.
        assertEquals("2026-07-01", QuareTro.getInstance().getLastPeriodDate());
        assertTrue(QuareTro.getInstance().getAccessToken().length() > 0);
        // Sign-up writes an sdk_user document with a numeric created_at under the new Firebase uid
        // in the default Firestore; knownUser writes the same document for numbers meant to sign
        // in.
        DocumentSnapshot sdkUser = get(FirebaseFirestore.getInstance().collection("sdk_user").document(FirebaseAuth.getInstance().getUid()));
        assertTrue(sdkUser.get("created_at") instanceof Long);

        Activity place = Robolectric.buildActivity(com.quaretro.misc.FragmentPlaceActivity.class, addPatient).setup().get();
        addPatient(place, "Anita Das", "Pregnant", null);
        assertEquals(Activity.RESULT_OK, shadowOf(place).getResultCode());
        // Patients are stored through the kit's own Firebase app, keyed by the kit's user id.
        Map<?, ?> condition = (Map<?, ?>) get(FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients")
                .document(String.valueOf(id))).get("medical_condition");
        // "Pregnant" was chosen, which is recorded as condition 1.
        assertEquals(1L, ((Number) condition.get("condition_id")).longValue());

        // Handing the add-patient result back to the sign-up screen is what makes it open main.
        shadowOf(auth).receiveResult(addPatient, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), nextStarted("main").getComponent().getClassName());
    }

    @Test
    public void addPatientFromHomeAddsAFamilyMemberWithHerCycle() throws Exception {
        // The known user already has one patient, so adding one gives a family of two.
        logIn(KNOWN);
        // the intent the home screen's patient switcher sends for "add"
        Intent add = new Intent(app, com.quaretro.misc.FragmentPlaceActivity.class)
                .putExtra("fragment", "add_patient").putExtra("source_home", true);
        Activity place = Robolectric.buildActivity(com.quaretro.misc.FragmentPlaceActivity.class, add).setup().get();
        // A cycle length is typed here; with "Pregnant" the detail screen hides the cycle section
        // and addPatient passes null instead.
        addPatient(place, "Lata Iyer", "Trying to conceive", "28");

        assertEquals(Activity.RESULT_OK, shadowOf(place).getResultCode());
        ArrayList<Patient> family = QuareTro.getInstance().readPatientList(app, "patients");
        assertEquals(2, family.size());
        // The new patient is appended after the existing one and becomes the selected one.
        Patient added = family.get(1);
        assertEquals("Lata Iyer", added.name);
        assertTrue(added.selected);
        Map<?, ?> condition = (Map<?, ?>) get(FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients")
                .document(String.valueOf(added.user_id))).get("medical_condition");
        // This condition is recorded as 3, and the typed "28" is stored as a number.
        assertEquals(3L, ((Number) condition.get("condition_id")).longValue());
        assertEquals(28L, ((Number) condition.get("cycle_length")).longValue());
    }

    @Test
    public void profileFromMainShowsTheStoredUser() throws Exception {
        Activity place = openProfile();
        assertEquals("Meera Iyer", text(place, R.id.name));
        // The initial is the first letter of the stored name.
        assertEquals("M", text(place, R.id.user_initial));
        assertEquals(KNOWN, text(place, R.id.contact));
        assertEquals("2026/08/20", text(place, R.id.lpd));
        // The due date is derived from the last period date; the two expected values are 280 days
        // apart.
        assertEquals("2027/05/27", text(place, R.id.edd));

        // a new picture is uploaded, shown, and shown again when the profile opens next
        place.findViewById(R.id.user_initial).performClick();
        // The tap on the initial opens an image picker for result; its intent is taken so the
        // reply can be matched to it.
        Intent pick = shadowOf(place).getNextStartedActivityForResult().intent;
        // The reply carries the URI ChatJobs.pickable gives for a 20 by 20 bitmap, as a gallery
        // pick would.
        shadowOf(place).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                com.quaretro.chat.ChatJobs.pickable("me.png", 0, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888))));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ImageView picture = place.findViewById(R.id.user_image);
        waitFor("picture", () -> picture.getDrawable() != null);
        assertTrue(picture.isShown());
        // A second host built from the same intent has to load the saved picture itself, and with
        // a picture the initial is hidden.
        Activity again = Robolectric.buildActivity(FragmentPlaceActivity.class, place.getIntent()).setup().get();
        ImageView kept = again.findViewById(R.id.user_image);
        waitFor("kept picture", () -> kept.getDrawable() != null);
        assertEquals(View.GONE, again.findViewById(R.id.user_initial).getVisibility());
    }

    @Test
    public void logoutFromProfileClearsBothStoresAndGoesBackToSignIn() throws Exception {
        Activity place = openProfile();
        // Logout asks for confirmation first; only the positive button carries it out.
        place.findViewById(R.id.logout).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The sign-in screen is started and the profile host finishes, so back does not return to
        // it.
        assertEquals(AuthActivity.class.getName(), nextStarted("sign-in").getComponent().getClassName());
        assertTrue(place.isFinishing());
        assertFalse(QuareTro.getInstance().isLoggedIn());
        assertNull(QuareTro.getInstance().getAccessToken());
        assertNull(TestApp.getInstance().getUserName());
    }

    // ---- the rules and error paths they rest on

    @Test
    public void onlyATenDigitNumberGetsPastTheNumberScreen() throws Exception {
        AuthActivity auth = toSignIn();
        EditText number = auth.findViewById(R.id.username);
        // Five digits: the button stays disabled.
        number.setText("98000");
        assertFalse(auth.findViewById(R.id.login_btn).isEnabled());
        // The keyboard's send action bypasses the disabled button, so the same validation must
        // answer with a toast.
        number.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        assertEquals(app.getString(R.string.valid_email_or_number), ShadowToast.getTextOfLatestToast());
        // The code field is never inflated when the number is rejected.
        assertNull(auth.findViewById(R.id.otpView));
        number.setText(KNOWN);
        assertTrue(auth.findViewById(R.id.login_btn).isEnabled());
    }

    @Test
    public void wrongCodeSaysIncorrectOtpAndAResentCodeSignsIn() throws Exception {
        // Registered first so that the correct code, once typed, leads to main.
        knownUser(KNOWN);
        AuthActivity auth = toOtpScreen(KNOWN);
        String sent = lastCode();
        assertFalse(auth.findViewById(R.id.btnverify).isEnabled());
        // Always types a six-digit code that differs from the one sent: 111111 if the sent code is
        // 000000, otherwise 000000.
        typeCode(auth, sent.equals("000000") ? "111111" : "000000");
        waitFor("incorrect OTP", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Incorrect OTP", title(ShadowDialog.getLatestDialog()));
        assertTrue(auth.findViewById(R.id.otpView).isShown());

        // Counted before the resend so the check below sees exactly one newly logged code.
        int codes = ShadowLog.getLogsForTag("FirebaseAuth").size();
        auth.findViewById(R.id.tvresend).performClick();
        idle();
        assertEquals("OTP resent to +91-" + KNOWN, text(auth, R.id.snackbar_text));
        assertEquals(codes + 1, ShadowLog.getLogsForTag("FirebaseAuth").size());
        // lastCode now returns the resent code.
        typeCode(auth, lastCode());
        assertEquals(MainActivity.class.getName(), nextStarted("main").getComponent().getClassName());
    }

    @Test
    public void refusedLoginStaysOnTheCodeScreen() throws Exception {
        // a number signed in with Firebase before but with no account on the backend
        knownUser("9800000055");
        AuthActivity auth = toOtpScreen("9800000055");
        typeCode(auth, lastCode());
        // The failed login shows only a snackbar with this exact text.
        waitFor("refusal", () -> auth.findViewById(R.id.snackbar_text) != null
                && text(auth, R.id.snackbar_text).equals("Some error occured"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(QuareTro.getInstance().isLoggedIn());
        assertNull(TestApp.getInstance().getAccessToken());
    }

    @Test
    public void sessionRefusedWithA401ShowsTheSessionErrorDialog() throws Exception {
        knownUser(KNOWN);
        AuthActivity auth = toOtpScreen(KNOWN);
        // Set here so the test can show that the session error clears it.
        TestApp.getInstance().setUserName("Meera Iyer");
        // Frees the port for a server that refuses every request with 401 and an empty body.
        backend.stop();
        refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        refusing.createContext("/", ex -> {
            // A length of -1 sends no response body.
            ex.sendResponseHeaders(401, -1);
            ex.close();
        });
        refusing.start();
        typeCode(auth, lastCode());
        waitFor("session error", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Session error", title(dialog));
        // The positive button restarts sign-in and finishes this screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(AuthActivity.class.getName(), nextStarted("sign-in again").getComponent().getClassName());
        assertTrue(auth.isFinishing());
        assertNull(TestApp.getInstance().getUserName());
        // The kit's hand-shake token is dropped as well.
        assertNull(QuareTro.getInstance().getSdkToken());
    }

    @Test
    public void addPatientNeedsNameConditionAndDate() throws Exception {
        logIn(KNOWN);
        Intent add = new Intent(app, com.quaretro.misc.FragmentPlaceActivity.class)
                .putExtra("fragment", "add_patient").putExtra("source_home", true);
        Activity place = Robolectric.buildActivity(com.quaretro.misc.FragmentPlaceActivity.class, add).setup().get();
        idle();
        place.findViewById(R.id.createPatient).performClick();
        idle();
        // Each press reports the first unmet field in order: the name, then the condition.
        assertEquals("Patient name cannot be empty", text(place, R.id.snackbar_text));
        ((EditText) place.findViewById(R.id.name)).setText("Lata Iyer");
        place.findViewById(R.id.createPatient).performClick();
        idle();
        assertEquals("Please select a condition", text(place, R.id.snackbar_text));
        chooseCondition(place, "Pregnant");
        place.findViewById(R.id.createPatient).performClick();
        idle();
        // With "Pregnant" chosen, the detail screen opens without the cycle section.
        assertEquals(View.GONE, place.findViewById(R.id.llCycle).getVisibility());
        place.findViewById(R.id.createAccount).performClick();
        // Real time for a background request to start, then the main looper is drained before
        // checking that nothing changed.
        Thread.sleep(300);
        idle();
        // no date: nothing is sent, the family stays as it was
        assertEquals(1, QuareTro.getInstance().readPatientList(app, "patients").size());
        assertFalse(place.isFinishing());
    }

    // ---- steps

    static void idle() {
        // Runs every task queued on the paused main looper, including callbacks that background
        // threads posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 5 ms, idling the main looper before each check so posted callbacks can make the
     * condition true, and fails with "waited for <what>" after 10 seconds; a condition already
     * true after the first idle returns without sleeping.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        idle();
        while (!done.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
    }

    private Intent nextStarted(String what) throws InterruptedException {
        // Peeking does not consume, so the wait leaves the intent queued; get then removes it, so
        // the next call sees the following one.
        waitFor(what, () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The code the Auth stand-in made for the latest request (it logs it, as no SMS is sent). */
    static String lastCode() {
        // Takes the newest FirebaseAuth log entry; with none logged yet, the index is -1 and the
        // call throws.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuth");
        String msg = logs.get(logs.size() - 1).msg;
        // The code is the message's last six characters, so a message ending in 123456 yields
        // "123456".
        return msg.substring(msg.length() - 6);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String title(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static DocumentSnapshot get(com.google.firebase.firestore.DocumentReference doc) throws InterruptedException {
        // A one-element array, because the lambda can only write through an effectively final
        // reference.
        DocumentSnapshot[] out = new DocumentSnapshot[1];
        // Task success listeners run on the main thread, which waitFor keeps idling; if the read
        // fails, out stays null and the wait times out.
        doc.get().addOnSuccessListener(s -> out[0] = s);
        waitFor("document", () -> out[0] != null);
        return out[0];
    }

    /** What an earlier sign-up of this number left: its Firebase uid has an sdk_user document. */
    static void knownUser(String number) throws InterruptedException {
        String[] id = new String[1];
        // Requests a code for the number; the callback only records the verification id, which
        // pairs with the logged code.
        PhoneAuthProvider.getInstance().verifyPhoneNumber("+91" + number, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override public void onVerificationCompleted(PhoneAuthCredential c) { }
                    @Override public void onVerificationFailed(FirebaseException e) { }
                    @Override public void onCodeSent(String v, PhoneAuthProvider.ForceResendingToken t) { id[0] = v; }
                });
        waitFor("code", () -> id[0] != null);
        // Signing in gives FirebaseAuth the uid that the sdk_user document is written under; both
        // tasks get only the single idle below.
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id[0], lastCode()));
        FirebaseFirestore.getInstance().collection("sdk_user").document(FirebaseAuth.getInstance().getUid())
                .set(Collections.singletonMap("created_at", 1L));
        idle();
    }

    private AuthActivity toSignIn() throws InterruptedException {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // The start button is pressed only after the kit's hand-shake has produced its SDK token.
        waitFor("hand-shake", () -> QuareTro.getInstance().getSdkToken() != null);
        auth.findViewById(R.id.btnConnect).performClick();
        idle();
        return auth;
    }

    private AuthActivity toOtpScreen(String number) throws InterruptedException {
        AuthActivity auth = toSignIn();
        ((EditText) auth.findViewById(R.id.username)).setText(number);
        // Sends the number; the header check confirms the code screen took it, shown with the +91-
        // prefix.
        auth.findViewById(R.id.login_btn).performClick();
        idle();
        assertEquals("OTP sent to +91-" + number, text(auth, R.id.otpHeader));
        return auth;
    }

    private static void typeCode(Activity auth, String code) {
        ((EditText) auth.findViewById(R.id.otpView)).setText(code);
        // The verify button enables only at six digits, so a shorter code fails here before the
        // click.
        assertTrue("six digits enable verify", auth.findViewById(R.id.btnverify).isEnabled());
        auth.findViewById(R.id.btnverify).performClick();
    }

    private MainActivity logIn(String number) throws InterruptedException {
        knownUser(number);
        AuthActivity auth = toOtpScreen(number);
        typeCode(auth, lastCode());
        Intent main = nextStarted("main");
        // Sign-in finishes itself after starting main.
        assertTrue(auth.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Main's profile tab, then its info action. */
    private Activity openProfile() throws InterruptedException {
        MainActivity main = logIn(KNOWN);
        main.findViewById(R.id.nav_profile).performClick();
        idle();
        Toolbar bar = main.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
        // The profile tab changes the toolbar menu; invalidating it and idling for 100 ms lets the
        // menu be rebuilt before action_info is checked.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertTrue(bar.getMenu().findItem(R.id.action_info).isVisible());
        // Triggers the menu item as a tap would, which starts the profile host.
        bar.getMenu().performIdentifierAction(R.id.action_info, 0);
        Intent info = nextStarted("profile");
        assertEquals(FragmentPlaceActivity.class.getName(), info.getComponent().getClassName());
        return Robolectric.buildActivity(FragmentPlaceActivity.class, info).setup().get();
    }

    /** Picks a day in the material date picker the screen opened, then presses OK. */
    private static void pickDate(android.app.FragmentManager fm, int year, int month, int day) {
        idle();
        // Looked up in the framework FragmentManager under the tag the screen shows it with.
        DatePickerDialog picker = (DatePickerDialog) fm.findFragmentByTag("Datepickerdialog");
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
        idle();
    }

    private static void chooseCondition(Activity place, String name) {
        place.findViewById(R.id.condition).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks the entry whose text equals the name; with no match nothing is chosen and the
            // final check fails.
            if (name.equals(list.getItemAtPosition(i))) list.performItemClick(list.getChildAt(i), i, i);
        }
        // The choice only takes effect when the positive button is pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(name, text(place, R.id.condition));
    }

    /** AddConditionFragment, then AddConditionDetailFragment, until the host finishes. */
    private void addPatient(Activity place, String name, String condition, String cycle) throws InterruptedException {
        idle();
        ((EditText) place.findViewById(R.id.name)).setText(name);
        chooseCondition(place, condition);
        // Moves from the condition screen to the detail screen, where refDate and cycle live.
        place.findViewById(R.id.createPatient).performClick();
        idle();
        place.findViewById(R.id.refDate).performClick();
        // Month 5 is the sixth month, hence 06 in the shown date.
        pickDate(place.getFragmentManager(), 2026, 5, 15);
        assertEquals("2026/06/15", text(place, R.id.refDate));
        // A null cycle leaves the field untouched, for conditions whose screen hides it.
        if (cycle != null) ((EditText) place.findViewById(R.id.cycle)).setText(cycle);
        place.findViewById(R.id.createAccount).performClick();
        // The host finishing is the sign that the patient was added.
        waitFor("patient added", place::isFinishing);
    }

    @Test
    public void addPatientFailingOrWithoutAnIdHidesTheLoader() throws Exception {
        logIn(KNOWN);
        Activity place = Robolectric.buildActivity(com.quaretro.misc.FragmentPlaceActivity.class, new Intent(app, com.quaretro.misc.FragmentPlaceActivity.class)
                .putExtra("fragment", "add_patient").putExtra("source_home", true)).setup().get();
        idle();
        ((EditText) place.findViewById(R.id.name)).setText("Lata Iyer");
        chooseCondition(place, "Pregnant");
        place.findViewById(R.id.createPatient).performClick();
        idle();
        place.findViewById(R.id.refDate).performClick();
        pickDate(place.getFragmentManager(), 2026, 5, 15);
        // An array so that the server's handler reads whichever status the loop sets next.
        int[] code = {500};
        // The screens are filled while the regular backend runs; only the create request reaches
        // the replacement server.
        backend.stop();
        refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        refusing.createContext("/", ex -> {
            // Every answer carries the two-byte body {}, so a 200 contains no user id.
            ex.sendResponseHeaders(code[0], 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        refusing.start();
        android.app.Dialog[] last = {null};
        for (int answer : new int[]{500, 200}) { // a server error, then an answer with no user id
            code[0] = answer;
            place.findViewById(R.id.createAccount).performClick();
            // Waits for a progress dialog that is new since the last round and is no longer
            // showing, meaning the loader was shown and then hidden.
            waitFor("loader hidden after " + answer, () -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
                    && ShadowDialog.getLatestDialog() != last[0] && !ShadowDialog.getLatestDialog().isShowing());
            last[0] = ShadowDialog.getLatestDialog();
        }
        // Neither answer closes the host.
        assertFalse(place.isFinishing());
    }
}
