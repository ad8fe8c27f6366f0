/*
 * Checks that model objects survive a Parceler round trip through an Android Parcel. Each value is
 * wrapped with Parcels.wrap, written, read back from position 0 and unwrapped by roundTrip. The
 * cases are a timeline event holding a report list, a plain list of reports, and a symptom
 * catalogue whose symptoms carry a presence flag.
 */
package com.quaretro.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The hand-written wrappers, as the screens use them: an event handed to the view and edit screens,
 * the reports list handed to health records, the symptom catalogue kept across a rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelsRoundTripTest {

    /**
     * Sets every field of a timeline event and puts the same Reports object into its list twice.
     */
    @Test
    public void aTimelineEventKeepsItsFieldsAndSharedReports() {
        GeneralTimelineItem item = new GeneralTimelineItem();
        item.key = "k1";
        item.id = "7";
        item.title = "Anomaly scan";
        item.about = "Level 2";
        item.doc_name = "Dr. Rao";
        item.doc_spec = "Radiology";
        item.location = "Central";
        item.time = "10:30 AM";
        item.event_type = 2;
        item.user_defined = true;
        item.is_public = true;
        item.show_date = false;
        item.timestamp = 1_700_000_000_000L;
        Reports scan = report("r1", 5L);
        item.reports = new ArrayList<>();
        item.reports.add(scan);
        // Adding one instance twice checks that a shared reference comes back shared rather than
        // as two separate copies.
        item.reports.add(scan);

        GeneralTimelineItem back = roundTrip(item);

        assertEquals("k1", back.key);
        assertEquals("7", back.id);
        assertEquals("Anomaly scan", back.getTitle());
        assertEquals("Level 2", back.about);
        assertEquals("Dr. Rao", back.doc_name);
        assertEquals("Radiology", back.doc_spec);
        assertEquals("Central", back.location);
        assertEquals("10:30 AM", back.time);
        assertEquals(2, back.getEvent_type());
        assertTrue(back.user_defined && back.is_public && !back.show_date);
        assertEquals(1_700_000_000_000L, back.getTimestamp());
        assertEquals(2, back.reports.size());
        // assertSame passes only if both positions hold the same unwrapped object.
        assertSame(back.reports.get(0), back.reports.get(1));
        assertEquals("scan.pdf", back.reports.get(0).fileName);

        // A default event comes back with a null reports list, not an empty one, and with
        // show_date still at its default of true.
        GeneralTimelineItem empty = roundTrip(new GeneralTimelineItem());
        assertNull(empty.reports);
        assertTrue(empty.show_date);
    }

    /**
     * The second report has a null key, checking that a missing key survives the round trip.
     */
    @Test
    public void aReportsListKeepsEachReport() {
        ArrayList<Reports> reports = new ArrayList<>();
        reports.add(report("r1", 5L));
        reports.add(report(null, 6L));

        List<Reports> back = roundTrip(reports);

        // Whole-list equality compares the elements with Reports.equals. The field checks after it
        // confirm each value, including the null key, individually.
        assertEquals(reports, back);
        Reports second = back.get(1);
        assertNull(second.key);
        assertEquals("gs://bucket/r.pdf", second.fileUrl);
        assertEquals("file:///r.jpg", second.imageUrl);
        assertEquals(6L, second.timestamp);
        assertEquals("health_drive", second.source);
        assertEquals("report", second.document_type);
        assertEquals(42L, second.messageUserId);
    }

    /**
     * One symptom is marked present and the other is left at its default, so both states of the
     * flag are checked after the round trip.
     */
    @Test
    public void symptomsKeepTheirPresence() {
        Symptoms category = new Symptoms();
        category.category = "Pain";
        category.symptoms = new ArrayList<>();
        Symptom cramps = new Symptom();
        cramps.symptom = "Cramps";
        cramps.setPresent(true);
        Symptom headache = new Symptom();
        headache.symptom = "Headache";
        category.symptoms.add(cramps);
        category.symptoms.add(headache);
        ArrayList<Symptoms> catalogue = new ArrayList<>();
        catalogue.add(category);

        List<Symptoms> back = roundTrip(catalogue);

        assertEquals("Pain", back.get(0).category);
        assertEquals("Cramps", back.get(0).symptoms.get(0).getSymptom());
        assertTrue(back.get(0).symptoms.get(0).isPresent());
        assertEquals("Headache", back.get(0).symptoms.get(1).getSymptom());
        assertEquals(false, back.get(0).symptoms.get(1).isPresent());
    }

    /**
     * Builds a report with fixed file, URL, source, type and user values; only the key and the
     * timestamp vary between calls.
     */
    private static Reports report(String key, long timestamp) {
        Reports report = new Reports();
        report.key = key;
        report.fileName = "scan.pdf";
        report.fileUrl = "gs://bucket/r.pdf";
        report.imageUrl = "file:///r.jpg";
        report.timestamp = timestamp;
        report.source = "health_drive";
        report.document_type = "report";
        report.messageUserId = 42L;
        return report;
    }

    /**
     * Writes the wrapped value as a Parcelable, rewinds, reads it back with this class's loader
     * and unwraps it. The finally block recycles the Parcel even if a step throws.
     */
    private static <T> T roundTrip(T value) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(Parcels.wrap(value), 0);
            // Without rewinding to 0, readParcelable would start reading at the end of the data
            // just written.
            parcel.setDataPosition(0);
            Parcelable read = parcel.readParcelable(ParcelsRoundTripTest.class.getClassLoader());
            return Parcels.unwrap(read);
        } finally {
            parcel.recycle();
        }
    }
}
