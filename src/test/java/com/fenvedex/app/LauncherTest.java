package com.fenvedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.fenvedex.app.ui.AuthActivity;
import com.fenvedex.app.ui.AuthFragment;
import com.fenvedex.backend.BackendServer;
import com.quaretro.QuareTro;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * The app as a person starts it: the launcher the manifest names, over the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private BackendServer backend;

    @Before
    public void startBackend() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        int port = Uri.parse(context.getString(R.string.API_URL)).getPort();
        backend = BackendServer.start(port, Paths.get(BackendServer.DEFAULT_SEED));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void launcherShowsTheSignInScreenAfterTheKitsHandShake() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(AuthActivity.class.getName(), launch.getComponent().getClassName());

        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, launch).setup().get();
        long end = System.currentTimeMillis() + 10_000;
        while (QuareTro.getInstance().getSdkToken() == null) {
            assertTrue("no hand-shake", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_auth) instanceof AuthFragment);
        TextView start = activity.findViewById(R.id.btnConnect);
        assertTrue(start.isShown());
        assertEquals(activity.getString(R.string.auth_start), start.getText().toString());
        // a failed hand-shake would have opened the kit's error screen
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
