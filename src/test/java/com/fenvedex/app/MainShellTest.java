/*
 * Robolectric tests that drive MainActivity after a simulated login, against a BackendServer that
 * is started before each test and stopped after it. The static helpers are reused by other tests.
 * logIn runs the kit's hand-shake, fills the app's and the kit's stored user fields, then runs the
 * kit's sign-in. start builds the activity, tap selects a bottom-navigation item, and shown
 * returns the single visible fragment. Each helper that changes the UI idles the main looper
 * afterwards, so fragment transactions and posted callbacks have finished before any assertion
 * reads state.
 */
package com.fenvedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.fenvedex.app.ui.FragmentPlaceActivity;
import com.fenvedex.backend.BackendServer;
import com.google.firebase.firestore.FirebaseFirestore;
import com.quaretro.QuareTro;
import com.quaretro.chat.ChatGroupListFragment;
import com.quaretro.content.HomeFragment;
import com.quaretro.healthprofile.HealthProfileActivity;
import com.quaretro.misc.WelcomeFragment;
import com.quaretro.models.Hospital;
import com.quaretro.timeline.TimelineFragment;
import com.quaretro.vitals.HealthTrackerFragment;
import com.quaretro.vitals.VitalsInfoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The main shell after a login: tabs, child-screen commands, the profile menu, the update check.
 */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    /**
     * Created fresh for every test and stopped after it, so each test starts from the backend's
     * seed data.
     */
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Returns once the server is bound on the API_URL port. KitSession retries a busy port
        // before giving up.
        backend = com.quaretro.KitSession.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Polls done every 5 ms and runs the main looper's due tasks between polls, so callbacks
     * posted from network replies get delivered. Fails with the message what after 10 seconds. For
     * example, a condition that turns true on the third poll returns after about 15 ms plus idle
     * time.
     */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            // The deadline is checked before each sleep, so a condition that never holds fails at
            // 10 s instead of looping forever.
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(5);
            // idle runs only tasks already due and does not advance the looper clock, unlike
            // KitSession.idle.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What OtpFragment does after /user/login for the seed's user: both stores, then the kit's sign-in. */
    public static void logIn() throws InterruptedException {
        logIn("9800000001", "Meera Iyer");
    }

    /**
     * Whatever phone is passed, user id 1001 is written to both stores; only the name and phone
     * vary. authenticate runs last, after the token exists and both stores are filled.
     */
    public static void logIn(String phone, String name) throws InterruptedException {
        QuareTro.initSDK();
        // initSDK is asynchronous: the token appears only after the hand-shake reply, which this
        // wait lets the looper deliver.
        await("hand-shake", () -> QuareTro.getInstance().getSdkToken() != null);
        TestApp.getInstance().setAccessToken("app-token");
        TestApp.getInstance().setUserName(name);
        TestApp.getInstance().setContactNo(phone);
        TestApp.getInstance().setLoggedIn(true);
        TestApp.getInstance().setUserId(1001);
        QuareTro kit = QuareTro.getInstance();
        kit.setUserName(name);
        kit.setContactNo(phone);
        kit.setLoggedIn(true);
        kit.setUserId(1001);
        kit.setLastPeriodDate("2026-08-20");
        // Asserts the sign-in reported success, so a test fails here if the backend refuses the
        // user.
        com.quaretro.KitSession.authenticate();
    }

    public static MainActivity start() {
        // setup runs create, start and resume and makes the window visible. The following idle
        // completes fragment transactions committed during those callbacks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the only fragment that is not hidden, or null if all are hidden. The assertion fails
     * as soon as a second visible one turns up, which checks the shell's show/hide rule. Example:
     * eight fragments with only TimelineFragment visible return that fragment.
     */
    public static Fragment shown(MainActivity activity) {
        Fragment found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                assertNull("two fragments shown", found);
                found = f;
            }
        }
        return found;
    }

    private static void tap(MainActivity activity, int itemId) {
        // setSelectedItemId fires the navigation listener just as a user's tap would.
        activity.bottomNavigationView.setSelectedItemId(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsSwitchBetweenTheEightScreens() throws InterruptedException {
        logIn();
        // The controller is kept so the activity can be recreated later in this test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Eight fragments right after start means the shell adds every screen up front and
        // switches tabs by hiding and showing them.
        assertEquals(8, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(shown(activity) instanceof HomeFragment);

        tap(activity, R.id.nav_chat);
        // the seed's doctor has accepted the user
        assertTrue(shown(activity) instanceof ChatGroupListFragment);
        tap(activity, R.id.nav_anc);
        assertTrue(shown(activity) instanceof TimelineFragment);
        // recreated (a rotation): the eight screens come back once, on the same tab
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(shown(activity) instanceof TimelineFragment);
        tap(activity, R.id.nav_vitals);
        assertTrue(shown(activity) instanceof VitalsInfoFragment);
        tap(activity, R.id.nav_profile);
        assertTrue(shown(activity) instanceof HealthProfileActivity);
        tap(activity, R.id.bottom_home);
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void chatTabWelcomesAUserNoDoctorHasAccepted() throws InterruptedException {
        // A different phone from the default user, whom the backend has no accepted doctor for.
        logIn("9800000077", "Nila Das");
        MainActivity activity = start();
        // Waits for the home screen's connectState view to appear, meaning the doctor status has
        // loaded, so the chat tab chooses its screen from that status.
        await("doctor state", () -> ((HomeFragment) shown(activity)).getView().findViewById(quaretro.com.quaretro.R.id.connectState).isShown());
        tap(activity, R.id.nav_chat);
        assertTrue(shown(activity) instanceof WelcomeFragment);
    }

    @Test
    public void vitalsTabShowsTheTrackerOnceSomethingIsLoggedAndChildScreensSwitchTabs() throws InterruptedException {
        logIn();
        MainActivity activity = start();
        tap(activity, R.id.nav_vitals);
        Fragment info = shown(activity);
        assertTrue(info instanceof VitalsInfoFragment);
        // the info screen's start button asks the shell for the tracker
        info.getView().findViewById(quaretro.com.quaretro.R.id.btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof HealthTrackerFragment);

        // Leaving the vitals tab and setting weightLogged before returning checks that vitals now
        // opens the tracker directly, skipping the info screen.
        tap(activity, R.id.bottom_home);
        QuareTro.getInstance().setWeightLogged(true);
        tap(activity, R.id.nav_vitals);
        assertTrue(shown(activity) instanceof HealthTrackerFragment);

        // "reload" rebuilds every screen and returns home
        Fragment oldHome = activity.getSupportFragmentManager().findFragmentByTag("1");
        activity.showContent("reload");
        shadowOf(Looper.getMainLooper()).idle();
        // Still eight after the reload, so the old screens were removed rather than kept next to
        // the new ones.
        assertEquals(8, activity.getSupportFragmentManager().getFragments().size());
        Fragment home = shown(activity);
        assertTrue(home instanceof HomeFragment);
        assertTrue(home != oldHome);
    }

    @Test
    public void profileTabHasTheInfoMenuThatOpensTheProfile() throws InterruptedException {
        logIn();
        MainActivity activity = start();
        tap(activity, R.id.nav_profile);
        // invalidateOptionsMenu plus idle rebuilds the options menu, so it reflects the tab now
        // selected.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_info));
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_info));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FragmentPlaceActivity.class.getName(), next.getComponent().getClassName());
        // The "fragment" extra picks which screen FragmentPlaceActivity hosts.
        assertEquals("profile", next.getStringExtra("fragment"));

        tap(activity, R.id.bottom_home);
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // On the home tab the info item is absent from the menu.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_info));
    }

    @Test
    public void hospitalPickWithNoPatientDocumentOrAChatAlreadyThereClosesTheLoader() throws InterruptedException {
        logIn();
        // Hosts the profile screen directly in FragmentPlaceActivity, without the main shell.
        FragmentPlaceActivity place = Robolectric.buildActivity(FragmentPlaceActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), FragmentPlaceActivity.class).putExtra("fragment", "profile")).setup().get();
        Hospital hospital = new Hospital();
        hospital.hospital_id = 501;
        hospital.name = "Cradle Central Hospital";
        // First pick, with no patients/1001 document in Firestore yet: the loader dialog must end
        // up dismissed.
        place.onListFragmentInteraction(hospital);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Writes patients/1001 with one entry in chat_groups, so the second pick takes the path
        // where a chat already exists.
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients").document("1001").set(Collections.singletonMap(
                "chat_groups", Collections.singletonList(Collections.singletonMap("chat_id", "c1_support"))));
        place.onListFragmentInteraction(hospital);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // In both cases the screen stays open.
        assertFalse(place.isFinishing());
    }

    @Test
    public void updateCheckFindsNoPlayStoreAndStartsNoFlow() throws Exception {
        logIn();
        MainActivity activity = start();
        // Makes its own update lookup, like the one the activity runs, so the test has a Task to
        // wait on.
        com.google.android.gms.tasks.Task<?> lookup =
                com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(activity).getAppUpdateInfo();
        await("update lookup", lookup::isComplete);
        // without the Play Store the lookup fails and no update flow is started
        assertEquals(com.google.android.play.core.install.model.InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND,
                ((com.google.android.play.core.install.InstallException) lookup.getException()).getErrorCode());
        // Nothing started for a result, so no update flow was launched.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // No snackbar appeared either.
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text));
    }
}
