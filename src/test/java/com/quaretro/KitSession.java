/*
 * Shared helpers for the kit's Robolectric tests. They start the backend server on the port named
 * in API_URL, reset the in-process Firestore and sign the kit user in, wait on the main looper,
 * and read views and Firestore data back. await polls a condition, sleeps, then advances the main
 * looper by 20 ms so posted and delayed work runs. The Firestore readers rely on a single idle to
 * deliver their success listeners. signIn, listeners and the Firestore reset reach the private
 * fields "documents", "watches" and "listener" and the method "seed" by reflection, so they depend
 * on those members existing.
 */
package com.quaretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvedex.backend.BackendServer;
import com.quaretro.util.LoginUpdateListener;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import quaretro.com.quaretro.R;

/** The backend stand-in and a signed-in kit user (Meera, patient 1001, doctor 301), as the screens find them after login. */
public final class KitSession {

    private KitSession() {
    }

    public static BackendServer startBackend() throws IOException {
        // Uses the server's default seed path.
        return startBackend(Paths.get(BackendServer.DEFAULT_SEED));
    }

    /** The backend stand-in on the API_URL port, from the given seed. */
    public static BackendServer startBackend(java.nio.file.Path seed) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The port comes from API_URL so the app's requests reach this server. Uri.getPort returns
        // -1 when the URL has no explicit port.
        int port = Uri.parse(context.getString(R.string.API_URL)).getPort();
        // Retries every 200 ms for up to 180 s, then rethrows the last BindException.
        long end = System.currentTimeMillis() + 180_000;
        while (true) {
            try {
                return BackendServer.start(port, seed);
            } catch (java.net.BindException busy) { // another worktree's tests hold the port: wait for it
                if (System.currentTimeMillis() > end) throw busy;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt is rethrown as IOException, the only checked exception this
                    // method declares.
                    throw new IOException(e);
                }
            }
        }
    }

    /**
     * Order matters: first the store reset, then the SDK token, then the kit fields, and
     * authenticate last.
     */
    public static void signIn() throws Exception {
        // the Firestore stand-in (held by FirestoreHelper too) lives as long as the JVM: each test starts from its seed
        Object store = com.google.firebase.firestore.FirebaseFirestore.getInstance(QuareTro.firebaseApp);
        // Empties both the stored documents and the registered snapshot watches. Each field is
        // cleared as a Map or otherwise cast to a Collection; any other type throws
        // ClassCastException.
        for (String name : new String[]{"documents", "watches"}) {
            java.lang.reflect.Field field = store.getClass().getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(store);
            if (value instanceof java.util.Map) ((java.util.Map<?, ?>) value).clear();
            else ((java.util.Collection<?>) value).clear();
        }
        // The private seed method reloads the seed data into the emptied store.
        java.lang.reflect.Method seed = store.getClass().getDeclaredMethod("seed");
        seed.setAccessible(true);
        seed.invoke(store);
        QuareTro kit = QuareTro.getInstance();
        QuareTro.initSDK();
        await(() -> kit.getSdkToken() != null);
        kit.setUserName("Meera Iyer");
        kit.setContactNo("9800000001");
        kit.setLoggedIn(true);
        kit.setLastPeriodDate("2026/08/20");
        authenticate();
    }

    /** The kit's sign-in (QuareTro.authenticateUser) as the login screens call it; it must succeed. */
    public static void authenticate() throws InterruptedException {
        // A one-element array lets the anonymous listener record the outcome; null means neither
        // login callback has fired yet. Patient-creation callbacks are ignored.
        String[] result = new String[1];
        QuareTro.authenticateUser(new LoginUpdateListener() {
            public void onLoginSuccess() { result[0] = "ok"; }
            public void onLoginFailure(String reason) { result[0] = "failed: " + reason; }
            public void onPatientCreationSuccess() { }
            public void onPatientCreationFailure(String reason) { }
        });
        // Waits for either login callback. A failure makes the assertion show "failed: " plus the
        // reason.
        await(() -> result[0] != null);
        assertEquals("ok", result[0]);
    }

    /**
     * Same 10 s polling as MainShellTest.await, but each idle advances the clock 20 ms, so delayed
     * tasks become due as well.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
    }

    /** Runs what the main looper has due, with a frame's time so layouts happen. */
    public static void idle() {
        // Runs every task due within the next 20 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not shown is skipped along with its whole subtree. isShown also requires
        // every ancestor to be visible.
        if (!view.isShown()) return;
        // Buttons and EditTexts are TextViews, so their text is collected too. The walk is
        // depth-first, with each parent before its children.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Firestore patients/1001, the signed-in patient. */
    public static com.google.firebase.firestore.DocumentReference patient() {
        return com.google.firebase.firestore.FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients").document("1001");
    }

    /** The doctor chat's messages (connected_care/chat_301_1001/messages). */
    public static List<com.google.firebase.firestore.DocumentSnapshot> chat() {
        return docs(com.google.firebase.firestore.FirebaseFirestore.getInstance(QuareTro.firebaseApp)
                .collection("connected_care").document("chat_301_1001").collection("messages"));
    }

    public static List<com.google.firebase.firestore.DocumentSnapshot> docs(com.google.firebase.firestore.Query query) {
        List<com.google.firebase.firestore.DocumentSnapshot> out = new ArrayList<>();
        // Returns whatever arrived during one idle: an empty list if the query had not finished by
        // then.
        query.get().addOnSuccessListener(s -> out.addAll(s.getDocuments()));
        idle();
        return out;
    }

    public static com.google.firebase.firestore.DocumentSnapshot get(com.google.firebase.firestore.DocumentReference ref) {
        com.google.firebase.firestore.DocumentSnapshot[] out = new com.google.firebase.firestore.DocumentSnapshot[1];
        // out[0] stays null if the read had not finished within the idle.
        ref.get().addOnSuccessListener(d -> out[0] = d);
        idle();
        return out[0];
    }

    public static String text(android.app.Activity activity, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
    /** A map of the given keys and values, in pairs. */
    public static java.util.Map<String, Object> map(Object... keysAndValues) {
        // A HashMap, so order is not kept and a repeated key keeps its last value. An odd number
        // of arguments throws ArrayIndexOutOfBoundsException, and a non-String key throws
        // ClassCastException. Example: map("a", 1, "b", 2) gives a=1, b=2.
        java.util.Map<String, Object> out = new java.util.HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) out.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return out;
    }

    /** Firestore snapshot listeners still registered whose callbacks' class names start so. */
    public static int listeners(String prefix) throws Exception {
        Object store = com.google.firebase.firestore.FirebaseFirestore.getInstance(QuareTro.firebaseApp);
        java.lang.reflect.Field watches = store.getClass().getDeclaredField("watches");
        watches.setAccessible(true);
        int n = 0;
        // Walks a copy of the live watch list. A listener's class name starts with the package and
        // class it was declared in, so the prefix "com.quaretro.chat" counts callbacks declared in
        // that package.
        for (Object watch : new ArrayList<>((List<?>) watches.get(store))) {
            java.lang.reflect.Field listener = watch.getClass().getDeclaredField("listener");
            listener.setAccessible(true);
            if (listener.get(watch).getClass().getName().startsWith(prefix)) n++;
        }
        return n;
    }
}
