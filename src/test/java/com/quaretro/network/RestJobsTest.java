/*
 * Calls the REST endpoints the way the screens do: through LoginPresenter, ChatListPresenter,
 * AddDoctorCodePresenter and the QuareTro kit. A backend is started before each test and stopped
 * after it. Presenter calls go through call(), which binds a Recorder as the view, sends the
 * request and polls until content or an error arrives. Kit sign-in goes through authenticate(),
 * which fills the kit's user fields and then calls QuareTro.authenticateUser. Kit sign-in needs
 * the handshake first, because without an SDK token it fails with 401. signIn chains the two, so
 * later presenter calls in the same test run as that user.
 */
package com.quaretro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.fenvedex.app.model.LoginRequest;
import com.fenvedex.app.model.LoginResponse;
import com.fenvedex.app.model.SignupRequest;
import com.fenvedex.app.model.SignupResponse;
import com.fenvedex.app.presenter.LoginPresenter;
import com.fenvedex.backend.BackendServer;
import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.chat.AddDoctorCodePresenter;
import com.quaretro.chat.ChatListPresenter;
import com.quaretro.misc.ErrorActivity;
import com.quaretro.models.AddPatientRequest;
import com.quaretro.models.AddPatientResponse;
import com.quaretro.models.DoctorConnectRequest;
import com.quaretro.models.DoctorConnectResponse;
import com.quaretro.models.GetCurrentDoctorResponse;
import com.quaretro.models.GetDoctorRequest;
import com.quaretro.models.Patient;
import com.quaretro.util.LoginUpdateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import retrofit2.HttpException;

/**
 * The REST jobs through the presenters and QuareTro, as the screens call them, against the backend
 * stand-in started on the API_URL port with a fresh seed for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class RestJobsTest {

    /**
     * The test reaches into its data field directly to change what it serves.
     */
    private BackendServer backend;
    private Context context;

    @Before
    public void startBackend() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // A new backend for each test, so data changed by one test does not carry over to the
        // next.
        backend = com.quaretro.KitSession.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * A successful handshake takes the hospital group, 12, from the backend's data and starts no
     * activity at all, in particular not the error screen.
     */
    @Test
    public void handShakeStoresTheSdkTokenAndHospitalGroup() throws Exception {
        handShake();
        assertEquals(12, QuareTro.getInstance().getHospGroupId());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Two failure paths, each opening ErrorActivity. Clearing the backend's apps makes it refuse
     * the handshake, and stopping the backend makes the call fail outright. After the failures,
     * the SDK token is still null.
     */
    @Test
    public void refusedOrFailedHandShakeOpensTheErrorScreen() throws Exception {
        backend.data.apps.clear();
        QuareTro.initSDK();
        assertEquals(ErrorActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());

        backend.stop();
        QuareTro.initSDK();
        assertEquals(ErrorActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
        assertNull(QuareTro.getInstance().getSdkToken());
    }

    /**
     * Signup returns the username with the prefix and a space before the number. It also returns
     * the last period date zero-padded from the one-digit month that signup() sends. A login with
     * the same number and sign-in token returns the same user id and the name given at signup.
     */
    @Test
    public void signUpThenLogInThroughLoginPresenter() throws Exception {
        SignupResponse up = (SignupResponse) call(new LoginPresenter(), p -> p.signUp(signup("9812345678", "uid-riya"))).content;
        assertNotNull(up.user_auth_token);
        assertEquals("+91 9812345678", up.username);
        assertEquals("2026/09/05", up.last_period_date);

        LoginResponse in = (LoginResponse) call(new LoginPresenter(), p -> p.login(login("9812345678", "uid-riya"))).content;
        assertEquals(up.id, in.id);
        assertEquals("Riya Das", in.full_name);
        assertNotNull(in.user_auth_token);
    }

    /**
     * A repeated signup returns an error and no token. Login is refused for an unknown number, for
     * the right number with another sign-in token, and for an email-style username. These refusals
     * arrive as content with a null token, not through showError.
     */
    @Test
    public void signUpAndLoginRefusals() throws Exception {
        call(new LoginPresenter(), p -> p.signUp(signup("9812345678", "uid-riya")));
        SignupResponse again = (SignupResponse) call(new LoginPresenter(), p -> p.signUp(signup("9812345678", "uid-riya"))).content;
        assertNull(again.user_auth_token);
        assertNotNull(again.error);

        LoginResponse unknown = (LoginResponse) call(new LoginPresenter(), p -> p.login(login("9899999999", "uid-x"))).content;
        assertNull(unknown.user_auth_token);
        assertNotNull(unknown.error);
        LoginResponse otherSignIn = (LoginResponse) call(new LoginPresenter(), p -> p.login(login("9812345678", "uid-x"))).content;
        assertNull(otherSignIn.user_auth_token);
        LoginResponse email = (LoginResponse) call(new LoginPresenter(), p -> p.login(login("riya@example.com", "uid-riya"))).content;
        assertNull(email.user_auth_token);
    }

    /**
     * After the handshake, authenticateUser stores several things in the kit: the access token,
     * user id 1001, the date with slashes turned into hyphens, and doctor 301 with accept status
     * 1. The doctor chat id joins the two ids, giving chat_301_1001. A family list of one patient
     * is saved under the patients key.
     */
    @Test
    public void authenticateUserStoresTheKitSession() throws Exception {
        handShake();
        assertEquals(Boolean.TRUE, authenticate("9800000001", "Meera Iyer", "2026/08/20").ok);
        QuareTro kit = QuareTro.getInstance();
        assertNotNull(kit.getAccessToken());
        assertEquals(1001, kit.getUserId());
        assertEquals("2026-08-20", kit.getLastPeriodDate());
        assertEquals(301, kit.getDoctorId());
        assertEquals("Asha Rao", kit.getDoctorName());
        assertEquals(1, kit.getDoctorAcceptStatus());
        assertEquals("chat_301_1001", kit.getDoctorChatId());
        ArrayList<Patient> family = kit.readPatientList(context, "patients");
        assertEquals(1, family.size());
        assertEquals(1, family.get(0).medical_condition.condition_id);
    }

    /**
     * Without the handshake, the failure message contains 401. After the handshake, a contact
     * number that is not digits also fails. Neither attempt leaves an access token behind.
     */
    @Test
    public void authenticateUserRefusals() throws Exception {
        LoginRecorder noHandShake = authenticate("9800000001", "Meera Iyer", "2026/08/20");
        assertEquals(Boolean.FALSE, noHandShake.ok);
        assertTrue(noHandShake.reason.contains("401"));
        assertNull(QuareTro.getInstance().getAccessToken());

        handShake();
        LoginRecorder noPhone = authenticate("meera", "Meera Iyer", "2026/08/20");
        assertEquals(Boolean.FALSE, noPhone.ok);
        assertNotNull(noPhone.reason);
        assertNull(QuareTro.getInstance().getAccessToken());
    }

    /**
     * Chains signup, handshake and kit sign-in, using the signup's own name and date, and checks
     * that the kit takes the signup's user id. Adding the user as their own patient with condition
     * 1 then returns a family of one under that same id and username.
     */
    @Test
    public void signUpThenKitSignInThenAddSelfAsPatient() throws Exception {
        SignupResponse up = (SignupResponse) call(new LoginPresenter(), p -> p.signUp(signup("9812345678", "uid-riya"))).content;
        handShake();
        assertEquals(Boolean.TRUE, authenticate("9812345678", up.full_name, up.last_period_date).ok);
        assertEquals(up.id, QuareTro.getInstance().getUserId());
        assertEquals("2026-09-05", QuareTro.getInstance().getLastPeriodDate());

        AddPatientRequest self = patient("Riya Das", 1, "2026/09/05");
        self.user_id = up.id;
        AddPatientResponse added = (AddPatientResponse) call(new ChatListPresenter(), p -> p.addPatient(self)).content;
        assertEquals(up.id, added.user_id);
        assertEquals(1, added.family.size());
        assertEquals(1, added.family.get(0).medical_condition.condition_id);
        assertEquals("+91 9812345678", added.username);
    }

    /**
     * Adding a member creates a new user id above the signer's 1001, with its own token and
     * hyphenated date. The family now holds two entries, with the new member second, and the
     * member's contact number is the signer's number without the prefix.
     */
    @Test
    public void addPatientAddsAFamilyMemberAndRefusesAnotherFamily() throws Exception {
        signIn("9800000001");
        AddPatientResponse child = (AddPatientResponse) call(new ChatListPresenter(),
                p -> p.addPatient(patient("Baby Iyer", 2, "2026/11/02"))).content;
        assertTrue(child.user_id > 1001);
        assertNotNull(child.token);
        assertEquals("2026-11-02", child.last_period_date);
        assertEquals(2, child.family.size());
        assertEquals(child.user_id, child.family.get(1).user_id);
        assertEquals("9800000001", child.contact_no);

        // Signs in as a different number, then names the first family's member by user_id; the
        // backend refuses this with HTTP 403, which reaches showError as an HttpException.
        signIn("9811111111");
        AddPatientRequest stranger = patient("Baby Iyer", 2, "2026/11/02");
        stranger.user_id = child.user_id;
        Throwable refused = call(new ChatListPresenter(), p -> p.addPatient(stranger)).error;
        assertEquals(403, ((HttpException) refused).code());
    }

    /**
     * connectWithDoctor on ChatListPresenter looks up one doctor id. Doctor 301 is the caller's
     * accepted doctor and comes back with its hospital. Doctor 302 is not linked to this caller,
     * so success is false.
     */
    @Test
    public void doctorLookupReturnsTheCallersDoctor() throws Exception {
        signIn("9800000001");
        GetCurrentDoctorResponse found = (GetCurrentDoctorResponse) call(new ChatListPresenter(),
                p -> p.connectWithDoctor(doctorRequest(301))).content;
        assertTrue(found.success);
        assertEquals(301, found.doctors.get(0).doctor_id);
        assertEquals(1, found.doctors.get(0).doctor_accept_status);
        assertEquals("Cradle Central Hospital", found.doctors.get(0).hospital.name);

        GetCurrentDoctorResponse other = (GetCurrentDoctorResponse) call(new ChatListPresenter(),
                p -> p.connectWithDoctor(doctorRequest(302))).content;
        assertFalse(other.success);
    }

    /**
     * An unknown refer code gives success false with the error flag set. A known code links doctor
     * 302, but the later lookup shows accept status 0, so the link stays pending.
     */
    @Test
    public void connectWithReferCodeStaysPendingAndAWrongCodeIsRefused() throws Exception {
        signIn("9811111111");
        DoctorConnectResponse wrong = (DoctorConnectResponse) call(new AddDoctorCodePresenter(),
                p -> p.connectWithDoctor(connectRequest("NOPE1"))).content;
        assertFalse(wrong.success);
        assertTrue(wrong.error);

        DoctorConnectResponse sent = (DoctorConnectResponse) call(new AddDoctorCodePresenter(),
                p -> p.connectWithDoctor(connectRequest("vikr3ns"))).content;
        assertTrue(sent.success);
        assertEquals(302, sent.doctor_id);
        assertEquals("Vikram Sen", sent.name);

        GetCurrentDoctorResponse pending = (GetCurrentDoctorResponse) call(new AddDoctorCodePresenter(),
                p -> p.getDoctor(doctorRequest(302))).content;
        assertTrue(pending.success);
        assertEquals(0, pending.doctors.get(0).doctor_accept_status);
    }

    /**
     * Replaces the access token with one the backend rejects, then makes a call from a fragment
     * hosted in a BaseActivity subclass. The 401 reaches the fragment's showError and triggers the
     * host's handleUnauthorizedEvent exactly once.
     */
    @Test
    public void unauthorizedCallReachesTheHostActivity() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Screen screen = new Screen();
        // commitNow attaches the fragment synchronously, so it already has a host activity when
        // the presenter is bound to it.
        host.getSupportFragmentManager().beginTransaction().add(screen, "screen").commitNow();
        QuareTro.getInstance().setAccessToken("stale-token");

        ChatListPresenter presenter = new ChatListPresenter();
        presenter.bindView(screen);
        presenter.connectWithDoctor(doctorRequest(301));
        await(() -> screen.error != null);
        assertEquals(401, ((HttpException) screen.error).code());
        assertEquals(1, host.unauthorized);
    }

    // ---- helpers

    public static class Host extends BaseActivity {
        /**
         * Counts calls to handleUnauthorizedEvent instead of acting on them.
         */
        int unauthorized;

        @Override
        protected void handleUnauthorizedEvent() {
            unauthorized++;
        }
    }

    /**
     * A fragment view for ChatListPresenter that keeps only the last error, so the test can read
     * its HTTP status code.
     */
    public static class Screen extends Fragment implements com.quaretro.chat.UIUpdateListener<Object> {
        Throwable error;

        @Override
        public void showLoading(boolean pullToRefresh) {
        }

        @Override
        public void showContent(Object response) {
        }

        @Override
        public void showError(Throwable e) {
            error = e;
        }
    }

    /** A view of both UIUpdateListener types, recording what its presenter hands it. */
    static class Recorder implements com.fenvedex.app.ui.UIUpdateListener<Object> {
        /**
         * Each field holds only the latest value; call() waits until either one is non-null.
         */
        Object content;
        Throwable error;

        @Override
        public void showLoading(boolean pullToRefresh) {
        }

        @Override
        public void showContent(Object response) {
            content = response;
        }

        @Override
        public void showError(Throwable e) {
            error = e;
        }
    }

    static class LoginRecorder implements LoginUpdateListener {
        /**
         * Stays null until a login callback runs, which is the condition authenticate() waits for.
         * Patient-creation callbacks are ignored.
         */
        Boolean ok;
        String reason;

        @Override
        public void onLoginSuccess() {
            ok = true;
        }

        @Override
        public void onLoginFailure(String failureMessage) {
            ok = false;
            reason = failureMessage;
        }

        @Override
        public void onPatientCreationSuccess() {
        }

        @Override
        public void onPatientCreationFailure(String failureMessage) {
        }
    }

    /**
     * One presenter call as a lambda, so call() can bind the view before the request is sent.
     */
    interface Request<P> {
        void send(P presenter);
    }

    /**
     * Binds a fresh Recorder, sends the request, then waits until content or an error lands.
     * Callers cast content to the response type they expect, or read error when they expect a
     * failure.
     */
    @SuppressWarnings("unchecked")
    private static <P extends com.quaretro.BasePresenter> Recorder call(P presenter, Request<P> request) throws InterruptedException {
        Recorder view = new Recorder();
        presenter.bindView(view);
        request.send(presenter);
        await(() -> view.content != null || view.error != null);
        return view;
    }

    /**
     * Polls every 5 ms for up to 10 seconds and runs the main looper's pending tasks on each pass,
     * so callbacks posted to it can satisfy the condition. The condition is checked before the
     * deadline, so a result that is ready in time passes even on the last pass.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads started activities from the application's shadow, where launches made through the
     * application context are recorded.
     */
    private static Intent awaitStartedActivity() throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * initSDK answers asynchronously; the handshake counts as done once the SDK token is set.
     */
    private static void handShake() throws InterruptedException {
        QuareTro.initSDK();
        await(() -> QuareTro.getInstance().getSdkToken() != null);
    }

    /** As the sign-in screens do: the host's user in the kit's store, then authenticateUser. */
    private static LoginRecorder authenticate(String number, String name, String lastPeriodDate) throws InterruptedException {
        // Fills the kit's name, number, logged-in flag and date first, since authenticateUser is
        // handed only a listener.
        QuareTro kit = QuareTro.getInstance();
        kit.setUserName(name);
        kit.setContactNo(number);
        kit.setLoggedIn(true);
        kit.setLastPeriodDate(lastPeriodDate);
        LoginRecorder listener = new LoginRecorder();
        QuareTro.authenticateUser(listener);
        await(() -> listener.ok != null);
        return listener;
    }

    /**
     * Handshake, then kit sign-in for the given number, asserting that it succeeds.
     */
    private static void signIn(String number) throws InterruptedException {
        handShake();
        assertEquals(Boolean.TRUE, authenticate(number, "Patient " + number, "2026/08/20").ok);
    }

    /**
     * The prefix is joined to the number without a space, yet the response shows a space. The
     * month in the date has one digit, so the backend's zero-padding is exercised.
     */
    private static SignupRequest signup(String number, String uid) {
        SignupRequest request = new SignupRequest();
        request.username = "+91" + number;
        request.full_name = "Riya Das";
        request.signup_source = "mobile";
        request.signup_id_token = uid;
        request.last_period_date = "2026/9/05";
        return request;
    }

    /**
     * Login succeeds only when the number and the sign-in token both match a signup.
     */
    private static LoginRequest login(String number, String uid) {
        LoginRequest request = new LoginRequest();
        request.username = "+91" + number;
        request.signup_source = "mobile";
        request.signup_id_token = uid;
        return request;
    }

    private static AddPatientRequest patient(String name, int conditionId, String lastPeriodDate) {
        AddPatientRequest request = new AddPatientRequest();
        request.name = name;
        request.condition_id = conditionId;
        request.last_period_date = lastPeriodDate;
        request.locale = "en";
        request.device_os = "android";
        return request;
    }

    private static GetDoctorRequest doctorRequest(long doctorId) {
        GetDoctorRequest request = new GetDoctorRequest();
        request.doctor_id = doctorId;
        return request;
    }

    /**
     * A connect request carrying the given refer code plus a fixed alias and hospital patient id.
     */
    private static DoctorConnectRequest connectRequest(String code) {
        DoctorConnectRequest request = new DoctorConnectRequest();
        request.refer_code = code;
        request.mother_alias = "Riya";
        request.hospital_patient_id = "MRN-77";
        return request;
    }
}
