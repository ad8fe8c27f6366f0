/*
 * Hosts a single screen fragment chosen by the "fragment" string extra, with a close icon in the
 * action bar that finishes the activity. Most names attach a fragment built without arguments.
 * "hospital_list" passes a hospital list taken from the intent, and the two add_patient cases pass
 * either the signed-in user's id or 0, depending on the "source_home" extra. As the hospital
 * list's listener, the activity also creates a support chat for the picked hospital in Firestore
 * and then opens SupportChatActivity. Fragments are swapped with replace, so the container holds
 * at most one of them.
 */
package com.quaretro.misc;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.FirestoreHelper;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.analytics.FirstLaunchSuperProp;
import com.quaretro.chat.ChatGroupListFragment;
import com.quaretro.chat.SupportChatActivity;
import com.quaretro.conditions.AddConditionDetailFragment;
import com.quaretro.conditions.AddConditionFragment;
import com.quaretro.content.HospitalListFragment;
import com.quaretro.healthprofile.HealthProfileActivity;
import com.quaretro.models.ChatListItem;
import com.quaretro.models.ChatMessage;
import com.quaretro.models.ConditionType;
import com.quaretro.models.Hospital;
import com.quaretro.models.LastMessage;
import com.quaretro.models.Mother;
import com.quaretro.models.NotificationMessage;
import com.quaretro.timeline.TimelineFragment;
import com.quaretro.util.Utils;
import com.quaretro.vitals.VitalsInfoFragment;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.parceler.Parcels;

public class FragmentPlaceActivity extends BaseActivity implements HospitalListFragment.OnListFragmentInteractionListener {

    /**
     * Tag for most fragments; the add_patient screens are tagged with their own names instead.
     */
    private static final String TAG_CURRENT_FRAGMENT = "current_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_place);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_close_white_24dp));
        String fragmentName = getIntent().getStringExtra("fragment");
        // True when launched from the home screen; it decides whether the add_patient screens get
        // the user's id or 0.
        boolean isHome = getIntent().getBooleanExtra("source_home", false);
        String reason = getIntent().getStringExtra("reason");
        // The "fragment" extra must be present, because a switch on a null String throws
        // NullPointerException.
        switch (fragmentName) {
            case "vitals":
                attachFragment(VitalsInfoFragment.newInstance(), TAG_CURRENT_FRAGMENT);
                break;
            case "timeline":
                attachFragment(TimelineFragment.newInstance(), TAG_CURRENT_FRAGMENT);
                break;
            case "welcome":
                attachFragment(WelcomeFragment.newInstance(), TAG_CURRENT_FRAGMENT);
                break;
            case "chat": {
                attachFragment(ChatGroupListFragment.newInstance(), TAG_CURRENT_FRAGMENT);
                break;
            }
            case "hospital_list": {
                // The hospitals extra is a Parceler-wrapped list, so it must be unwrapped before
                // use.
                final ArrayList<Hospital> hospitals = Parcels.unwrap(getIntent().getParcelableExtra("hospitals"));
                attachFragment(HospitalListFragment.newInstance(1, hospitals), TAG_CURRENT_FRAGMENT);
                break;
            }
            case "add_patient":
                // When not launched from home, the form is built for the signed-in user's id; when
                // launched from home, it gets 0 instead.
                if (!isHome)
                    attachFragment(AddConditionFragment.newInstance(QuareTro.getInstance().getUserId()), "add_patient");
                else
                    attachFragment(AddConditionFragment.newInstance(0), "add_patient");
                break;
            case "add_patient_detail":
                // Loads the stored condition types saved under the "conditions" key; the steps
                // below search them by condition_id.
                ArrayList<ConditionType> conditionTypes = QuareTro.getInstance().readConditionTypeList(this, "conditions");
                // With no reason, nothing is attached and the container stays empty.
                if (!Utils.isNullOrEmpty(reason)) {
                    ConditionType conditionType = new ConditionType();
                    // Ignoring case, reason "delivered" picks the type whose condition_id is 1 and
                    // "conceived" picks the one with 3; any other reason, or no match in the list,
                    // keeps the blank ConditionType created above.
                    if (reason.equalsIgnoreCase("delivered")) {
                        for (ConditionType d : conditionTypes) {
                            if (d.condition_id == 1) {
                                conditionType = d;
                                break;
                            }
                        }
                    } else if (reason.equalsIgnoreCase("conceived")) {
                        for (ConditionType d : conditionTypes) {
                            if (d.condition_id == 3) {
                                conditionType = d;
                                break;
                            }
                        }
                    }
                    // As with add_patient, the user's id is passed only when not launched from
                    // home, and isHome itself is forwarded as well.
                    if (!isHome)
                        attachFragment(AddConditionDetailFragment.newInstance(conditionType, QuareTro.getInstance().getUserName(), QuareTro.getInstance().getUserId(),isHome), "add_patient_detail");
                    else
                        attachFragment(AddConditionDetailFragment.newInstance(conditionType, QuareTro.getInstance().getUserName(), 0,isHome), "add_patient_detail");
                }
                break;
            case "health_profile":
                // HealthProfileActivity is created with its no-argument constructor and attached
                // as a Fragment, so it is a Fragment subclass despite its name.
                attachFragment(new HealthProfileActivity(),TAG_CURRENT_FRAGMENT);
                break;
            // An unknown name attaches nothing and leaves the container empty.
            default:
        }
    }


    /**
     * Performs the same replace as attachFragment, but also pushes the transaction on the back
     * stack under tag, so Back restores the previous fragment.
     */
    private void attachFragmentBackStack(Fragment fragment, String tag) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * No back stack entry is added, so Back does not return to an earlier fragment.
     */
    private void attachFragment(Fragment fragment, String tag) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, fragment, tag);
        transaction.commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button shows the close icon set in onCreate and simply finishes the activity.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Creates a support chat only when the patient's support document exists and has no
     * chat_groups yet. In every other case, and when a read or write fails, nothing more is
     * written and the loader is hidden.
     */
    @Override
    public void onListFragmentInteraction(Hospital item) {
        // The loader stays up through the whole chain of reads and writes below, and every failure
        // or early exit hides it.
        Utils.showLoader(false, this, "Creating your chat with Care Managers, Please wait...");
        FirestoreHelper.getInstance().getSupportChatLine(QuareTro.getInstance().getUserId()).get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        Mother mother = documentSnapshot.toObject(Mother.class);
                        if (mother != null && Utils.isListNullOrEmpty(mother.chat_groups)) {
                            // push().getKey() generates a unique, time-ordered key on the client
                            // without writing anything to the Realtime Database; the suffix then
                            // turns a key K into the chat id K_support.
                            String chat_id = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child("connected_care_" + QuareTro.getInstance().getUserId())
                                    .push().getKey();
                            chat_id += "_support";
                            // Unchanging copy, so the nested lambdas can capture the id.
                            String finalChat_id = chat_id;
                            FirebaseDatabase database = FirebaseDatabase.getInstance(QuareTro.firebaseApp);
                            Map<String, Object> updates = new HashMap<>();
                            Map<String, Object> chat = new HashMap<>();
                            chat.put("hospital_id", item.hospital_id);
                            chat.put("chat_id", finalChat_id);
                            chat.put("hospital_name", item.name);
                            // chat_groups is set to a one-element list naming this hospital and
                            // chat id; update needs the document to exist, which the check above
                            // ensured.
                            updates.put("chat_groups", Arrays.asList(chat));
                            FirestoreHelper.getInstance().getSupportChatLine(QuareTro.getInstance().getUserId()).update(updates).addOnSuccessListener(aVoid -> {
                                // The chat line document is written only after chat_groups is
                                // stored, so a failed update leaves no chat line behind.
                                Map<String, Object> chatLineUpdates = new HashMap<>();
                                chatLineUpdates.put("hospital_id", item.hospital_id);
                                chatLineUpdates.put("chat_id", finalChat_id);
                                chatLineUpdates.put("patient_id", QuareTro.getInstance().getUserId());
                                chatLineUpdates.put("created_at", new Date().getTime());
                                chatLineUpdates.put("chat_type", "lead");
                                chatLineUpdates.put("assigned", false);
                                chatLineUpdates.put("is_open", true);
                                chatLineUpdates.put("condition_id", QuareTro.getInstance().getMedicalConditionID(this));
                                String text = QuareTro.getInstance().getUserName() + " and Care Managers are now connected";
                                NotificationMessage message = new NotificationMessage();
                                // The pattern removes any run of trailing <br> tags, in either
                                // case and with or without a slash, together with the surrounding
                                // whitespace. For example, "X and Care Managers are now
                                // connected<br/> <BR>" becomes "X and Care Managers are now
                                // connected", while text that already ends in "connected" is
                                // unchanged.
                                message.messageText = text.replaceAll("(\\s*<[Bb][Rr]\\s*/?>)+\\s*$", "");
                                message.listItemType = ChatListItem.Text;
                                message.environment = getString(R.string.ENV);
                                message.timestamp = new Date().getTime();
                                message.chatId = finalChat_id;
                                // A second push key, generated the same local-only way, names the
                                // connection message document and is also stored in message.key.
                                String key = database.getReference().child("connected_care_" + QuareTro.getInstance().getUserId())
                                        .push().getKey();
                                message.key = key;
                                // The message write and the chat line write below run
                                // independently of each other; the last-read bookkeeping runs only
                                // after the message itself is stored.
                                FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("connected_care").document(finalChat_id).collection("messages").document(key).set(message).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        setLastReadChat(finalChat_id, message);
                                    }
                                });
                                FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance(QuareTro.firebaseApp);
                                DocumentReference chatLine = firebaseFirestore.collection("connected_care").document(finalChat_id);
                                chatLine.set(chatLineUpdates).addOnSuccessListener(aVoid1 -> {
                                    // Only once the chat line is stored does the flow continue:
                                    // the hospital name becomes an analytics super property, the
                                    // lead chat creation is tracked, SupportChatActivity opens
                                    // with the chat id, hospital id and hospital name, and this
                                    // activity finishes.
                                    Utils.hideLoader();
                                    FirstLaunchSuperProp firstLaunchSuperProp = new FirstLaunchSuperProp();
                                    firstLaunchSuperProp.branch_name = item.name;
                                    AnalyticsHelper.getInstance().setSuperProperties(firstLaunchSuperProp);
                                    AnalyticsHelper.getInstance().getMixPanel(this)
                                            .track("LEAD_CHAT_CREATED");
                                    Intent intent = new Intent(this, SupportChatActivity.class);
                                    intent.putExtra("chat_id", finalChat_id);
                                    intent.putExtra("hospital_id", item.hospital_id);
                                    intent.putExtra("hospital_name", item.name);
                                    startActivity(intent);
                                    finish();
                                }).addOnFailureListener(e -> Utils.hideLoader());
                            }).addOnFailureListener(e -> Utils.hideLoader());
                        } else {
                            Utils.hideLoader();
                        }
                    } else {
                        Utils.hideLoader();
                    }
                }).addOnFailureListener(e -> Utils.hideLoader());
    }

    /**
     * Merges last_message into the chat line document, keeping its other fields, and records the
     * same message key as the patient's last read position under
     * patients/<userId>/last_read/<chatId>; both writes merge and have no completion listeners.
     */
    private void setLastReadChat(String chatId, ChatMessage message) {
        Map<String, Object> lastMsg = new HashMap<>();
        lastMsg.put("last_message", message);
        DocumentReference lastMsgRef = FirebaseFirestore.getInstance(QuareTro.firebaseApp)
                .collection("connected_care")
                .document(chatId);
        lastMsgRef.set(lastMsg, SetOptions.merge());

        LastMessage lm = new LastMessage(message.key);
        lm.chatId = chatId;
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients")
                .document(String.valueOf(QuareTro.getInstance().getUserId()))
                .collection("last_read")
                .document(chatId)
                .set(lm, SetOptions.merge());
    }

    /**
     * Reports RESULT_OK to the activity that started this one for a result, then closes.
     */
    public void refresh() {
        setResult(RESULT_OK);
        finish();
    }
}
