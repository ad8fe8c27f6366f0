/*
 * Robolectric tests of connecting a signed-in kit user with a doctor, against a BackendServer that
 * each test starts through signIn and stopBackend stops. signIn rewrites the seed's accept status
 * before starting the server, so one seed gives pending, accepted or rejected states. The tests
 * drive WelcomeFragment inside FragmentPlaceActivity, AddDoctorCodeActivity's form, MainActivity's
 * chat tab and the terms WebView. After backend state changes they pause and resume the screen's
 * controller, then poll with KitSession.await until the views change.
 */
package com.quaretro.chat;

import static com.quaretro.KitSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvedex.app.MainActivity;
import com.fenvedex.backend.BackendServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.quaretro.QuareTro;
import com.quaretro.misc.FragmentPlaceActivity;
import com.quaretro.misc.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import quaretro.com.quaretro.R;

/** Connecting with a doctor: WelcomeFragment's states and AddDoctorCodeActivity over the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectDoctorTest {

    /**
     * Assigned only in signIn, so every test must call signIn before stopBackend runs.
     */
    private BackendServer backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The backend from its seed, with the seeded patient's request at the given accept status; then sign-in as number. */
    private void signIn(int seededStatus, String number) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String seed = new String(Files.readAllBytes(Paths.get(BackendServer.DEFAULT_SEED)), StandardCharsets.UTF_8);
        Path file = Files.createTempFile("seed", ".json");
        // Replaces every exact occurrence of "status": 1, so the seed's spacing must match.
        // Example: seededStatus 2 turns it into "status": 2. The edited copy goes to a temp file
        // and the default seed is left unchanged.
        Files.write(file, seed.replace("\"status\": 1", "\"status\": " + seededStatus).getBytes(StandardCharsets.UTF_8));
        backend = com.quaretro.KitSession.startBackend(file);
        QuareTro.initSDK();
        await(() -> QuareTro.getInstance().getSdkToken() != null);
        QuareTro kit = QuareTro.getInstance();
        // The user name is built from the number, so the form's prefilled alias can be checked
        // against it.
        kit.setUserName("Patient " + number);
        kit.setContactNo(number);
        kit.setLoggedIn(true);
        kit.setLastPeriodDate("2026/08/20");
        // Fails the test unless the kit's sign-in succeeds.
        com.quaretro.KitSession.authenticate();
    }

    /**
     * Opens the "welcome" screen and returns only once progressBar is GONE, meaning the doctor
     * status has been loaded.
     */
    private static ActivityController<FragmentPlaceActivity> welcome() throws InterruptedException {
        ActivityController<FragmentPlaceActivity> screen = Robolectric.buildActivity(FragmentPlaceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FragmentPlaceActivity.class).putExtra("fragment", "welcome")).setup();
        View progress = screen.get().findViewById(R.id.progressBar);
        await(() -> progress.getVisibility() == View.GONE);
        return screen;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void goodCodeSendsTheRequestAndWelcomeShowsItPending() throws Exception {
        // A number with no doctor connection yet: the welcome screen offers the connect button and
        // hides health records.
        signIn(1, "9811111111");
        ActivityController<FragmentPlaceActivity> screen = welcome();
        FragmentPlaceActivity host = screen.get();
        assertEquals("Connect to Doctor", text(host, R.id.btnConnect));
        assertEquals(View.GONE, host.findViewById(R.id.btnhealthrecords).getVisibility());
        host.findViewById(R.id.btnConnect).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(AddDoctorCodeActivity.class.getName(), open.getComponent().getClassName());

        // Built from the intent the welcome screen started, so the activity gets the same extras.
        AddDoctorCodeActivity add = Robolectric.buildActivity(AddDoctorCodeActivity.class, open).setup().get();
        View connect = add.findViewById(R.id.connect_button);
        // The alias field is prefilled from the kit's user name.
        assertEquals("Patient 9811111111", text(add, R.id.mother_alias));
        ((EditText) add.findViewById(R.id.doctor_code)).setText("asha7CC");
        // Connect stays disabled until both the code and the hospital patient id are filled. It
        // becomes enabled asynchronously, hence the await below.
        assertFalse(connect.isEnabled());
        ((EditText) add.findViewById(R.id.hospital_patient_id)).setText("MRN-77");
        await(connect::isEnabled);
        connect.performClick();
        await(add::isFinishing);
        // Once the activity finishes, the kit holds doctor 301 and the doctor's name returned by
        // the backend.
        assertEquals(301, QuareTro.getInstance().getDoctorId());
        assertEquals("Asha Rao", QuareTro.getInstance().getDoctorName());
        // the messaging stand-in keeps topics in the preferences of the FirebaseApp's context (the first test's, here)
        assertTrue(QuareTro.firebaseApp.getApplicationContext().getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE).getStringSet("topics", null)
                .contains("301_" + QuareTro.getInstance().getUserId()));

        // Pausing and resuming makes the welcome screen load the status again; the button text
        // then changes to pending.
        screen.pause().resume();
        await(() -> "Chat Request Pending".equals(text(host, R.id.btnConnect)));
        assertEquals(View.VISIBLE, host.findViewById(R.id.llbanner).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.btnhealthrecords).getVisibility());
    }

    @Test
    public void emptyFieldsAreRefusedAndAWrongCodeShowsTheFailure() throws Exception {
        signIn(1, "9811111111");
        // a doctor still stored from before, whom the backend no longer has for this patient, is cleared
        QuareTro.getInstance().setDoctorId(301);
        // Opened with doctor 301 already stored; the activity clears it after asking the backend.
        AddDoctorCodeActivity add = Robolectric.buildActivity(AddDoctorCodeActivity.class).setup().get();
        await(() -> QuareTro.getInstance().getDoctorId() == 0);
        // Clearing the stale doctor shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        EditText code = add.findViewById(R.id.doctor_code);
        EditText alias = add.findViewById(R.id.mother_alias);
        EditText patientId = add.findViewById(R.id.hospital_patient_id);
        // The code was never set and the alias is emptied; the IME send action then runs the
        // form's validation.
        alias.setText("");
        patientId.setText("MRN-77");
        patientId.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Errors appear on the code and alias fields only; the filled patient id gets none.
        assertEquals(add.getString(R.string.doc_code_empty_error), ((TextInputLayout) add.findViewById(R.id.tilDocCode)).getError());
        assertEquals(add.getString(R.string.doc_code_patient_alias_error), ((TextInputLayout) add.findViewById(R.id.tilalias)).getError());
        assertNull(((TextInputLayout) add.findViewById(R.id.tilpatientId)).getError());

        // All fields filled, but with a code the backend rejects: a toast appears, the activity
        // stays open and no doctor is stored.
        code.setText("NOPE42");
        alias.setText("Riya");
        patientId.onEditorAction(EditorInfo.IME_ACTION_SEND);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(add.getString(R.string.doc_code_req_error), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(0, QuareTro.getInstance().getDoctorId());
    }

    @Test
    public void rejectedRequestOffersToConnectAgain() throws Exception {
        // Status 0 for the seeded user: a request is pending, so the connect button is hidden.
        signIn(0, "9800000001");
        ActivityController<FragmentPlaceActivity> screen = welcome();
        FragmentPlaceActivity host = screen.get();
        assertEquals(View.GONE, host.findViewById(R.id.btnConnect).getVisibility());
        // the doctor turns the pending request down: a backend that has it rejected, and a new hand-shake
        backend.stop();
        // Clearing the token makes the next signIn wait for a fresh hand-shake with the new server
        // instead of passing on the old token. The old server is stopped first because the new one
        // binds the same port.
        QuareTro.getInstance().setSdkToken(null);
        // signIn reassigns backend, so stopBackend stops this second server.
        signIn(2, "9800000001");
        screen.pause().resume();
        await(() -> "Connect to Doctor".equals(text(host, R.id.btnConnect)));
        // The rejected status 2 from the backend is now stored in the kit.
        assertEquals(2, QuareTro.getInstance().getDoctorAcceptStatus());
        assertEquals(View.VISIBLE, host.findViewById(R.id.btnConnect).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.btnRM).getVisibility());
        assertTrue(host.findViewById(R.id.btnConnect).isEnabled());
        assertEquals(View.VISIBLE, host.findViewById(R.id.rlconnect).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.btnMedicalProfile).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.llbanner).getVisibility());
    }

    @Test
    public void connectedDoctorTurnsTheChatTabIntoTheChatList() throws Exception {
        signIn(1, "9800000001");
        // Sets the stored status to 0 although the backend has the request accepted. The chat tab
        // must pick up the accepted status and swap the welcome screen (tag "2") for the chat list
        // (tag "3").
        QuareTro.getInstance().setDoctorAcceptStatus(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(com.fenvedex.app.R.id.bottom_navigation)).setSelectedItemId(com.fenvedex.app.R.id.nav_chat);
        Fragment welcome = main.getSupportFragmentManager().findFragmentByTag("2");
        Fragment chats = main.getSupportFragmentManager().findFragmentByTag("3");
        // Polls until the list is visible and the welcome screen is hidden, since the switch
        // happens after the backend replies.
        await(() -> !chats.isHidden() && welcome.isHidden());
        assertTrue(chats instanceof ChatGroupListFragment);
        assertEquals(1, QuareTro.getInstance().getDoctorAcceptStatus());
        // The chat id comes from the backend for doctor 301 and patient 1001.
        assertEquals("chat_301_1001", QuareTro.getInstance().getDoctorChatId());
    }

    @Test
    public void termsLinkOpensTheServedTermsPage() throws Exception {
        signIn(1, "9811111111");
        AddDoctorCodeActivity add = Robolectric.buildActivity(AddDoctorCodeActivity.class).setup().get();
        // Tapping the footer starts WebViewActivity with the terms link in its "link" extra.
        add.findViewById(R.id.footer_text).performClick();
        Intent open = shadowOf(add).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        String link = open.getStringExtra("link");
        assertEquals(add.getString(R.string.tnclink), link);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        // Robolectric's WebView only records the URL it was asked to load, so this checks the
        // request, not the page.
        assertEquals(link, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // Fetches the link directly over HTTP to show the local server actually serves the terms
        // page as HTML.
        HttpURLConnection http = (HttpURLConnection) new URL(link).openConnection();
        assertEquals(200, http.getResponseCode());
        assertTrue(http.getContentType().startsWith("text/html"));
        try (InputStream in = http.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Terms and conditions"));
        }
    }
}
