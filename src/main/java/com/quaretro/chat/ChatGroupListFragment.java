/*
 * Builds the chat tab's list from the kit's stored doctor values and from Firestore, and reloads
 * it on each resume and each time the tab is shown again. loadChats shows the doctor and sales
 * rows at once, then adds support rows once the patient's document arrives. showRows replaces the
 * list and starts, for each row, a read of its newest message and of the patient's last_read
 * record. Those reads fill in the row's preview and unread flag and redraw the list. Each row
 * carries the intent that a tap starts.
 */
package com.quaretro.chat;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.FirestoreHelper;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsConstants;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.models.ChatGroup;
import com.quaretro.models.ChatMessage;
import com.quaretro.models.Mother;
import com.quaretro.util.Utils;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat tab once a doctor has accepted the patient: the doctor chat, the relationship manager
 * (sales) chat and the hospital support chats of patients/{userId}.chat_groups, each with its
 * newest message; a chat whose newest message is not the patient's last read one is marked.
 */
public class ChatGroupListFragment extends BaseFragment {

    /**
     * The adapter's backing list. Only showRows replaces its contents, and the callbacks only
     * change fields of the rows in it.
     */
    private final List<ChatRow> mRows = new ArrayList<>();
    private final ChatGroupAdapter mAdapter = new ChatGroupAdapter();
    /**
     * Visible only when the list being shown has no rows.
     */
    private TextView mEmptyView;

    public ChatGroupListFragment() {
    }

    public static ChatGroupListFragment newInstance() {
        return new ChatGroupListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_group_list, container, false);
        // The cast requires the hosting activity to be an AppCompatActivity.
        setTitle();
        RecyclerView recyclerView = view.findViewById(R.id.chat_group_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);
        mEmptyView = view.findViewById(R.id.empty_chats);
        AnalyticsHelper.getInstance().getMixPanel(getActivity()).track(AnalyticsConstants.VIEW_CHAT_GROUPS_SCREEN);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume lets unread marks reflect what the patient just read in a chat
        // screen.
        loadChats();
    }

    /**
     * The host tab bar hides and shows this fragment instead of replacing it.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // getView is null before onCreateView has run, when mEmptyView is not set yet, so showRows
        // must not run then.
        if (!hidden && getView() != null) {
            setTitle();
            loadChats();
        }
    }

    private void setTitle() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Chat");
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        }
    }

    private void loadChats() {
        QuareTro qt = QuareTro.getInstance();
        FirestoreHelper helper = FirestoreHelper.getInstance();
        List<ChatRow> rows = new ArrayList<>();
        String doctorChatId = qt.getDoctorChatId();
        // The doctor and sales rows appear together, and only when the doctor has accepted (status
        // 1) and a chat id is stored.
        if (qt.getDoctorAcceptStatus() == 1 && !Utils.isNullOrEmpty(doctorChatId)) {
            Intent doctorChat = new Intent(getActivity(), DoctorConsultationChatActivity.class);
            doctorChat.putExtra("doctor_id", qt.getDoctorId());
            doctorChat.putExtra("doctor_name", qt.getDoctorName());
            rows.add(new ChatRow("Dr. " + qt.getDoctorName(), doctorChatId, helper.getpathForChat(doctorChatId), doctorChat));

            Intent salesChat = new Intent(getActivity(), SalesConsultationChatActivity.class);
            salesChat.putExtra("doctor_id", qt.getDoctorId());
            salesChat.putExtra("doctor_name", qt.getDoctorName());
            // The sales row's chat id gets "_sales" appended, the same last_read document id that
            // SalesConsultationChatActivity writes.
            rows.add(new ChatRow(getString(R.string.relationship_manager), doctorChatId + "_sales",
                    helper.getpathForSalesChat(doctorChatId), salesChat));
        }
        // Shown at once, so the doctor rows appear before the support read returns. With no doctor
        // rows, the empty view shows for now.
        showRows(rows);

        helper.getSupportChatLine(qt.getUserId()).get().addOnSuccessListener(snapshot -> {
            // Skips the update when the fragment has been detached, since getActivity would be
            // null for the intents, or when the patient has no document.
            if (!isAdded() || !snapshot.exists()) {
                return;
            }
            Mother mother = snapshot.toObject(Mother.class);
            if (mother != null && !Utils.isListNullOrEmpty(mother.chat_groups)) {
                // Support rows are appended after the doctor rows. For example, an accepted doctor
                // plus two hospital groups gives four rows: doctor, sales, then one per hospital.
                List<ChatRow> all = new ArrayList<>(rows);
                for (ChatGroup group : mother.chat_groups) {
                    Intent supportChat = new Intent(getActivity(), SupportChatActivity.class);
                    supportChat.putExtra("hospital_id", group.hospital_id);
                    supportChat.putExtra("hospital_name", group.hospital_name);
                    supportChat.putExtra("chat_id", group.chat_id);
                    all.add(new ChatRow("Care Managers - " + group.hospital_name, group.chat_id,
                            helper.getpathForChat(group.chat_id), supportChat));
                }
                // Starts the newest-message reads again for every row, the doctor rows included.
                showRows(all);
            }
        });
    }

    private void showRows(List<ChatRow> rows) {
        mRows.clear();
        mRows.addAll(rows);
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        for (ChatRow row : rows) {
            loadLastMessage(row);
        }
    }

    /**
     * The newest message by created_at, compared with patients/{userId}/last_read/{chatId}, which
     * the chat screens write as the patient reads.
     */
    private void loadLastMessage(ChatRow row) {
        // Descending created_at limited to 1 fetches only the newest message of the chat.
        row.messages.orderBy("created_at", Query.Direction.DESCENDING).limit(1).get().addOnSuccessListener(messages -> {
            if (messages.isEmpty()) {
                return;
            }
            ChatMessage newest = messages.getDocuments().get(0).toObject(ChatMessage.class);
            // The preview is set before the last_read read, so it shows even if that read never
            // succeeds.
            row.lastMessage = newest;
            mAdapter.notifyDataSetChanged();
            FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(FirestoreHelper.COLLECTION_PATIENTS)
                    .document(String.valueOf(QuareTro.getInstance().getUserId()))
                    .collection(FirestoreHelper.COLLECTION_LAST_READ)
                    .document(row.chatId).get().addOnSuccessListener(lastRead -> {
                String readKey = lastRead.exists() ? (String) lastRead.get("key") : null;
                // Example: if the newest key is k2 and the stored key is k1, the row is unread.
                // With no last_read document, readKey is null, so any keyed newest message is
                // unread. A newest message without a key is never marked.
                row.unread = newest.key != null && !newest.key.equals(readKey);
                mAdapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * lastMessage and unread are filled in later by the Firestore callbacks in loadLastMessage. A
     * fresh row shows no preview and no unread mark.
     */
    private static class ChatRow {
        final String title;
        final String chatId;
        final CollectionReference messages;
        final Intent intent;
        ChatMessage lastMessage;
        boolean unread;

        ChatRow(String title, String chatId, CollectionReference messages, Intent intent) {
            this.title = title;
            this.chatId = chatId;
            this.messages = messages;
            this.intent = intent;
        }
    }

    private class ChatGroupAdapter extends RecyclerView.Adapter<ChatGroupAdapter.ChatRowHolder> {

        @Override
        public ChatRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChatRowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_group, parent, false));
        }

        @Override
        public void onBindViewHolder(ChatRowHolder holder, int position) {
            ChatRow row = mRows.get(position);
            holder.title.setText(row.title);
            // The avatar letter is the title's first character, for example "D" for a "Dr. …" row
            // or "C" for a support row.
            holder.initial.setText(row.title.substring(0, 1));
            // The unread state both bolds the title and shows the dot, so the two always agree.
            holder.title.setTypeface(null, row.unread ? Typeface.BOLD : Typeface.NORMAL);
            holder.unread.setVisibility(row.unread ? View.VISIBLE : View.GONE);
            holder.lastMessage.setText(describe(row.lastMessage));
            holder.itemView.setOnClickListener(v -> startActivity(row.intent));
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }

        /**
         * Preview priority follows the chat screens: source text, then message text, then file
         * name. HTML text is rendered, so <br /> tags become line breaks.
         */
        private CharSequence describe(ChatMessage message) {
            if (message == null) {
                return "";
            } else if (message.sourceMessageText != null) {
                return Html.fromHtml(message.sourceMessageText);
            } else if (message.messageText != null) {
                return Html.fromHtml(message.messageText);
            } else if (message.fileName != null) {
                return message.fileName;
            }
            // A message with no text and no file name is taken as an image.
            return "Image";
        }

        class ChatRowHolder extends RecyclerView.ViewHolder {
            final TextView initial;
            final TextView title;
            final TextView lastMessage;
            final View unread;

            ChatRowHolder(View view) {
                super(view);
                initial = view.findViewById(R.id.chat_initial);
                title = view.findViewById(R.id.chat_title);
                lastMessage = view.findViewById(R.id.chat_last_message);
                unread = view.findViewById(R.id.chat_unread);
            }
        }
    }
}
