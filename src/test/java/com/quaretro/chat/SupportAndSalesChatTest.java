/*
 * Covers the patient chats other than the doctor chat under Robolectric against the shared
 * Firestore store: the care managers' support chat reached from the welcome screen through the
 * hospital list, the sales chat, and the chat list that links to all three chat screens. Setup
 * signs in a fresh user with a generated chat id, sets hospital group 12 and writes that user's
 * patients document, which the chat list test later updates. The helpers read messages and
 * last_read markers back from Firestore so each test can match what a screen sent against where it
 * was stored, and started() waits for the next launched activity.
 */
package com.quaretro.chat;

import static com.quaretro.KitSession.await;
import static com.quaretro.chat.ChatJobs.row;
import static com.quaretro.chat.ChatJobs.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.quaretro.QuareTro;
import com.quaretro.misc.FragmentPlaceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quaretro.com.quaretro.R;

/** The care managers' (support) chat, the relationship manager's (sales) chat and the chat list. */
@RunWith(RobolectricTestRunner.class)
public class SupportAndSalesChatTest {

    private long userId;
    private String chatId;

    @Before
    public void signedIn() {
        // Derived from System.nanoTime() so each test gets its own user, patients document and
        // chat ids.
        userId = 5000 + System.nanoTime() % 100000;
        // The base chat id. The sales chat appends "_sales" to it, and the chat list's first row
        // reads its messages.
        chatId = "chat_301_" + userId;
        ChatJobs.signedIn(userId, chatId);
        // Hospital group 12 is the group whose hospitals the welcome screen loads.
        QuareTro.getInstance().setHospGroupId(12);
        Map<String, Object> patient = new HashMap<>();
        patient.put("user_id", userId);
        // The patients document is created here because the chat list test calls update() on it,
        // and a Firestore update fails on a missing document.
        store().collection("patients").document(String.valueOf(userId)).set(patient);
    }

    /**
     * Polls getNextStartedActivity until a start is recorded, so clicks whose launch waits for a
     * load still yield their intent.
     */
    private static Intent started(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static List<DocumentSnapshot> messages(String chat) throws InterruptedException {
        QuerySnapshot[] q = new QuerySnapshot[1];
        store().collection("connected_care").document(chat).collection("messages").orderBy("created_at").get()
                .addOnSuccessListener(r -> q[0] = r);
        await(() -> q[0] != null);
        return q[0].getDocuments();
    }

    /**
     * A missing last_read document maps to "" so that await, which waits for non-null, still ends.
     */
    private static Object lastRead(long user, String chat) throws InterruptedException {
        Object[] key = new Object[1];
        store().collection("patients").document(String.valueOf(user)).collection("last_read").document(chat).get()
                .addOnSuccessListener(d -> key[0] = d.exists() ? d.get("key") : "");
        await(() -> key[0] != null);
        return key[0];
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEditText)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void careManagersChatIsCreatedFromTheHospitalListThenReopened() throws Exception {
        // Both values are set to 0 before the welcome screen is built, which then waits for its
        // progress bar to go GONE.
        QuareTro.getInstance().setDoctorId(0);
        QuareTro.getInstance().setDoctorAcceptStatus(0);
        // FragmentPlaceActivity picks the fragment to show from the "fragment" extra: "welcome"
        // here, and "hospital_list" and "chat" elsewhere in these tests.
        FragmentPlaceActivity welcome = Robolectric.buildActivity(FragmentPlaceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FragmentPlaceActivity.class).putExtra("fragment", "welcome")).setup().get();
        await(() -> welcome.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // the welcome view made again loads the group's hospitals again, in place of the first ones
        Fragment shown = welcome.getSupportFragmentManager().findFragmentByTag("current_fragment");
        // Detach then attach rebuilds the fragment's view. A count of 1 from KitSession.listeners
        // for WelcomeFragment's inner classes shows the reload left no earlier registration
        // behind.
        welcome.getSupportFragmentManager().beginTransaction().detach(shown).commitNow();
        welcome.getSupportFragmentManager().beginTransaction().attach(shown).commitNow();
        await(() -> welcome.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(1, com.quaretro.KitSession.listeners(com.quaretro.misc.WelcomeFragment.class.getName() + "$"));
        // With no support chat yet, btnRM opens the hospital list rather than a chat.
        welcome.findViewById(R.id.btnRM).performClick();
        Intent pick = started(welcome);
        assertEquals("hospital_list", pick.getStringExtra("fragment"));

        FragmentPlaceActivity hospitals = Robolectric.buildActivity(FragmentPlaceActivity.class, pick).setup().get();
        // The hospital list fragment's root view is the RecyclerView itself. It holds two
        // hospitals for group 12.
        RecyclerView list = (RecyclerView) hospitals.getSupportFragmentManager().findFragmentByTag("current_fragment").getView();
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        String hospital = ((TextView) first.findViewById(R.id.hospital_name)).getText().toString();
        // A click on a hospital opens SupportChatActivity with a chat id ending in "_support" and
        // that hospital's name, which the header shows after "Care Managers - ".
        first.performClick();
        Intent open = started(hospitals);
        assertEquals(SupportChatActivity.class.getName(), open.getComponent().getClassName());
        String supportId = open.getStringExtra("chat_id");
        assertTrue(supportId.endsWith("_support"));
        assertEquals(hospital, open.getStringExtra("hospital_name"));

        SupportChatActivity chat = Robolectric.buildActivity(SupportChatActivity.class, open).setup().get();
        assertEquals("Care Managers - " + hospital, ((TextView) chat.findViewById(R.id.doctor_name)).getText().toString());
        RecyclerView rows = chat.findViewById(R.id.messageRecyclerView);
        // The new support chat already holds one message before the patient writes, so the
        // patient's message is index 1.
        await(() -> rows.getAdapter().getItemCount() == 1);
        // A lone space is not sent, so the count goes to 2, not 3, and the trailing newline of the
        // real message is dropped before storing.
        send(chat, " ");
        send(chat, "Is there a lactation class?\n");
        await(() -> rows.getAdapter().getItemCount() == 2);
        DocumentSnapshot sent = messages(supportId).get(1);
        assertEquals("Is there a lactation class?", sent.get("messageText"));
        assertEquals(sent.getId(), lastRead(userId, supportId));
        chat.findViewById(R.id.attach_image_btn).performClick();
        ChatJobs.attach(chat, R.id.add_image, "image/*", ChatJobs.pickable("small.png", 0, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)), true);
        await(() -> rows.getAdapter().getItemCount() == 3);
        assertArrayEquals("an image within the limits is sent as it is", new int[]{400, 300}, ChatJobs.storedSize((String) messages(supportId).get(2).get("imageUrl")));

        // Back on the welcome screen, btnRM now goes straight to SupportChatActivity with the same
        // chat id, so the created chat was remembered.
        welcome.findViewById(R.id.btnRM).performClick();
        Intent again = started(welcome);
        assertEquals(SupportChatActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(supportId, again.getStringExtra("chat_id"));
    }

    @Test
    public void salesChatSendsOnItsOwnChatId() throws Exception {
        // Built with no intent, like the doctor chat. It must send into {chatId}_sales and leave
        // the base chat's messages empty.
        SalesConsultationChatActivity chat = Robolectric.buildActivity(SalesConsultationChatActivity.class).setup().get();
        RecyclerView rows = chat.findViewById(R.id.messageRecyclerView);
        send(chat, "Which packages are there?");
        await(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("Which packages are there?",
                ((TextView) row(rows, 0).findViewById(R.id.messageTextView)).getText().toString());
        DocumentSnapshot sent = messages(chatId + "_sales").get(0);
        assertEquals(chatId + "_sales", sent.get("chatId"));
        assertTrue(messages(chatId).isEmpty());
        // last_read is keyed by the sales chat id and holds the new document's id.
        assertEquals(sent.getId(), lastRead(userId, chatId + "_sales"));
    }

    @Test
    public void chatListOpensEachChatAndMarksUnread() throws Exception {
        Map<String, Object> group = new HashMap<>();
        // One chat_groups entry holding a support chat id. The list shows three rows, and the
        // click loop below shows their order: doctor, sales, support.
        group.put("chat_id", "lead_" + userId + "_support");
        group.put("hospital_id", 501L);
        group.put("hospital_name", "Cradle Central Hospital");
        store().collection("patients").document(String.valueOf(userId)).update(Collections.singletonMap("chat_groups", Collections.singletonList(group)));
        Map<String, Object> news = new HashMap<>();
        news.put("messageText", "Your scan is booked");
        news.put("listItemType", 1L);
        news.put("key", "k1");
        news.put("created_at", new Date());
        // A message with key k1 in the base chat and no last_read entry, so row 0 shows it as its
        // last message with the unread marker, while row 1 (sales) has no messages and no marker.
        store().collection("connected_care").document(chatId).collection("messages").document("k1").set(news);

        FragmentPlaceActivity host = Robolectric.buildActivity(FragmentPlaceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FragmentPlaceActivity.class).putExtra("fragment", "chat")).setup().get();
        RecyclerView list = host.findViewById(R.id.chat_group_list);
        await(() -> list.getAdapter().getItemCount() == 3);
        // The unread marker is polled for on its own, apart from the row count.
        await(() -> row(list, 0).findViewById(R.id.chat_unread).getVisibility() == View.VISIBLE);
        assertEquals("Your scan is booked", ((TextView) row(list, 0).findViewById(R.id.chat_last_message)).getText().toString());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.chat_unread).getVisibility());

        String[] opened = {DoctorConsultationChatActivity.class.getName(), SalesConsultationChatActivity.class.getName(),
                SupportChatActivity.class.getName()};
        for (int i = 0; i < 3; i++) {
            row(list, i).performClick();
            Intent open = shadowOf(host).getNextStartedActivity();
            assertEquals(opened[i], open.getComponent().getClassName());
        }

        // the list nested in ChatParentFragment goes with it when another screen takes its place
        FragmentManager screens = host.getSupportFragmentManager();
        // A fresh ChatParentFragment is put in place and waited on until its nested list exists.
        // Replacing it with a plain Fragment must then leave exactly one fragment, so the nested
        // list fragment is removed too.
        screens.beginTransaction().replace(R.id.fragment, ChatParentFragment.newInstance()).commitNow();
        await(() -> host.findViewById(R.id.chat_group_list) != null);
        screens.beginTransaction().replace(R.id.fragment, new Fragment()).commitNow();
        assertEquals(1, screens.getFragments().size());
    }
}
