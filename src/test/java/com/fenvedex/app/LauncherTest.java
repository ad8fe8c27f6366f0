/*
 * Starts the app as its launcher entry would and checks the first screen in three cases: a
 * successful kit hand-shake, a kit already logged in, and a hand-shake the backend refuses. Each
 * test runs against a BackendServer started before it and stopped after it. The hand-shake
 * finishes asynchronously, so tests poll the kit's SDK token or the started-activity queue while
 * idling the main looper. show and print write out the visible texts and a screenshot of the first
 * screen.
 */
package com.fenvedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvedex.app.ui.AuthActivity;
import com.fenvedex.app.ui.AuthFragment;
import com.fenvedex.backend.BackendServer;
import com.quaretro.QuareTro;
import com.quaretro.misc.ErrorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app as a person starts it: the launcher the manifest names, over the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Started per test; the refused-hand-shake test empties its app registry to make the
     * hand-shake fail.
     */
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = com.quaretro.KitSession.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Also README's start command: prints what the first screen shows and saves target/start-screen.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherShowsTheSignInScreenAfterTheKitsHandShake() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry has to resolve to AuthActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(AuthActivity.class.getName(), launch.getComponent().getClassName());

        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, launch).setup().get();
        // The same 10-second polling as AccountJobsTest.waitFor, written inline.
        long end = System.currentTimeMillis() + 10_000;
        while (QuareTro.getInstance().getSdkToken() == null) {
            assertTrue("no hand-shake", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // After the hand-shake, the auth host shows AuthFragment in its container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_auth) instanceof AuthFragment);
        TextView start = activity.findViewById(R.id.btnConnect);
        assertTrue(start.isShown());
        assertEquals(activity.getString(R.string.auth_start), start.getText().toString());
        // a failed hand-shake would have opened the kit's error screen
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Drawing produces real pixels only because the test runs in NATIVE graphics mode.
        show(activity, "target/start-screen.png");
    }

    @Test
    public void aLoggedInKitGoesStraightToMain() throws Exception {
        // With the logged-in flag set before creation, AuthActivity skips sign-in during setup.
        QuareTro.getInstance().setLoggedIn(true);
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // Read from the activity's own shadow, since main was started during setup.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedHandShakeShowsTheErrorScreen() throws Exception {
        // With no registered apps, the backend refuses the kit's hand-shake.
        backend.data.apps.clear();
        Robolectric.buildActivity(AuthActivity.class).setup();
        AccountJobsTest.waitFor("error screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent error = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertEquals(screen.getString(R.string.sdk_failure_title), AccountJobsTest.text(screen, R.id.error_title));
        // A refused hand-shake stores no SDK token.
        assertNull(QuareTro.getInstance().getSdkToken());
    }

    /** Prints the texts the screen shows, top to bottom, and draws it into a PNG. */
    static void show(Activity activity, String png) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        print(root);
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // Quality 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void print(View view) {
        // Hidden views are skipped along with all their children, and TextViews with empty text
        // are left out.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
