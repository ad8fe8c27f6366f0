/*
 * Tests that call MyFirebaseMessagingService's onNewToken and onMessageReceived directly, the way
 * the platform would. They then inspect the kit, Firestore, the backend's stored users, and what
 * NotificationManager has posted. The token tests start a backend and sign in to both the kit and
 * Firebase. The message tests only set the kit's user id and sometimes write a patient document
 * with chat groups. Each posted notification is checked for its channel, title, text and the
 * intent its content PendingIntent would start. Polling loops idle the main looper, so that HTTP
 * answers arriving on other threads, and Firestore work posted to the main thread, complete before
 * the checks.
 */
package com.quaretro.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.fenvedex.backend.BackendServer;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.quaretro.QuareTro;
import com.quaretro.chat.DoctorConsultationChatActivity;
import com.quaretro.chat.SalesConsultationChatActivity;
import com.quaretro.chat.SupportChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;


/**
 * The push jobs as the platform drives them: MyFirebaseMessagingService is handed a new token or a
 * RemoteMessage built from the data the push server sends; the kit's backend is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * The signed-in user's id. It is used as the patient document id, as the id to look up in the
     * backend, and as the sender id that marks a user's own messages.
     */
    private static final long USER = 1001;

    /**
     * Only the token tests start a backend, so it stays null in the message tests. That is why
     * tearDown checks it before stopping it.
     */
    private BackendServer backend;
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate, so the tests act on a service in the same state
        // the platform would create it in. Each test gets its own instance.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    // ---- J2: a new token

    @Test
    public void newTokenGoesToTheBackendTheKitAndThePatientDocument() throws Exception {
        startBackend();
        // The kit is signed in first to get an access token, and only then is Firebase signed in.
        // Both happen before the token arrives.
        signInToTheKit("9800000001");
        signInToFirebase("+919800000001");

        service.onNewToken("fcm-token-1");
        // the answer arrives on OkHttp's thread, which then writes the patient document
        DocumentReference patient = FirebaseFirestore.getInstance(QuareTro.firebaseApp)
                .collection("patients").document(String.valueOf(USER));
        // The wait is on the patient document field because it is written last. Once it is there,
        // the kit and backend values checked below are already set.
        await(() -> patient.get().getResult().get("fcm_token") != null);

        assertEquals("fcm-token-1", QuareTro.getInstance().getFcmToken());
        // The backend keys each stored token by the kit's device id.
        assertEquals("fcm-token-1", backendTokens(USER).get(QuareTro.getInstance().getDeviceId()));
        assertEquals("fcm-token-1", patient.get().getResult().get("fcm_token"));
    }

    @Test
    public void newTokenWithoutAnAccessTokenSendsNothing() throws Exception {
        startBackend();
        // initSDK alone gives an SDK token but no access token, because authenticate is never
        // called.
        QuareTro.initSDK();
        await(() -> QuareTro.getInstance().getSdkToken() != null);

        service.onNewToken("fcm-token-2");
        // When the expected outcome is that nothing happens there is no condition to wait for.
        // Instead the loop spins for 1.5 s, idling the looper, so that any request sent by mistake
        // has time to land before its absence is asserted.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(QuareTro.getInstance().getFcmToken());
        assertTrue(backendTokens(USER).isEmpty());
    }

    // ---- J3-J7: incoming messages

    @Test
    public void doctorChatMessageOpensTheDoctorChat() {
        QuareTro.getInstance().setUserId(USER);
        // message() takes alternating keys and values. A doctor_id with a sender id different from
        // the user's 1001 routes this to the doctor chat.
        service.onMessageReceived(message("doctor_id", "301", "sender_user_id", "5301", "user_id", "1001",
                "sender_user_name", "Dr Asha Rao", "body", "Please take the scan report along"));

        // Chat notifications are expected under id 10001 and generic ones under id 0. A second
        // notification with the same id replaces the first.
        Notification n = posted(10001);
        assertEquals("doctor_chat", n.getChannelId());
        assertEquals("Dr Asha Rao", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Please take the scan report along", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = tapIntent(n);
        assertEquals(DoctorConsultationChatActivity.class.getName(), tap.getComponent().getClassName());
        // The string "301" from the data arrives as a long extra on the tap intent.
        assertEquals(301, tap.getLongExtra("doctor_id", 0));
        assertEquals("Dr Asha Rao", tap.getStringExtra("doctor_name"));
    }

    @Test
    public void salesChatMessageOpensTheSalesChat() {
        QuareTro.getInstance().setUserId(USER);
        // The same doctor_id as in the doctor test, plus action_url sales_chat, selects the sales
        // branch instead of the doctor branch.
        service.onMessageReceived(message("doctor_id", "301", "action_url", "sales_chat", "sender_user_id", "7001",
                "user_id", "1001", "sender_user_name", "Care desk", "body", "Your package is ready"));

        Notification n = posted(10001);
        assertEquals("sales", n.getChannelId());
        assertEquals("Your package is ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = tapIntent(n);
        assertEquals(SalesConsultationChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(301, tap.getLongExtra("doctor_id", 0));
    }

    @Test
    public void leadsChatMessageOpensThePatientsFirstSupportChat() {
        QuareTro.getInstance().setUserId(USER);
        // Two groups are stored. The notification must use the first one in the list.
        patientDocument(USER, chatGroup(21, "Cradle Central Hospital", "cc_1001_support"),
                chatGroup(22, "Cradle North", "cn_1001_support"));

        service.onMessageReceived(message("action_url", "leads_chat", "sender_user_id", "8001",
                "sender_user_name", "Care Manager", "body", "How can we help?"));
        // The leads branch reads the patient document asynchronously and posts only after that
        // read, so the looper is idled before the notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = posted(10001);
        assertEquals("leads", n.getChannelId());
        assertEquals("How can we help?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = tapIntent(n);
        assertEquals(SupportChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(21, tap.getLongExtra("hospital_id", 0));
        assertEquals("Cradle Central Hospital", tap.getStringExtra("hospital_name"));
        assertEquals("cc_1001_support", tap.getStringExtra("chat_id"));
    }

    @Test
    public void genericMessageOpensTheDoctorChatOnTheDefaultChannel() {
        // No user id, doctor_id or action_url is given, so the message falls through to the
        // generic branch.
        service.onMessageReceived(message("title", "Week 20", "body", "Your baby is the size of a banana"));

        Notification n = posted(0);
        assertEquals("cradle_default", n.getChannelId());
        assertEquals("Week 20", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your baby is the size of a banana", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(DoctorConsultationChatActivity.class.getName(), tapIntent(n).getComponent().getClassName());
    }

    @Test
    public void messagesTheUserSentAreNotNotified() {
        QuareTro.getInstance().setUserId(USER);
        patientDocument(USER, chatGroup(21, "Cradle Central Hospital", "cc_1001_support"));
        // All three kinds are sent with sender_user_id equal to the user's 1001. The leads case
        // has a chat group stored, so when it is skipped the reason is the sender, not a missing
        // group.
        service.onMessageReceived(message("doctor_id", "301", "sender_user_id", "1001", "user_id", "1001", "body", "hi"));
        service.onMessageReceived(message("doctor_id", "301", "action_url", "sales_chat", "sender_user_id", "1001",
                "user_id", "1001", "body", "hi"));
        service.onMessageReceived(message("action_url", "leads_chat", "sender_user_id", "1001", "body", "hi"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void routingBranchesOnMissingAndEmptyFields() {
        QuareTro.getInstance().setUserId(USER);
        // a chat message with no text (an image or a PDF) says so
        service.onMessageReceived(message("doctor_id", "301", "sender_user_id", "5301", "user_id", "1001"));
        assertEquals("image/pdf", posted(10001).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // without a doctor_id a sales payload is not a sales chat: it is a generic message
        service.onMessageReceived(message("doctor_id", "", "action_url", "sales_chat", "title", "Offer", "body", "10% off"));
        Notification generic = posted(0);
        assertEquals("cradle_default", generic.getChannelId());
        assertEquals("Offer", generic.extras.getString(Notification.EXTRA_TITLE));
        // Two notifications are now posted: one under id 10001 and one under id 0.
        assertEquals(2, shadowOf(notifications).size());

        // a notification part wins over the data's title and body
        Bundle withNotification = messageBundle("title", "data title", "body", "data body");
        // The gcm.n.* keys give the RemoteMessage a notification part alongside its data.
        withNotification.putString("gcm.n.e", "1");
        withNotification.putString("gcm.n.title", "Shown title");
        withNotification.putString("gcm.n.body", "Shown body");
        service.onMessageReceived(new RemoteMessage(withNotification));
        // This notification replaces the earlier one under id 0, so posted(0) now returns the new
        // one.
        assertEquals("Shown title", posted(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shown body", posted(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messagesThatGiveNothingToShow() {
        // User 1002 starts with no patient document in Firestore.
        QuareTro.getInstance().setUserId(1002);
        // a notification-only message (no data) is left to the platform
        Bundle notificationOnly = new Bundle();
        notificationOnly.putString("gcm.n.e", "1");
        notificationOnly.putString("gcm.n.title", "Hello");
        notificationOnly.putString("gcm.n.body", "There");
        service.onMessageReceived(new RemoteMessage(notificationOnly));

        // a leads message for a patient with no document, then with no chat group
        service.onMessageReceived(message("action_url", "leads_chat", "sender_user_id", "8001", "body", "hi"));
        shadowOf(Looper.getMainLooper()).idle();
        // The second leads message finds a document, but its chat_groups list is empty.
        patientDocument(1002);
        service.onMessageReceived(message("action_url", "leads_chat", "sender_user_id", "8001", "body", "hi"));
        shadowOf(Looper.getMainLooper()).idle();
        // None of the three messages produced a notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    // ---- helpers

    /** On the API_URL port; waits while another run on this machine holds it. */
    private void startBackend() throws Exception {
        backend = com.quaretro.KitSession.startBackend();
    }

    private static RemoteMessage message(String... keysAndValues) {
        return new RemoteMessage(messageBundle(keysAndValues));
    }

    /**
     * Every bundle gets a "from" entry, then the arguments are read in pairs. For example ("body",
     * "hi") gives from=push-server and body=hi. An odd number of arguments runs past the end of
     * the array and throws.
     */
    private static Bundle messageBundle(String... keysAndValues) {
        Bundle data = new Bundle();
        data.putString("from", "push-server");
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        return data;
    }

    /**
     * Fails with the id in the message when nothing was posted under that id.
     */
    private Notification posted(int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        assertNotNull("no notification " + id, n);
        return n;
    }

    /**
     * The intent saved in the notification's content PendingIntent, which is the screen a tap
     * would open.
     */
    private static Intent tapIntent(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * The same fields the app reads from a chat group: hospital_id, hospital_name and chat_id.
     */
    private static Map<String, Object> chatGroup(long hospitalId, String hospitalName, String chatId) {
        Map<String, Object> group = new HashMap<>();
        group.put("hospital_id", hospitalId);
        group.put("hospital_name", hospitalName);
        group.put("chat_id", chatId);
        return group;
    }

    @SafeVarargs
    private static void patientDocument(long userId, Map<String, Object>... chatGroups) {
        Map<String, Object> patient = new HashMap<>();
        patient.put("user_id", userId);
        List<Map<String, Object>> groups = new ArrayList<>();
        Collections.addAll(groups, chatGroups);
        patient.put("chat_groups", groups);
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients").document(String.valueOf(userId)).set(patient);
    }

    /**
     * Waits for the SDK token before setting the contact number, name and last period date.
     * authenticate then gets the access token that the onNewToken call needs.
     */
    private static void signInToTheKit(String number) throws InterruptedException {
        QuareTro kit = QuareTro.getInstance();
        QuareTro.initSDK();
        await(() -> kit.getSdkToken() != null);
        kit.setContactNo(number);
        kit.setUserName("Patient " + number);
        kit.setLastPeriodDate("2026/08/20");
        com.quaretro.KitSession.authenticate();
    }

    /** Phone sign-in on the kit's Firebase app, reading the code the stand-in logs in place of an SMS. */
    private static void signInToFirebase(String phone) {
        // The callback stores the verification id here, so that the credential can be built after
        // the looper has run.
        String[] verification = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override public void onVerificationCompleted(PhoneAuthCredential credential) { }
                    @Override public void onVerificationFailed(FirebaseException e) { throw new AssertionError(e); }
                    @Override public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) { verification[0] = id; }
                });
        shadowOf(Looper.getMainLooper()).idle();
        // The code is taken as the text after the last space of the newest FirebaseAuth log line,
        // so it must be that line's final word.
        String log = ShadowLog.getLogsForTag("FirebaseAuth").get(ShadowLog.getLogsForTag("FirebaseAuth").size() - 1).msg;
        String code = log.substring(log.lastIndexOf(' ') + 1);
        // isSuccessful is checked right away, so the sign-in must already have completed when
        // signInWithCredential returns.
        assertTrue(FirebaseAuth.getInstance(QuareTro.firebaseApp)
                .signInWithCredential(PhoneAuthProvider.getCredential(verification[0], code)).isSuccessful());
    }

    /** The FCM tokens the backend stand-in holds for a user, by device id. */
    @SuppressWarnings("unchecked")
    private Map<String, String> backendTokens(long userId) throws ReflectiveOperationException {
        Field users = BackendServer.Data.class.getDeclaredField("users");
        users.setAccessible(true);
        for (Object user : (List<Object>) users.get(backend.data)) {
            Field id = user.getClass().getDeclaredField("id");
            Field tokens = user.getClass().getDeclaredField("fcm_tokens");
            id.setAccessible(true);
            tokens.setAccessible(true);
            if (id.getLong(user) == userId) return (Map<String, String>) tokens.get(user);
        }
        throw new AssertionError("no user " + userId);
    }

    /**
     * Checks the condition every 5 ms and idles the main looper between checks. It fails once 10 s
     * have passed without the condition becoming true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
