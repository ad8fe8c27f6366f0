/*
 * Hosts one content fragment picked by the "fragment" intent extra, and also acts as the listener
 * for a hospital list, turning a hospital pick into a support chat. On a pick it reads the user's
 * support-chat document and, when no chat group exists, writes a single group for that hospital.
 * It then saves a connection message and a connected_care chat document under a freshly generated
 * chat id. The message write also records the message as the chat's last message and as the user's
 * last-read marker. The chat document write opens SupportChatActivity and closes this screen, and
 * a loader covers the whole sequence.
 */
package com.fenvedex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvedex.app.R;
import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.FirestoreHelper;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.analytics.FirstLaunchSuperProp;
import com.quaretro.chat.SupportChatActivity;
import com.quaretro.content.HospitalListFragment;
import com.quaretro.models.ChatListItem;
import com.quaretro.models.ChatMessage;
import com.quaretro.models.Hospital;
import com.quaretro.models.LastMessage;
import com.quaretro.models.Mother;
import com.quaretro.models.NotificationMessage;
import com.quaretro.util.Utils;
import com.quaretro.vitals.VitalsInfoFragment;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FragmentPlaceActivity extends BaseActivity implements HospitalListFragment.OnListFragmentInteractionListener {
    /**
     * Tag for the fragment attached in onCreate; profile and vitals share it because only one of
     * them is shown at a time.
     */
    private static final String TAG_CURRENT_FRAGMENT = "current_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar was just called, so getSupportActionBar returns the toolbar's bar
        // here; the up button shows a close icon and finishes the activity through
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_close_white_24dp));

        // The extra must be set, because a switch on a null String throws NullPointerException;
        // any value other than "profile" or "vitals" leaves the container empty.
        String fragment = getIntent().getStringExtra("fragment");
        getIntent().getBooleanExtra("source_home", false);
        switch (fragment) {
            case "profile":
                attachFragment(new ProfileFragment(), TAG_CURRENT_FRAGMENT);
                break;

            case "vitals":
                attachFragment(VitalsInfoFragment.newInstance(), TAG_CURRENT_FRAGMENT);
                break;
        }
    }

    /**
     * Same replace as attachFragment, but it also pushes the transaction on the back stack under
     * the tag, so Back restores the previous fragment instead of leaving the activity.
     */
    private void attachFragmentBackStack(Fragment primaryFragment, String tag) {
        final FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction tx = manager.beginTransaction();
        tx.replace(R.id.fragment, primaryFragment, tag);
        tx.addToBackStack(tag);
        tx.commit();
    }

    /**
     * Replaces the container content without a back-stack entry, so Back or the close button ends
     * the activity rather than popping the fragment.
     */
    private void attachFragment(Fragment primaryFragment, String tag) {
        final FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction tx = manager.beginTransaction();
        tx.replace(R.id.fragment, primaryFragment, tag);
        tx.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home item is the close icon set in onCreate; every other item goes to the
        // superclass.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        else
            return super.onOptionsItemSelected(item);
    }


    /**
     * A new chat is created only when the user's support-chat document exists and has no
     * chat_groups. A user who already has a group gets no new chat here; the loader is closed on
     * that path, on a missing document and on a failed request.
     */
    @Override
    public void onListFragmentInteraction(final Hospital hospital) {
        // Shown before any network call; every branch below ends by hiding it, whether on a
        // failure, on a skip or just before opening the chat.
        Utils.showLoader(false, this, "Creating your chat with Care Managers, Please wait...");
        FirestoreHelper.getInstance().getSupportChatLine(QuareTro.getInstance().getUserId()).get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        Mother mother = documentSnapshot.toObject(Mother.class);
                        // A null mapping or a non-empty chat_groups list skips creation, so only a
                        // user with no group reaches the writes.
                        if (mother != null && Utils.isListNullOrEmpty(mother.chat_groups)) {
                            // push().getKey() makes a unique key on the client without writing
                            // anything, and "_support" is appended. A key K gives the chat id
                            // "K_support", which is used as the connected_care document id and
                            // passed to the chat screen.
                            final String chat_id = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child("connected_care_" + QuareTro.getInstance().getUserId()).push().getKey() + "_support";
                            Map<String,Object> chatLine = new HashMap<>();
                            Map<String, Object> chat_group_map = new HashMap<>();
                            chat_group_map.put("hospital_id",hospital.hospital_id);
                            chat_group_map.put("chat_id", chat_id);
                            chat_group_map.put("hospital_name", hospital.name);
                            // update replaces the chat_groups field with a one-element list
                            // holding this hospital; the chat documents are written only after
                            // this succeeds.
                            chatLine.put("chat_groups",Arrays.asList(chat_group_map));
                            FirestoreHelper.getInstance().getSupportChatLine(QuareTro.getInstance().getUserId()).update(chatLine)
                                    .addOnSuccessListener(aVoid -> {
                                        Map<String, Object> data = new HashMap<>();
                                        data.put("hospital_id", hospital.hospital_id);
                                        data.put("chat_id", chat_id);
                                        data.put("patient_id", QuareTro.getInstance().getUserId());
                                        data.put("created_at", new Date().getTime());
                                        data.put("chat_type", "lead");
                                        data.put("assigned", false);
                                        data.put("is_open",true);
                                        data.put("condition_id", QuareTro.getInstance().getMedicalConditionID(this));

                                        String finalChatMessage = (QuareTro.getInstance().getUserName() + " and Care Managers are now connected").replaceAll("(\\s*<[Bb][Rr]\\s*/?>)+\\s*$", "");
                                        NotificationMessage notificationMessageDonotDisplay = new NotificationMessage();
                                        notificationMessageDonotDisplay.messageText=finalChatMessage;
                                        notificationMessageDonotDisplay.listItemType = ChatListItem.Text;
                                        notificationMessageDonotDisplay.environment = getString(R.string.ENV);
                                        notificationMessageDonotDisplay.timestamp = new Date().getTime();
                                        notificationMessageDonotDisplay.chatId = chat_id;
                                        // A second generated key, distinct from the one inside the
                                        // chat id, names the message document and is stored in the
                                        // message so setLastReadChat can reference it.
                                        notificationMessageDonotDisplay.key = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child("connected_care_" + QuareTro.getInstance().getUserId()).push().getKey();
                                        // This write and the chat document write below start
                                        // together and do not wait for each other; only the
                                        // success of this message write triggers the last-read
                                        // bookkeeping.
                                        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("connected_care").document(chat_id)
                                                .collection("messages")
                                                .document(notificationMessageDonotDisplay.key)
                                                .set(notificationMessageDonotDisplay)
                                                .addOnSuccessListener(aVoid1 -> {
                                                            setLastReadChat(chat_id, notificationMessageDonotDisplay);
                                                        }
                                                );
                                        // Success of this write alone decides navigation; a
                                        // failure only hides the loader, and the user stays on
                                        // this screen.
                                        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("connected_care")
                                                .document(chat_id)
                                                .set(data)
                                                .addOnSuccessListener(aVoid1 -> {
                                                    Utils.hideLoader();
                                                    FirstLaunchSuperProp superProp = new FirstLaunchSuperProp();
                                                    superProp.branch_name = hospital.name;
                                                    AnalyticsHelper.getInstance().setSuperProperties(superProp);
                                                    Intent intent = new Intent(this, SupportChatActivity.class);
                                                    intent.putExtra("chat_id", chat_id);
                                                    intent.putExtra("hospital_id", hospital.hospital_id);
                                                    intent.putExtra("hospital_name", hospital.name);
                                                    startActivity(intent);
                                                    // Finishing removes this screen, so Back from the
                                                    // chat does not return here.
                                                    finish();
                                                })
                                                .addOnFailureListener(e -> Utils.hideLoader());
                                    })
                                    .addOnFailureListener(e -> Utils.hideLoader());
                        } else {
                            Utils.hideLoader();
                        }
                    } else {
                        Utils.hideLoader();
                    }
                })
                .addOnFailureListener(e -> Utils.hideLoader());
    }

    /**
     * Merges the message into the chat document as last_message, keeping its other fields. It also
     * merges a LastMessage holding the message key into patients/<userId>/last_read/<chat_id>.
     * Neither write has a success or failure listener.
     */
    private void setLastReadChat(String chat_id, ChatMessage chatMessage) {
        Map<String, Object> lastMessageUpdate = new HashMap<>();
        lastMessageUpdate.put("last_message", chatMessage);
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("connected_care")
                .document(chat_id).set(lastMessageUpdate, SetOptions.merge());
        LastMessage lastMessage = new LastMessage(chatMessage.key);
        lastMessage.chatId = chat_id;
        FirebaseFirestore.getInstance(QuareTro.firebaseApp)
                .collection("patients")
                .document(String.valueOf(QuareTro.getInstance().getUserId()))
                .collection("last_read")
                .document(chat_id)
                .set(lastMessage, SetOptions.merge());
    }

    /**
     * Reports RESULT_OK to the activity that started this one for a result, then closes.
     */
    public void refresh() {
        setResult(RESULT_OK);
        finish();
    }
}
