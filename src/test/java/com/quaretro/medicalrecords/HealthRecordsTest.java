/*
 * Drives the health records screen under Robolectric as a signed-in chat user and checks two
 * things: the grid on screen and the Firestore documents under patients/{userId}/reports. The
 * screen is reached through the welcome fragment's button. Uploads go through the floating action
 * menu and ChatJobs.attach. The tests then poll with await until the adapter count grows, read the
 * newest report back through reports(), and follow row clicks to the activity each click starts.
 * Each test gets its own user id in the @Before step, so reports written by one test do not show
 * up in another test's collection.
 */
package com.quaretro.medicalrecords;

import static com.quaretro.KitSession.await;
import static com.quaretro.chat.ChatJobs.row;
import static com.quaretro.chat.ChatJobs.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.quaretro.chat.ChatJobs;
import com.quaretro.misc.FragmentPlaceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import quaretro.com.quaretro.R;

/** The health records (patients/{id}/reports): sections, uploads of scans, prescriptions and reports, preview, PDF. */
@RunWith(RobolectricTestRunner.class)
public class HealthRecordsTest {

    /**
     * Numeric id of the signed-in user; it names the patients/{id} document whose reports
     * subcollection every test reads and writes.
     */
    private long userId;

    @Before
    public void signedIn() {
        // Adds the nanosecond clock modulo 100000 to 7000. For example, a clock value ending in
        // 123456 gives 23456 + 7000 = 30456.
        userId = 7000 + System.nanoTime() % 100000;
        // Signs in as this user before any screen is built, with a chat id formed from the fixed
        // prefix and the same id.
        ChatJobs.signedIn(userId, "chat_301_" + userId);
    }

    /**
     * Fetches the user's reports once, ordered by timestamp descending, so index 0 is always the
     * latest upload. The one-slot array lets the success lambda hand the snapshot out, and await
     * blocks until it is set.
     */
    private List<DocumentSnapshot> reports() throws InterruptedException {
        QuerySnapshot[] q = new QuerySnapshot[1];
        store().collection("patients").document(String.valueOf(userId)).collection("reports")
                .orderBy("timestamp", Query.Direction.DESCENDING).get().addOnSuccessListener(r -> q[0] = r);
        await(() -> q[0] != null);
        return q[0].getDocuments();
    }

    /**
     * Polls the activity's shadow until it has started another activity and returns that intent.
     * Each read removes the intent from the shadow's queue, so a second call waits for the next
     * launch.
     */
    private static Intent started(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Builds the fragment host showing the welcome fragment, taps its health-records button, and
     * checks that the launched intent targets HealthRecordsActivity. It then builds that activity
     * from the very same intent, so whatever extras the welcome screen put in reach it.
     */
    private static HealthRecordsActivity openFromWelcome() throws InterruptedException {
        FragmentPlaceActivity welcome = Robolectric.buildActivity(FragmentPlaceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FragmentPlaceActivity.class).putExtra("fragment", "welcome")).setup().get();
        welcome.findViewById(R.id.btnhealthrecords).performClick();
        Intent open = started(welcome);
        assertEquals(HealthRecordsActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(HealthRecordsActivity.class, open).setup().get();
    }

    /**
     * Uploads a scan and then a PDF report, checking for each the stored fields, the grid row, and
     * where a tap on the row leads.
     */
    @Test
    public void uploadedScanAndReportShowInTheSectionAndOpen() throws Exception {
        HealthRecordsActivity records = openFromWelcome();
        RecyclerView grid = records.findViewById(R.id.recyclerViewRecords);
        // Before any upload, the empty-state layout is shown.
        assertEquals(View.VISIBLE, records.findViewById(R.id.layout_empty).getVisibility());

        records.findViewById(R.id.fab).performClick();
        records.findViewById(R.id.fab_scans).performClick();
        ChatJobs.attach(records, R.id.add_image, "image/*", ChatJobs.pickable("scan.png", 0, Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)), true);
        // Two rows appear for one upload because a section header takes row 0 and the scan takes
        // row 1.
        await(() -> grid.getAdapter().getItemCount() == 2);
        DocumentSnapshot scan = reports().get(0);
        // A 300 by 400 bitmap is below the size limits, so the stored image keeps exactly those
        // dimensions.
        assertArrayEquals("an image within the limits is kept as it is", new int[]{300, 400}, ChatJobs.storedSize((String) scan.get("imageUrl")));
        assertEquals("scan", scan.get("document_type"));
        assertEquals("health_drive", scan.get("source"));
        assertEquals(View.GONE, records.findViewById(R.id.layout_empty).getVisibility());
        // Row 0 is the section header showing the year label. Row 1 is the scan, whose PDF badge
        // stays hidden and whose uploader is shown as You.
        assertEquals("2019", ((TextView) row(grid, 0).findViewById(R.id.section_text)).getText().toString());
        assertEquals(View.GONE, row(grid, 1).findViewById(R.id.tvPdf).getVisibility());
        assertEquals("You", ((TextView) row(grid, 1).findViewById(R.id.title)).getText().toString());
        row(grid, 1).findViewById(R.id.image).performClick();
        // An image tap starts PreviewActivity directly, with the stored imageUrl as the ImageURL
        // extra. Building the preview checks that it can start from that intent.
        Intent preview = shadowOf(records).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(scan.get("imageUrl"), preview.getStringExtra("ImageURL"));
        Robolectric.buildActivity(PreviewActivity.class, preview).setup();

        // A short pause before the second upload, so its timestamp sorts after the scan's in
        // reports().
        Thread.sleep(2);
        records.findViewById(R.id.fab).performClick();
        records.findViewById(R.id.fab_reports).performClick();
        // A 4096-byte PDF picked through the file attachment button of the reports entry.
        ChatJobs.attach(records, R.id.add_file, "application/pdf", ChatJobs.pickable("blood-test.pdf", 4096, null), true);
        // Three rows: the header plus two items. The new report sits at row 1, since items under a
        // section are shown newest first.
        await(() -> grid.getAdapter().getItemCount() == 3);
        DocumentSnapshot report = reports().get(0);
        assertEquals("report", report.get("document_type"));
        assertEquals("blood-test.pdf", report.get("fileName"));
        View pdf = row(grid, 1);
        assertEquals(View.VISIBLE, pdf.findViewById(R.id.tvPdf).getVisibility());
        assertEquals("You", ((TextView) pdf.findViewById(R.id.title)).getText().toString());
        pdf.findViewById(R.id.image).performClick();
        // The PDF tap launches a chooser, and its EXTRA_INTENT holds the real ACTION_VIEW intent.
        // That intent's URI uses the app's FileProvider authority. started() polls, so a launch
        // that happens after the click returns is still caught.
        Intent view = started(records).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.quaretro.fileprovider", view.getData().getAuthority());
    }

    /**
     * Tries two prescription PDFs. The first is 20*1024*1024+1 bytes and is refused with a toast.
     * The second is exactly 20*1024*1024 bytes and is accepted, which shows the 20 MB limit
     * includes its boundary.
     */
    @Test
    public void prescriptionOver20MbIsRefusedAndAPdfOneIsKept() throws Exception {
        HealthRecordsActivity records = openFromWelcome();
        records.findViewById(R.id.fab).performClick();
        records.findViewById(R.id.fab_prescriptions).performClick();
        ChatJobs.attach(records, R.id.add_file, "application/pdf", ChatJobs.pickable("big.pdf", 20L * 1024 * 1024 + 1, null), false);
        assertEquals("File size cannot be greater than 20 MB", ShadowToast.getTextOfLatestToast());
        // Clearing the toast lets the later assertNull prove that the accepted upload raised no
        // toast.
        ShadowToast.reset();

        // Each pick starts again from the FAB menu and its prescriptions entry.
        records.findViewById(R.id.fab).performClick();
        records.findViewById(R.id.fab_prescriptions).performClick();
        ChatJobs.attach(records, R.id.add_file, "application/pdf", ChatJobs.pickable("rx.pdf", 20L * 1024 * 1024, null), true);
        RecyclerView grid = records.findViewById(R.id.recyclerViewRecords);
        await(() -> grid.getAdapter().getItemCount() == 2);
        assertNull(ShadowToast.getTextOfLatestToast());
        List<DocumentSnapshot> kept = reports();
        // Exactly one document, so the oversized file never reached Firestore.
        assertEquals(1, kept.size());
        assertEquals("prescription", kept.get(0).get("document_type"));
        assertEquals("rx.pdf", kept.get(0).get("fileName"));
    }

    /**
     * First checks that a destroyed screen no longer reacts to Firestore changes. Then checks that
     * tapping a report whose file cannot be downloaded hides the loading dialog and shows a
     * failure toast.
     */
    @Test
    public void aClosedScreenStopsListeningAndAPdfThatCannotBeFetchedHidesTheLoader() throws Exception {
        // Opens the activity directly, with an empty Parceler-wrapped list under the reports
        // extra, rather than through the welcome screen.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HealthRecordsActivity.class)
                .putExtra("reports", org.parceler.Parcels.wrap(new java.util.ArrayList<>()));
        org.robolectric.android.controller.ActivityController<HealthRecordsActivity> closed = Robolectric.buildActivity(HealthRecordsActivity.class, open).setup();
        // The empty-state view is kept from the first instance so it can be inspected after that
        // instance is destroyed.
        View empty = closed.get().findViewById(R.id.layout_empty);
        closed.pause().stop().destroy();
        store().collection("patients").document(String.valueOf(userId)).collection("reports").document("gone")
                .set(com.quaretro.KitSession.map("key", "gone", "fileUrl", "gs://bucket/gone.pdf", "fileName", "gone", "timestamp", 5L));
        // Lets pending work run, so a listener still attached to the destroyed screen would have
        // had its chance to hide the empty view.
        com.quaretro.KitSession.idle();
        assertEquals("a closed screen is left alone", View.VISIBLE, empty.getVisibility());

        // A second instance built from the same intent does pick up the written report, giving a
        // header and one row.
        HealthRecordsActivity records = Robolectric.buildActivity(HealthRecordsActivity.class, open).setup().get();
        RecyclerView grid = records.findViewById(R.id.recyclerViewRecords);
        await(() -> grid.getAdapter().getItemCount() == 2);
        row(grid, 1).findViewById(R.id.image).performClick();
        // The dialog shown while fetching is dismissed once the download fails; the toast is
        // checked only after that.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Download failed.Please try again", ShadowToast.getTextOfLatestToast());
    }
}
