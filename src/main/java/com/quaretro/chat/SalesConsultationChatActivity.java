/*
 * Shows the sales chat live through a FirestoreRecyclerAdapter that listens between onStart and
 * onStop, and watches the sales chat document's chat_state from onCreate until onDestroy. Sending
 * mints a key from a Realtime Database push and writes the message to Firestore under that key.
 * Every snapshot of the list records its last item as the chat's last_message and as the patient's
 * last_read entry, which ChatGroupListFragment compares against. The doctor chat layout is reused,
 * with the attach button and doctor photo hidden. FLAG_SECURE keeps the screen out of screenshots.
 */
package com.quaretro.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.FirestoreHelper;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.misc.ImageViewActivity;
import com.quaretro.models.ChatListItem;
import com.quaretro.models.ChatMessage;
import com.quaretro.models.EmptyViewHolder;
import com.quaretro.models.LastMessage;
import com.quaretro.models.MessageViewHolder;
import com.quaretro.models.NotificationMessageViewHolder;
import com.quaretro.models.OtherFileViewHolder;
import com.quaretro.network.NetworkManager;
import com.quaretro.util.StringUtils;
import com.quaretro.util.Utils;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The relationship manager (sales) chat of the connected doctor's team: the doctor chat's screen
 * over connected_care/{doctorChatId}_sales. The patient sends text; images and files sent by the
 * team open as in the doctor chat.
 */
public class SalesConsultationChatActivity extends BaseActivity {

    /**
     * ARGB colours: the first for the sender's name, the second for message and file-name text.
     */
    private static final int colorName = 0xFF24A399;
    private static final int colorText = 0xFF585858;
    private FirestoreRecyclerAdapter<ChatMessage, RecyclerView.ViewHolder> mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mMessageRecyclerView;
    private EditText mMessageEditText;
    private ProgressBar mProgressBar;
    private TextView mDisableText;
    private View mChatBoxLayout;
    /**
     * Kept so onDestroy can remove the chat_state listener. Otherwise the listener would outlive
     * the screen.
     */
    private ListenerRegistration mChatStateRegistration;
    /**
     * Used only to mint push keys in onClickSendButton. Nothing is written to the Realtime
     * Database.
     */
    private DatabaseReference mFirebaseDatabaseReference;
    private NetworkManager mInternetManager;
    /**
     * The doctor chat's id; FirestoreHelper appends "_sales" for this chat's document.
     */
    private String mChatId;
    /**
     * Realtime Database root of this chat's push keys, beside the doctor chat's
     * "connected_care/<doctorId>_<userId>".
     */
    private String mMessagesChild;
    private String mUsername;
    private long mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and keeps the window off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_doctor_consultation_chat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        setStatusBarColor(R.color.colorPrimaryDark);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        // Hidden because on this screen the patient sends text only.
        findViewById(R.id.attach_image_btn).setVisibility(View.GONE);
        findViewById(R.id.doctor_image).setVisibility(View.GONE);
        TextView initial = findViewById(R.id.dr_initial);
        // A fixed letter avatar replaces the doctor's photo.
        initial.setText("R");
        initial.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.doctor_name)).setText(R.string.relationship_manager);
        mMessageEditText = findViewById(R.id.messageEditText);
        mProgressBar = findViewById(R.id.progress_bar);
        mDisableText = findViewById(R.id.disableText);
        mChatBoxLayout = findViewById(R.id.chat_box_layout);
        findViewById(R.id.sendButton).setOnClickListener(v -> onClickSendButton());

        mFirebaseDatabaseReference = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference();
        mInternetManager = new NetworkManager(this);
        mUsername = StringUtils.getNameOrAlias();
        mUserId = QuareTro.getInstance().getUserId();
        mChatId = QuareTro.getInstance().getDoctorChatId();
        // ChatGroupListFragment passes the doctor id as an extra. Without it, the stored doctor id
        // is used.
        long doctorId = getIntent().getLongExtra("doctor_id", QuareTro.getInstance().getDoctorId());
        // Example: for doctor 12 and user 34, the push keys live under COLLECTION_CC +
        // "/12_34_sales".
        mMessagesChild = FirestoreHelper.COLLECTION_CC + "/" + doctorId + "_" + mUserId + "_sales";

        mMessageRecyclerView = findViewById(R.id.messageRecyclerView);
        // The adapter must exist before onStart calls startListening on it.
        setChatAdapter();
        watchChatState();
        track("VIEW_CHAT_SCREEN");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter only receives snapshots while the screen is visible.
        mAdapter.startListening();
        mInternetManager.attach(this);
    }

    @Override
    protected void onStop() {
        // Detached before super.onStop, the reverse of the attach order in onStart.
        mInternetManager.detach(this);
        super.onStop();
        mAdapter.stopListening();
    }

    @Override
    protected void onDestroy() {
        // Removed here rather than in onStop, so a blocked state is still applied while the screen
        // is stopped.
        mChatStateRegistration.remove();
        super.onDestroy();
    }

    /**
     * A "blocked" chat_state (any case) hides the composer and shows the notice.
     */
    private void watchChatState() {
        mChatStateRegistration = FirestoreHelper.getInstance().getpathForLastChatMessageSalesGroup(mChatId)
                .addSnapshotListener((snapshot, e) -> {
                    // The snapshot is null when the listener reports an error. Either that or a
                    // missing document leaves the layout's initial visibility.
                    if (snapshot != null && snapshot.exists()) {
                        String chatState = (String) snapshot.get("chat_state");
                        // Example: "BLOCKED" or "blocked" disables the composer, while null, "" or
                        // any other state shows it. INVISIBLE rather than GONE keeps the layout's
                        // space.
                        boolean blocked = !Utils.isNullOrEmpty(chatState) && chatState.equalsIgnoreCase("blocked");
                        mDisableText.setVisibility(blocked ? View.VISIBLE : View.INVISIBLE);
                        mChatBoxLayout.setVisibility(blocked ? View.INVISIBLE : View.VISIBLE);
                    }
                });
    }

    private void setChatAdapter() {
        mLinearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the list anchored at the bottom, so short chats sit next to
        // the composer.
        mLinearLayoutManager.setStackFromEnd(true);
        FirestoreRecyclerOptions<ChatMessage> options = new FirestoreRecyclerOptions.Builder<ChatMessage>()
                .setQuery(FirestoreHelper.getInstance().getSalesChatMessages(mChatId), ChatMessage.class)
                .build();

        // View types are the messages' listItemType: 1 text, 2 image, 3 file, 4 notice.
        mAdapter = new FirestoreRecyclerAdapter<ChatMessage, RecyclerView.ViewHolder>(options) {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                switch (viewType) {
                    // Text and image messages share MessageViewHolder. onBindViewHolder picks text
                    // or image by whether text is present.
                    case ChatListItem.Text:
                    case ChatListItem.Image:
                        return new MessageViewHolder(inflater.inflate(R.layout.item_message, parent, false));
                    case ChatListItem.Other:
                        return new OtherFileViewHolder(inflater.inflate(R.layout.other_message_notification, parent, false));
                    case ChatListItem.Notification:
                        return new NotificationMessageViewHolder(inflater.inflate(R.layout.item_message_notification, parent, false));
                    default:
                        // Any other listItemType gets an empty row, so unknown messages take no
                        // content.
                        return new EmptyViewHolder(inflater.inflate(R.layout.item_empty, parent, false));
                }
            }

            @Override
            protected void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull ChatMessage model) {
                if (holder instanceof MessageViewHolder) {
                    MessageViewHolder view = (MessageViewHolder) holder;
                    placeBubble(view.outerLl, view.innerLl, model);
                    view.messengerTextView.setText(model.messageUser);
                    view.messageTimeTextView.setText(formatTime(model));
                    view.messageTextView.setTextColor(colorText);
                    // sourceMessageText wins over messageText, the same order as the preview in
                    // ChatGroupListFragment.
                    String text = model.sourceMessageText != null ? model.sourceMessageText : model.messageText;
                    if (text != null) {
                        view.messageTextView.setText(Html.fromHtml(text));
                        view.messageTextView.setVisibility(View.VISIBLE);
                        view.messageImageView.setVisibility(View.GONE);
                    } else {
                        // A message with neither text field is bound as an image from imageUrl.
                        bindImage(view, model.imageUrl);
                    }
                } else if (holder instanceof OtherFileViewHolder) {
                    OtherFileViewHolder view = (OtherFileViewHolder) holder;
                    placeBubble(view.outerLl, view.innerLl, model);
                    view.messengerTextView.setText(model.messageUser);
                    view.messageTimeTextView.setText(formatTime(model));
                    view.fileName.setText(model.fileName);
                    view.fileName.setTextColor(colorText);
                    // Only the bubble is clickable. openFile ignores a null or empty URL.
                    view.innerLl.setOnClickListener(v -> openFile(model.fileUrl, model.fileName));
                } else if (holder instanceof NotificationMessageViewHolder) {
                    ((NotificationMessageViewHolder) holder).messageTextView.setText(model.messageText);
                }
            }

            @Override
            public int getItemViewType(int position) {
                // getListItemType returns a wider type. It is narrowed to int to serve as the view
                // type.
                return (int) getItem(position).getListItemType();
            }

            /**
             * Once per snapshot: the newest message, now shown, is recorded as read.
             */
            @Override
            public void onDataChanged() {
                super.onDataChanged();
                // An empty chat records nothing as read.
                if (getItemCount() > 0) {
                    // The item at the end of the adapter is recorded. That is the bottom row,
                    // since the list stacks from the end.
                    setLastReadChat(getItem(getItemCount() - 1));
                }
            }
        };
        // New rows scroll into view when the list is loading or the user is at its end.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                int count = mAdapter.getItemCount();
                // This is -1 when no row is fully visible, as on the first load.
                int lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                // Example: rows at 0 to 8 are shown and one message arrives at 9, so count is 10.
                // If row 8 is fully visible, the list scrolls to 9. If the user scrolled up, it
                // stays put.
                if (lastVisiblePosition == -1 || (positionStart >= (count - 1) && lastVisiblePosition == (positionStart - 1))) {
                    mMessageRecyclerView.scrollToPosition(positionStart);
                }
            }
        });
        mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);
        mMessageRecyclerView.setAdapter(mAdapter);
    }

    /**
     * The patient's own messages (by user id) sit on the right in the sent bubble.
     */
    private void placeBubble(LinearLayout outer, LinearLayout inner, ChatMessage model) {
        // Matching on user id rather than name keeps the patient's messages on the right even if
        // the alias changes.
        if (model.messageUserId == mUserId) {
            outer.setGravity(Gravity.RIGHT);
            inner.setBackgroundResource(R.drawable.sent);
            // The 50px padding goes on the side opposite the bubble.
            outer.setPadding(0, 0, 50, 0);
        } else {
            outer.setGravity(Gravity.LEFT);
            inner.setBackgroundResource(R.drawable.received);
            outer.setPadding(50, 0, 0, 0);
        }
        ((TextView) inner.findViewById(R.id.messengerTextView)).setTextColor(colorName);
    }

    private String formatTime(ChatMessage model) {
        // The pattern gives day, short month, year and 12-hour time with AM/PM in the default
        // locale. A message without created_at shows "Sending..." instead.
        return model.created_at != null
                ? new SimpleDateFormat("dd MMM yyyy hh:mm a").format(model.created_at)
                : "Sending...";
    }

    /**
     * A gs:// address is resolved to its download URL first.
     */
    private void bindImage(MessageViewHolder view, String imageUrl) {
        view.messageImageView.setVisibility(View.VISIBLE);
        view.messageTextView.setVisibility(View.GONE);
        if (imageUrl.startsWith("gs://")) {
            FirebaseStorage.getInstance(QuareTro.firebaseApp).getReferenceFromUrl(imageUrl).getDownloadUrl()
                    .addOnSuccessListener(uri -> Picasso.with(this).load(uri.toString())
                            .placeholder(R.drawable.preloader).into(view.messageImageView));
        } else {
            Picasso.with(this).load(imageUrl).placeholder(R.drawable.preloader).into(view.messageImageView);
        }
        view.messageImageView.setOnClickListener(v -> {
            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putExtra("ImageURL", imageUrl);
            startActivity(intent);
        });
    }

    /**
     * Downloads the PDF into the app's external files folder and hands it to a viewer through the
     * kit's FileProvider.
     */
    private void openFile(String fileUrl, String fileName) {
        if (Utils.isNullOrEmpty(fileUrl)) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        try {
            // The file name is used as the prefix of a uniquely named .pdf. createTempFile adds
            // random characters, so each open makes a new file.
            File localFile = File.createTempFile(fileName, ".pdf", getExternalFilesDir(null));
            FirebaseStorage.getInstance(QuareTro.firebaseApp).getReferenceFromUrl(fileUrl).getFile(localFile)
                    .addOnSuccessListener(taskSnapshot -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // getUriForFile throws IllegalArgumentException unless a FileProvider with
                        // this authority covers the file's folder.
                        Uri path = FileProvider.getUriForFile(this, "com.quaretro.fileprovider", localFile);
                        intent.setDataAndType(path, "application/pdf");
                        // The read grant lets the chosen viewer open the content URI without
                        // storage permission.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, "Open File"));
                        mProgressBar.setVisibility(View.GONE);
                    })
                    .addOnFailureListener(e -> mProgressBar.setVisibility(View.GONE));
        } catch (IOException e) {
            e.printStackTrace();
            mProgressBar.setVisibility(View.GONE);
        }
    }

    private void onClickSendButton() {
        String message = mMessageEditText.getText().toString();
        // A message that is only whitespace is ignored. Other messages are sent untrimmed, apart
        // from trailing breaks.
        if (Utils.isNullOrEmpty(message.trim())) {
            return;
        }
        track("TAP_CHAT_SEND");
        // Rendered with Html.fromHtml: line breaks become <br />, trailing ones are dropped.
        message = message.replaceAll("\\n", "<br />");
        // Example: "hi\n\n" becomes "hi<br /><br />" and then "hi", while "a\nb" stays "a<br />b".
        message = message.replaceAll("(\\s*<[Bb][Rr]\\s*/?>)+\\s*$", "");

        ChatMessage chatMessage = new ChatMessage(message, mUsername, mUserId);
        chatMessage.listItemType = ChatListItem.Text;
        // The build's ENV string resource tags which environment the message came from.
        chatMessage.environment = getString(R.string.ENV);
        // The "_sales" suffix matches the last_read document id written by setLastReadChat and
        // read by ChatGroupListFragment.
        chatMessage.chatId = mChatId + "_sales";
        // push only generates a time-ordered key on the client. That key becomes the Firestore
        // document id, so the message's key and its document id match.
        chatMessage.key = mFirebaseDatabaseReference.child(mMessagesChild).push().getKey();
        // The list's next snapshot records it as read (onDataChanged).
        FirestoreHelper.getInstance().getpathForSalesChat(mChatId).document(chatMessage.key).set(chatMessage);
        // The field is cleared right after the write is started, whatever the write's outcome.
        mMessageEditText.setText("");
    }

    /**
     * Merges last_message into the sales chat document and records the message under
     * patients/{userId}/last_read/{chatId}_sales.
     */
    private void setLastReadChat(ChatMessage chatMessage) {
        Map<String, Object> lastMsg = new HashMap<>();
        lastMsg.put("last_message", chatMessage);
        // Merging keeps the document's other fields, such as chat_state, which watchChatState
        // reads from this same document.
        FirestoreHelper.getInstance().getpathForLastChatMessageSalesGroup(mChatId).set(lastMsg, SetOptions.merge());

        // ChatGroupListFragment compares this document's "key" field with the newest message's key
        // to decide whether the row is unread.
        LastMessage lastMessage = new LastMessage(chatMessage.key);
        lastMessage.chatId = mChatId + "_sales";
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(FirestoreHelper.COLLECTION_PATIENTS)
                .document(String.valueOf(mUserId)).collection(FirestoreHelper.COLLECTION_LAST_READ)
                .document(lastMessage.chatId).set(lastMessage, SetOptions.merge());
    }

    private void track(String event) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The chat_type property separates this chat's events from the other chat screens' in
            // analytics.
            jsonObject.put("chat_type", "sales_chat");
            AnalyticsHelper.getInstance().getMixPanel(this).track(event, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
