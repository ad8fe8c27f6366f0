/*
 * Checks the home tab shown after logIn(): the feed, the home cards and what each of them
 * launches, with a local BackendServer started before and stopped after every test and the
 * Firestore instance of the app's Firebase app. Tests start MainActivity through start(), take the
 * current fragment's view with shown(), and lay out RecyclerViews at a fixed size so rows exist as
 * child views before holders are searched by title. Each click is checked through the next started
 * intent, and the target activity is then built from that intent to show that it accepts it.
 */
package com.quaretro.content;

import static com.fenvedex.app.MainShellTest.await;
import static com.fenvedex.app.MainShellTest.logIn;
import static com.fenvedex.app.MainShellTest.shown;
import static com.fenvedex.app.MainShellTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvedex.app.MainActivity;
import com.fenvedex.backend.BackendServer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.quaretro.QuareTro;
import com.quaretro.chat.DoctorConsultationChatActivity;
import com.quaretro.misc.FragmentPlaceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import quaretro.com.quaretro.R;

/**
 * The kit's home tab after a login: the hospital group's feed, its cards and their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private BackendServer backend;
    /**
     * Clicks in these screens are checked through starts recorded on the application by next().
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = com.quaretro.KitSession.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * RecyclerView makes child views only during layout. Measuring at exactly 1080x20000 px and
     * laying out gives room for every row, so post() can find each holder among the children.
     */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /**
     * Searches only rows that are currently child views, matching titlePost text exactly; a
     * missing title fails with an AssertionError that names it.
     */
    private static FeedHolder post(RecyclerView feed, String title) {
        for (int i = 0; i < feed.getChildCount(); i++) {
            FeedHolder holder = (FeedHolder) feed.getChildViewHolder(feed.getChildAt(i));
            if (holder.titlePost.getText().toString().equals(title)) return holder;
        }
        throw new AssertionError("no post " + title);
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void feedShowsTheGroupsArticlesAndOpensThem() throws InterruptedException {
        // a post of another hospital group must stay out of this app's feed
        Map<String, Object> other = new HashMap<>();
        other.put("id", "other-1");
        // Group 7 differs from the group 12 that the login sets, so this post must be filtered
        // out.
        other.put("hospital_group_id", 7L);
        other.put("is_service", false);
        other.put("timestamp", 1700500000000L);
        other.put("title", "Another group's post");
        other.put("description", "Not for this app.");
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("sdk_feed").document("other-1").set(other);
        logIn();
        assertEquals(12, QuareTro.getInstance().getHospGroupId());
        MainActivity activity = start();
        assertEquals("Meera Iyer", ((TextView) shown(activity).getView().findViewById(R.id.tvProfileName)).getText().toString());
        // The list is laid out first so post() can find rows by title among its children.
        RecyclerView feed = laidOut(shown(activity).getView().findViewById(R.id.feed_recyclerView));
        // three articles and a video; the service and the other group's post are not in it
        assertEquals(4, feed.getAdapter().getItemCount());
        assertEquals("Tracking your cycle", post(feed, "Tracking your cycle").titlePost.getText().toString());

        // The article's outer card opens ArticleDetailActivity, which must show the same title and
        // the same date text as the feed row.
        post(feed, "Your first trimester").outerCard.performClick();
        Intent article = next();
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, article).setup().get();
        assertEquals("Your first trimester", ((TextView) detail.findViewById(R.id.titlePost)).getText().toString());
        assertEquals(post(feed, "Your first trimester").date.getText().toString(), ((TextView) detail.findViewById(R.id.date)).getText().toString());

        // The video post's thumbnail opens ViewVideoActivity. After idle() the YouTube view holds
        // the id taken from the post's link.
        post(feed, "Gentle prenatal stretches").thumbnailImage.performClick();
        Intent video = next();
        assertEquals(ViewVideoActivity.class.getName(), video.getComponent().getClassName());
        ViewVideoActivity player = Robolectric.buildActivity(ViewVideoActivity.class, video).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("prenatal-stretches", ((YouTubePlayerView) player.findViewById(R.id.youtube_view)).getVideoId());
        assertEquals("abc123", PostAdapter.extractYTId("https://youtu.be/abc123?t=5"));
        assertEquals("abc123", ArticleDetailActivity.extractYTId("https://youtu.be/abc123"));

        // the home view made again while the backend is gone: the feed is back and the failed doctor lookup closes its loader
        backend.stop();
        Fragment home = shown(activity);
        activity.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        // The latest dialog after the reattach is taken as the loader. The feed check also tests
        // that the adapter is non-null, since the rebuilt list may get its adapter only after its
        // data arrives.
        Dialog loader = ShadowDialog.getLatestDialog();
        await("loader closed", () -> !loader.isShowing());
        RecyclerView again = home.getView().findViewById(R.id.feed_recyclerView);
        await("feed again", () -> again.getAdapter() != null && again.getAdapter().getItemCount() == 4);
    }

    @Test
    public void cardsOpenServicesDialTheHubAndFollowTheAcceptedDoctor() throws InterruptedException {
        logIn();
        // home on a first launch with no stored patients makes the signed-in patient with her own period date
        QuareTro.getInstance().writePatientList(app, "patients", new ArrayList<>());
        FragmentPlaceActivity place = Robolectric.buildActivity(FragmentPlaceActivity.class, new Intent(app, FragmentPlaceActivity.class).putExtra("fragment", "none")).setup().get();
        place.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, HomeFragment.newInstance()).commitNow();
        // After commitNow the app holds a last period date, and the patient written as the first
        // list entry carries the same value.
        assertNotNull(QuareTro.getInstance().getLastPeriodDate());
        assertEquals(QuareTro.getInstance().getLastPeriodDate(), QuareTro.getInstance().readPatientList(app, "patients").get(0).last_period_date);
        MainActivity activity = start();
        View home = shown(activity).getView();
        // For this login the chat card becomes visible and the connect prompt stays GONE.
        await("doctor state", () -> home.findViewById(R.id.llChat).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.connectState).getVisibility());

        home.findViewById(R.id.llServiceListing).performClick();
        Intent services = next();
        assertEquals(ServiceListingActivity.class.getName(), services.getComponent().getClassName());
        ServiceListingActivity listing = Robolectric.buildActivity(ServiceListingActivity.class, services).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = laidOut(listing.findViewById(R.id.service_recyclerView));
        // The listing holds one item, the service that the home feed leaves out.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Antenatal class", post(list, "Antenatal class").titlePost.getText().toString());

        home.findViewById(R.id.llAppointments).performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The appointments card opens the dialer; getSchemeSpecificPart of the tel: URI is the
        // number itself.
        assertEquals("+911800000101", dial.getData().getSchemeSpecificPart());

        home.findViewById(R.id.lldocChat).performClick();
        assertEquals(DoctorConsultationChatActivity.class.getName(), next().getComponent().getClassName());
        // Here connectDoc opens the "chat" fragment, while in the no-doctor test it opens
        // "welcome".
        home.findViewById(R.id.connectDoc).performClick();
        assertEquals("chat", next().getStringExtra("fragment"));
    }

    @Test
    public void aNewUserWithNoConditionAndNoDoctor() throws InterruptedException {
        // This login has another phone number and name, with no condition and no doctor.
        logIn("9800000088", "Tara Nair");
        MainActivity activity = start();
        View home = shown(activity).getView();
        assertEquals("Tara Nair", ((TextView) home.findViewById(R.id.tvProfileName)).getText().toString());
        TextView manage = home.findViewById(R.id.tvManageProfile);
        assertEquals("Mark as Delivered", manage.getText().toString());
        // The click starts an activity for a result with reason "delivered". Building that host
        // from the intent must leave exactly one fragment in it.
        manage.performClick();
        Intent delivered = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("delivered", delivered.getStringExtra("reason"));
        FragmentPlaceActivity detail = Robolectric.buildActivity(FragmentPlaceActivity.class, delivered).setup().get();
        assertEquals(1, detail.getSupportFragmentManager().getFragments().size());

        // With no doctor, the connect prompt becomes visible and the chat card stays GONE.
        // connectDoc then opens the welcome fragment instead of the chat list.
        await("doctor state", () -> home.findViewById(R.id.connectState).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.llChat).getVisibility());
        home.findViewById(R.id.connectDoc).performClick();
        Intent welcome = next();
        assertEquals(FragmentPlaceActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals("welcome", welcome.getStringExtra("fragment"));
    }
}
