/*
 * Checks that starting the test process makes TestApp the application, initialises the default
 * FirebaseApp for the local project, and creates the QuareTro kit on that same FirebaseApp.
 */
package com.fenvedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;
import com.quaretro.QuareTro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void processStartInitialisesFirebaseAndTheKit() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TestApp);
        assertSame(RuntimeEnvironment.getApplication(), TestApp.getInstance());
        FirebaseApp app = FirebaseApp.getInstance();
        assertEquals("fenvedex-local", app.getOptions().getProjectId());
        assertNotNull(QuareTro.getInstance());
        // The kit uses the default Firebase app rather than one of its own.
        assertSame(app, QuareTro.firebaseApp);
    }
}
