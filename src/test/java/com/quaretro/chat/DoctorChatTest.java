/*
 * Drives the patient's doctor chat screen under Robolectric against the Firestore store from
 * ChatJobs.store(). Each test seeds or reads documents under connected_care/{chatId}/messages,
 * builds DoctorConsultationChatActivity with no intent extras, then waits with await until the
 * RecyclerView adapter reaches an expected count before it checks rows, stored fields, toasts and
 * started intents. Setup gives every test its own chat id, so documents one test writes never
 * reach another test's listeners. The helpers read back the stored messages in created_at order
 * and the patient's last_read marker, so assertions can match what the screen shows against what
 * was written.
 */
package com.quaretro.chat;

import static com.quaretro.KitSession.await;
import static com.quaretro.chat.ChatJobs.row;
import static com.quaretro.chat.ChatJobs.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.quaretro.misc.ImageViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quaretro.com.quaretro.R;

/** The doctor chat (connected_care/{doctorChatId}) as the patient uses it. */
@RunWith(RobolectricTestRunner.class)
public class DoctorChatTest {

    /**
     * The System.nanoTime() suffix makes the id differ per test; every helper path below is built
     * from it, so setup must fill it first.
     */
    private String chatId;
    /**
     * Tests write seed messages here before the activity is built, so the screen's first load
     * already contains them.
     */
    private CollectionReference messages;

    @Before
    public void connected() {
        // The id also carries the numbers 301 and 1001, which match the user ids used for the
        // doctor's messages and the signed-in patient below.
        chatId = "chat_301_1001_" + System.nanoTime();
        // Signs user 1001 in with this chat id before any screen is built; every test then starts
        // the chat activity with no intent extras.
        ChatJobs.signedIn(1001, chatId);
        messages = store().collection("connected_care").document(chatId).collection("messages");
    }

    /**
     * Shapes a message from user 301 with listItemType 1, sent at the given millisecond time. The
     * key equals the text, which is why lastReadKey can later be compared with a plain message
     * text such as "second".
     */
    private static Map<String, Object> doctorSays(String text, long at) {
        Map<String, Object> m = new HashMap<>();
        m.put("messageText", text);
        m.put("messageUser", "Asha Rao");
        m.put("messageUserId", 301L);
        m.put("listItemType", 1L);
        m.put("key", text);
        m.put("created_at", new Date(at));
        return m;
    }

    /**
     * Runs a one-off query ordered by created_at, so get(2) is the third-oldest message. The
     * one-element array lets the success lambda hand its result out, and await polls until the
     * listener has filled it.
     */
    private List<DocumentSnapshot> stored() throws InterruptedException {
        List<?>[] docs = new List<?>[1];
        messages.orderBy("created_at").get().addOnSuccessListener(q -> docs[0] = q.getDocuments());
        await(() -> docs[0] != null);
        // The cast is unchecked because the holder is a List<?> array; Java cannot create an array
        // of List<DocumentSnapshot>.
        @SuppressWarnings("unchecked") List<DocumentSnapshot> out = (List<DocumentSnapshot>) docs[0];
        return out;
    }

    /**
     * Reads patients/1001/last_read/{chatId}.key. A missing document maps to "" rather than null,
     * because await waits for a non-null value and would otherwise never see the read finish.
     */
    private String lastReadKey() throws InterruptedException {
        Object[] key = new Object[1];
        store().collection("patients").document("1001").collection("last_read").document(chatId).get()
                .addOnSuccessListener(d -> key[0] = d.exists() ? d.get("key") : "");
        await(() -> key[0] != null);
        return (String) key[0];
    }

    /**
     * Reads the message TextView of the row that ChatJobs.row returns for the given adapter
     * position.
     */
    private static String text(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.messageTextView)).getText().toString();
    }

    @Test
    public void showsMessagesInOrderSendsTextAndMarksTheLastRead() throws Exception {
        long now = System.currentTimeMillis();
        // The two seeds are written newest first: "second" is 1000 ms old and "first" 5000 ms old.
        // The screen must still list "first" above "second", so it orders by created_at, not by
        // write order.
        messages.document("second").set(doctorSays("second", now - 1000));
        messages.document("first").set(doctorSays("first", now - 5000));
        // setup() takes the activity through create, start and resume, so its Firestore listeners
        // are attached when get() returns.
        DoctorConsultationChatActivity chat = Robolectric.buildActivity(DoctorConsultationChatActivity.class).setup().get();
        RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
        // Both seeds must arrive before rows are read. The header shows the stored messageUser
        // with a "Dr. " prefix.
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Dr. Asha Rao", ((TextView) chat.findViewById(R.id.doctor_name)).getText().toString());
        assertEquals("first", text(list, 0));
        assertEquals("second", text(list, 1));
        // Advances the main looper 600 ms before reading last_read. The marker must then hold the
        // key of the newest message, which doctorSays set to its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("second", lastReadKey());

        EditText box = chat.findViewById(R.id.messageEditText);
        // A whitespace-only entry is sent first. The list later settles at exactly 3 rows, not 4,
        // which shows it produced no message.
        box.setText("   \n");
        chat.findViewById(R.id.sendButton).performClick();
        // The real message carries markup and trailing newlines. The store keeps the markup but
        // drops the newlines, and the row shows the text with the tags rendered away.
        box.setText("see you <b>Monday</b>\n\n");
        chat.findViewById(R.id.sendButton).performClick();
        // The input box is cleared as soon as a message is sent, before the write shows up in the
        // list.
        assertEquals("", box.getText().toString());
        await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("see you Monday", text(list, 2));
        // Index 2 in created_at order is the new message. It records sender 1001 and this chat id,
        // and last_read now holds its generated document id rather than a text key.
        DocumentSnapshot sent = stored().get(2);
        assertEquals("see you <b>Monday</b>", sent.get("messageText"));
        assertEquals(1001L, sent.get("messageUserId"));
        assertEquals(chatId, sent.get("chatId"));
        assertEquals(sent.getId(), lastReadKey());
    }

    @Test
    public void blockedChatHidesTheInput() throws Exception {
        // The controller is kept so the screen's lifecycle can be driven to destroy later in the
        // test.
        ActivityController<DoctorConsultationChatActivity> screen = Robolectric.buildActivity(DoctorConsultationChatActivity.class).setup();
        DoctorConsultationChatActivity chat = screen.get();
        View input = chat.findViewById(R.id.chat_box_layout);
        View notice = chat.findViewById(R.id.disableText);
        // chat_state is written on the chat document itself, not in messages. "Blocked" shows the
        // disableText notice and hides the input box, and "open" reverses both.
        Map<String, Object> state = new HashMap<>();
        state.put("chat_state", "Blocked");
        store().collection("connected_care").document(chatId).set(state);
        await(() -> notice.getVisibility() == View.VISIBLE && input.getVisibility() != View.VISIBLE);
        state.put("chat_state", "open");
        store().collection("connected_care").document(chatId).set(state);
        await(() -> input.getVisibility() == View.VISIBLE && notice.getVisibility() != View.VISIBLE);

        // a closed chat screen no longer follows the chat's state
        screen.pause().stop().destroy();
        // After destroy, writing Blocked again must leave the notice INVISIBLE, as the reopened
        // chat had left it. idle() runs pending main-thread work first, so a listener still
        // attached would already have changed it.
        state.put("chat_state", "Blocked");
        store().collection("connected_care").document(chatId).set(state);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, notice.getVisibility());
    }

    @Test
    public void offlineNoticeShowsUntilANetworkIsBack() {
        DoctorConsultationChatActivity chat = Robolectric.buildActivity(DoctorConsultationChatActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The mobile NetworkInfo is saved so the network can be restored later in the test.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // With both mobile and Wi-Fi info cleared, the broadcast makes the screen see no network;
        // idle() delivers it to the screen's receiver.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The notice is a Material Snackbar, found through the library's snackbar_text id.
        TextView notice = chat.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("No internet connection", notice.getText().toString());
        // Restoring only mobile counts as a network being back. After one second of looper time
        // the snackbar view has left the hierarchy, so findViewById returns null.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(chat.findViewById(com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void noticeRowsTakeTheirOwnLookOnAReusedRow() throws Exception {
        // Three notices with listItemType 4 and sourceType alarm, log and none. created_at 1000,
        // 1001 and 1002 ms fixes their order as n0, n1, n2.
        String[] sources = {"alarm", "log", null};
        for (int i = 0; i < sources.length; i++) {
            Map<String, Object> m = new HashMap<>();
            m.put("messageText", "notice " + i);
            m.put("sourceType", sources[i]);
            m.put("listItemType", 4L);
            m.put("created_at", new Date(1000L + i));
            messages.document("n" + i).set(m);
        }
        DoctorConsultationChatActivity chat = Robolectric.buildActivity(DoctorConsultationChatActivity.class).setup().get();
        RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
        await(() -> list.getAdapter().getItemCount() == 3);
        // A single type-4 holder is made by hand and bound to each position in turn, so each bind
        // must undo what the previous one set. The alarm notice collapses llNotif to height 0, the
        // log notice puts WRAP_CONTENT back, and the notice with no source tints the text with
        // notice_message.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 4);
        View box = row.itemView.findViewById(R.id.llNotif);
        TextView text = row.itemView.findViewById(R.id.messageTextView);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals(0, box.getLayoutParams().height);
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, box.getLayoutParams().height);
        list.getAdapter().bindViewHolder(row, 2);
        assertEquals(chat.getColor(R.color.notice_message), text.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void attachedImageIsResizedStoredShownAndOpens() throws Exception {
        DoctorConsultationChatActivity chat = Robolectric.buildActivity(DoctorConsultationChatActivity.class).setup().get();
        // ChatJobs.pickable serves a 1600x1200 bitmap as scan.png. It is stored at 800x600, with
        // both sides halved and the 4:3 shape kept.
        Uri picked = ChatJobs.pickable("scan.png", 0, Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888));
        chat.findViewById(R.id.attach_image_btn).performClick();
        ChatJobs.attach(chat, R.id.add_image, "image/*", picked, true);
        RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
        await(() -> list.getAdapter().getItemCount() == 1);

        DocumentSnapshot sent = stored().get(0);
        // listItemType 2 marks an image message. storedSize reads back the pixel size of what was
        // uploaded to imageUrl.
        assertEquals(2L, sent.get("listItemType"));
        String url = (String) sent.get("imageUrl");
        assertArrayEquals(new int[]{800, 600}, ChatJobs.storedSize(url));

        View image = row(list, 0).findViewById(R.id.messageImageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        // A click on the shown image starts ImageViewActivity with the stored URL as the ImageURL
        // extra. Building that activity from the intent checks that it can start with it.
        image.performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url, open.getStringExtra("ImageURL"));
        Robolectric.buildActivity(ImageViewActivity.class, open).setup();

        // an image within the limits is sent as it is
        chat.findViewById(R.id.attach_image_btn).performClick();
        // At 400x300 the image is within the limits, so it is stored unchanged as message 1.
        ChatJobs.attach(chat, R.id.add_image, "image/*", ChatJobs.pickable("small.png", 0, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)), true);
        await(() -> list.getAdapter().getItemCount() == 2);
        assertArrayEquals(new int[]{400, 300}, ChatJobs.storedSize((String) stored().get(1).get("imageUrl")));
    }

    @Test
    public void attachedPdfIsStoredAndOpensThroughTheFileProvider() throws Exception {
        DoctorConsultationChatActivity chat = Robolectric.buildActivity(DoctorConsultationChatActivity.class).setup().get();
        // A 2048-byte PDF with no bitmap, picked through the add_file option as application/pdf.
        Uri picked = ChatJobs.pickable("report.pdf", 2048, null);
        chat.findViewById(R.id.attach_image_btn).performClick();
        ChatJobs.attach(chat, R.id.add_file, "application/pdf", picked, true);
                RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
        await(() -> list.getAdapter().getItemCount() == 1);
        DocumentSnapshot sent = stored().get(0);
        // listItemType 3 marks a file message. fileUrl is a file path URI whose file holds the
        // same 2048 bytes.
        assertEquals(3L, sent.get("listItemType"));
        assertEquals("report.pdf", sent.get("fileName"));
        assertEquals(2048, new File(Uri.parse((String) sent.get("fileUrl")).getPath()).length());

        View file = row(list, 0);
        assertEquals("report.pdf", ((TextView) file.findViewById(R.id.file_name)).getText().toString());
        // A click on inner_ll opens the file through a chooser. The wrapped ACTION_VIEW intent
        // must carry a content URI from the com.quaretro.fileprovider authority with read
        // permission granted, not the file path the message stores.
        file.findViewById(R.id.inner_ll).performClick();
        Intent[] started = new Intent[1];
        // The chooser is polled for with await instead of being read at once, so the test still
        // passes if the start does not happen right away.
        await(() -> (started[0] = shadowOf(chat).getNextStartedActivity()) != null);
        Intent chooser = started[0];
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.quaretro.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void fileOver20MbIsRefusedBeforeAnyUpload() throws Exception {
        DoctorConsultationChatActivity chat = Robolectric.buildActivity(DoctorConsultationChatActivity.class).setup().get();
        // 20 MB here is 20 * 1024 * 1024 = 20971520 bytes. One file has exactly that size and the
        // other one byte more, so only sizes above the limit are refused.
        Uri atLimit = ChatJobs.pickable("limit.pdf", 20L * 1024 * 1024, null);
        Uri over = ChatJobs.pickable("big.pdf", 20L * 1024 * 1024 + 1, null);
        chat.findViewById(R.id.attach_image_btn).performClick();
        // false because no upload should follow: the refusal toast appears right away, before
        // anything is stored.
        ChatJobs.attach(chat, R.id.add_file, "application/pdf", over, false);
        assertEquals("File size cannot be greater than 20 MB", ShadowToast.getTextOfLatestToast());
        chat.findViewById(R.id.attach_image_btn).performClick();
        // Clears the toast history, so the null check below sees only what the at-limit attach
        // shows.
        ShadowToast.reset();
        ChatJobs.attach(chat, R.id.add_file, "application/pdf", atLimit, true);
        assertNull(ShadowToast.getTextOfLatestToast());
        // The refused file never reached the store, so the at-limit file is message 0.
        await(() -> chat.<RecyclerView>findViewById(R.id.messageRecyclerView).getAdapter().getItemCount() == 1);
        assertEquals("limit.pdf", stored().get(0).get("fileName"));
    }
}
