package com.quaretro.vitals;

import static com.quaretro.KitSession.await;
import static com.quaretro.KitSession.idle;
import static com.quaretro.KitSession.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenvedex.backend.BackendServer;
import com.quaretro.KitSession;
import com.quaretro.QuareTro;
import com.quaretro.util.Utils;
import com.quaretro.views.slots.TagFlowLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import quaretro.com.quaretro.R;

/**
 * Symptoms by day: one tab per day since the last period, the backend's categories as tags, tags
 * saved for a day and shown selected again when the day is reopened.
 */
@RunWith(RobolectricTestRunner.class)
public class SymptomsTest {

    /**
     * One backend per test: it is started in setUp and stopped in tearDown.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = KitSession.startBackend();
        KitSession.signIn();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void tagsSavedForADayAreShownAgain() throws Exception {
        SymptomsActivity symptoms = Robolectric.buildActivity(SymptomsActivity.class).setup().get();
        ViewPager pager = symptoms.findViewById(R.id.pager);
        // The adapter and the tags arrive asynchronously from the backend, so the test polls until
        // the Headache tag view exists on the shown page.
        await(() -> pager.getAdapter() != null && tags(pager, "Headache") != null);
        long lpd = new SimpleDateFormat("yyyy-MM-dd").parse(QuareTro.getInstance().getLastPeriodDate()).getTime();
        // The last period is parsed at local midnight and toDays truncates, so this counts whole
        // days. For example, a last period ten days ago gives ten tabs, with tab 0 being nine days
        // ago and the last tab being today.
        int days = (int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - lpd);
        assertEquals(days, pager.getAdapter().getCount());
        assertEquals(days - 1, pager.getCurrentItem());
        // Titles hold only the day of the month, so the last tab reads today's date and tab 0 the
        // date days - 1 days back.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DATE)), pager.getAdapter().getPageTitle(days - 1));
        Calendar back = Calendar.getInstance();
        back.add(Calendar.DATE, -(days - 1));
        assertEquals(String.valueOf(back.get(Calendar.DATE)), pager.getAdapter().getPageTitle(0));
        assertEquals(new SimpleDateFormat("MMM").format(new Date()), ((TextView) symptoms.findViewById(R.id.tvsympMonth)).getText().toString());
        List<String> shown = texts(current(pager));
        // containsAll ignores order and extra categories; the list is printed as the failure
        // message.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Body", "Cramps", "Digestion", "Nausea")));

        View save = symptoms.findViewById(R.id.save_tags);
        // Save stays disabled until a tag has been toggled.
        assertFalse(save.isEnabled());
        tags(pager, "Headache").performClick();
        tags(pager, "Heartburn").performClick();
        tags(pager, "Nausea").performClick();
        // Nausea is clicked twice, selected then unselected, so it is saved as false rather than
        // left out, as the check on the stored day shows.
        tags(pager, "Nausea").performClick();
        assertTrue(save.isEnabled());
        save.performClick();
        // The stored map is keyed by today's day stamp as a decimal string.
        String today = String.valueOf(Utils.getDateTimeStamp());
        // Saving is asynchronous, so the test polls until today's entry appears in the backend
        // document.
        await(() -> stored() != null && stored().get(today) != null);
        Map<?, ?> day = (Map<?, ?>) stored().get(today);
        assertEquals(Boolean.TRUE, day.get("Headache"));
        assertEquals(Boolean.TRUE, day.get("Heartburn"));
        assertEquals(Boolean.FALSE, day.get("Nausea"));
        assertTrue(QuareTro.getInstance().isSymptomLogged());
        await(() -> !KitSession.chat().isEmpty());
        assertEquals("Meera Iyer has logged Symptoms", ((String) KitSession.chat().get(0).get("messageText")));

        // A new activity must read the selections back from storage, not from the first activity's
        // views.
        SymptomsActivity again = Robolectric.buildActivity(SymptomsActivity.class).setup().get();
        ViewPager pager2 = again.findViewById(R.id.pager);
        await(() -> pager2.getAdapter() != null && tags(pager2, "Headache") != null);
        assertTrue(tags(pager2, "Headache").isSelected());
        assertTrue(tags(pager2, "Heartburn").isSelected());
        assertFalse(tags(pager2, "Nausea").isSelected());
        // Cramps was never touched, so it starts unselected.
        assertFalse(tags(pager2, "Cramps").isSelected());
        // the day before has nothing selected
        pager2.setCurrentItem(days - 2);
        // idle runs the pending main-looper work, so the pager can attach the fragment for the day
        // before.
        idle();
        await(() -> tags(pager2, "Headache") != null);
        assertFalse(tags(pager2, "Headache").isSelected());

        // on the day of the last period itself, today has its tab
        QuareTro.getInstance().setLastPeriodDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        ViewPager first = Robolectric.buildActivity(SymptomsActivity.class).setup().get().findViewById(R.id.pager);
        await(() -> first.getAdapter() != null);
        assertEquals(1, first.getAdapter().getCount());
        assertEquals(0, first.getCurrentItem());
    }

    // ---- helpers

    /** The page of the day the pager shows, found by its fragment's day argument. */
    private static View current(ViewPager pager) {
        Calendar want = Calendar.getInstance();
        // Maps the pager position to a date. The offset is 0 for the last tab (today), -1 for the
        // one before, and so on.
        want.add(Calendar.DATE, pager.getCurrentItem() - (pager.getAdapter().getCount() - 1));
        long key = Utils.getDateTimeStampFromDate(want.getTime());
        // ViewPager keeps neighbouring pages alive, so several SymptomsTrackerFragment instances
        // can be attached. Comparing their day argument through the same getDateTimeStampFromDate
        // picks the one on screen, and fragments without a view are skipped.
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) pager.getContext()).getSupportFragmentManager().getFragments()) {
            if (f instanceof SymptomsTrackerFragment && f.getView() != null
                    && Utils.getDateTimeStampFromDate(new Date(f.getArguments().getLong("day"))) == key) {
                return f.getView();
            }
        }
        // Null while the page has not been created yet; callers poll through await.
        return null;
    }

    /**
     * Looks only at rows the RecyclerView has laid out as children, matching tag text exactly.
     * Null lets await keep polling until the list is filled.
     */
    private static View tags(ViewPager pager, String name) {
        View page = current(pager);
        if (page == null) return null;
        RecyclerView list = page.findViewById(R.id.rvSymptoms);
        if (list == null || list.getAdapter() == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TagFlowLayout tags = list.getChildAt(i).findViewById(R.id.symptoms_tags);
            for (int t = 0; t < tags.getChildCount(); t++) {
                if (name.equals(((TextView) tags.getChildAt(t)).getText().toString())) return tags.getChildAt(t);
            }
        }
        return null;
    }

    private static Map<String, Object> stored() {
        // Null until the document exists, which is why the awaits check stored() for null first.
        return KitSession.get(KitSession.patient().collection("tracker").document("symptom")).getData();
    }
}
