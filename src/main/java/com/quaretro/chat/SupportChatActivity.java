/*
 * Shows a live chat between the signed-in user and a hospital's care managers, stored in Firestore
 * under connected_care/{chatId}/messages. onCreate reads the chat id and hospital from the intent
 * and builds a FirestoreRecyclerAdapter over that collection, ordered by created_at. onStart and
 * onStop start and stop the adapter's listening, so the list only updates while the screen is
 * visible. A text message, or an image or PDF picked through a bottom sheet, confirmed and
 * uploaded to Firebase Storage, becomes a new message document. Each send, and each newly shown
 * bottom message, records the chat's last message and the user's last-read marker.
 */
package com.quaretro.chat;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.misc.ImageViewActivity;
import com.quaretro.models.ChatListItem;
import com.quaretro.models.ChatMessage;
import com.quaretro.models.EmptyViewHolder;
import com.quaretro.models.FileMetaData;
import com.quaretro.models.LastMessage;
import com.quaretro.models.MessageViewHolder;
import com.quaretro.models.NotificationMessage;
import com.quaretro.models.NotificationMessageViewHolder;
import com.quaretro.models.OtherFile;
import com.quaretro.models.OtherFileViewHolder;
import com.quaretro.network.NetworkManager;
import com.quaretro.util.StringUtils;
import com.quaretro.util.Utils;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every Firestore path this activity reads or writes is built from chatId, so it depends on the
 * "chat_id" intent extra being present.
 */
public class SupportChatActivity extends BaseActivity {

    private static final String TAG = "SupportChat";

    private static final String COLLECTION_CC = "connected_care";
    private static final String COLLECTION_MESSAGES = "messages";
    /**
     * Static and public, so the last value set in onCreate is shared by every instance. Its value
     * is "connected_care/<doctorId>_<userId>"; for doctorId 12 and userId 34 it is
     * "connected_care/12_34". It is the Realtime Database and Storage root for keys, uploads and
     * file metadata.
     */
    public static String MESSAGES_CHILD ;

    /**
     * Request codes for the picker launched from the bottom sheet. onConfirmShare checks only for
     * REQUEST_IMAGE and treats any other code as a document upload.
     */
    private static final int REQUEST_IMAGE = 0;
    private static final int REQUEST_DOCUMENT = 1;


    /**
     * Applied to the sender's name in text, image and file bubbles.
     */
    private static int colorName = 0xFF24A399;
    /**
     * Applied to the message body or the file name in each bubble.
     */
    private static int colorText = 0xFF585858;
    /**
     * Compared case-insensitively with ChatMessage.messageUser to decide whether a text or image
     * bubble is drawn as sent or received.
     */
    private String mUsername;
    /**
     * Compared with OtherFile.messageUserId to align file bubbles. It is also the owner of the
     * patients/{userId}/last_read documents.
     */
    private long mUserId;
    private NetworkManager mInternetManager = null;
    private RecyclerView mMessageRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Taken from the application singleton and used only to build MESSAGES_CHILD.
     */
    private long doctorId;
    private long hospitalId;
    /**
     * Firestore document id of this conversation under connected_care, read from the "chat_id"
     * extra in onCreate.
     */
    private String chatId;
    /**
     * Used only to mint unique keys with push() and to write file metadata under MESSAGES_CHILD.
     * Chat messages themselves live in Firestore.
     */
    private DatabaseReference mFirebaseDatabaseReference;
    private FirebaseFirestore mFirebaseFirestore;
    /**
     * Assigned in setChatAdapter. onStart and onStop call it directly, so setChatAdapter must
     * already have run.
     */
    private FirestoreRecyclerAdapter mFirebaseStoreAdapter;
    Toolbar toolbar;
    ProgressBar progressBarView;
    ImageView backButton;
    ImageView mDoctorImage;
    ImageView sendButton, mAttachButton;
    TextView mDoctorName, dr_initial;
    EditText mMessageEditText;
    boolean hidden = true;


    public SupportChatActivity() {
    }

    /**
     * Wired to the toolbar back button in initUI. It finishes the activity without going through
     * the system back handling.
     */
    public void onBackPressed(View v) {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Screenshot blocking is applied before setContentView, so the window is already marked
        // secure when the chat is first drawn.
        super.onCreate(savedInstanceState);
        // Restrict screenshot capture
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_support_chat);
        // Must come before mDoctorName.setText below, because initUI is what assigns the view
        // fields.
        initUI();

        // Initialize RecyclerView
        mMessageRecyclerView = findViewById(R.id.messageRecyclerView);
        // setChatAdapter builds its own LinearLayoutManager into this field, and that later
        // instance is the one attached to the RecyclerView.
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setStackFromEnd(true);

        // Get Reference
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference();
        mFirebaseFirestore = FirebaseFirestore.getInstance(QuareTro.firebaseApp);
        doctorId = QuareTro.getInstance().getDoctorId();

        mInternetManager = new NetworkManager(this);

        // Fetch values
        mUsername = StringUtils.getNameOrAlias();
        mUserId = QuareTro.getInstance().getUserId();
        chatId = getIntent().getStringExtra("chat_id");
        // When the extra is missing, hospitalId is 0.
        hospitalId = getIntent().getLongExtra("hospital_id", 0);
        String hospitalName = getIntent().getStringExtra("hospital_name");
        mDoctorName.setText("Care Managers - " + hospitalName);

        // Set before the adapter and before any send, because sending text, uploading and writing
        // metadata all build paths from MESSAGES_CHILD.
        MESSAGES_CHILD = COLLECTION_CC + "/" + doctorId + "_" + mUserId;

        // Fetch the chat
        setChatAdapter(mFirebaseFirestore.collection(COLLECTION_CC)
                .document(chatId)
                .collection(COLLECTION_MESSAGES)
                .orderBy("created_at"));
        // Reports the screen view once per onCreate, so a configuration change that recreates the
        // activity reports it again.
        sendViewEvent();
    }

    /**
     * Sends a VIEW_CHAT_SCREEN analytics event tagged with chat_type "leads_chat". A JSONException
     * is only printed, and the screen carries on.
     */
    private void sendViewEvent() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chat_type", "leads_chat");
            AnalyticsHelper.getInstance().sendEventData(
                    "VIEW_CHAT_SCREEN", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds the toolbar, header, input and attach views, and routes the send, attach and back
     * clicks to this activity's handlers. It also themes the action bar and status bar.
     */
    private void initUI() {
        toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.back_button);
        dr_initial = findViewById(R.id.dr_initial);
        mDoctorImage = findViewById(R.id.doctor_image);
        mDoctorName = findViewById(R.id.doctor_name);
        mMessageEditText = findViewById(R.id.messageEditText);
        sendButton = findViewById(R.id.sendButton);
        progressBarView = findViewById(R.id.progress_bar);
        mAttachButton = findViewById(R.id.attach_image_btn);
        sendButton.setOnClickListener(v -> onClickSendButton(v));
        mAttachButton.setOnClickListener(view -> onClickSendImageButton(view));
        backButton.setOnClickListener(v -> onBackPressed(v));
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null here because setSupportActionBar has just installed
        // the toolbar.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        setStatusBarColor(R.color.colorPrimaryDark);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Firestore snapshot listening starts here and stops in onStop. Messages that arrive while
        // the activity is stopped appear once listening resumes.
        mFirebaseStoreAdapter.startListening();
        mInternetManager.attach(this);
    }

    @Override
    protected void onStop() {
        // The network manager is attached in onStart and detached here, matching the adapter's
        // listening window.
        mInternetManager.detach(this);
        super.onStop();
        mFirebaseStoreAdapter.stopListening();
    }


    /**
     * Builds the adapter that maps each ChatMessage to one of four holder types by listItemType.
     * It also registers an observer that auto-scrolls and marks messages read, then attaches the
     * adapter and a bottom-stacked layout manager to the RecyclerView.
     */
    private void setChatAdapter(Query query) {
        mLinearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end makes a short conversation sit at the bottom, next to the input
        // box.
        mLinearLayoutManager.setStackFromEnd(true);

        FirestoreRecyclerOptions<ChatMessage> options =
                new FirestoreRecyclerOptions.Builder<ChatMessage>()
                        .setQuery(query, ChatMessage.class)
                        .build();

        mFirebaseStoreAdapter = new FirestoreRecyclerAdapter<ChatMessage, RecyclerView.ViewHolder>(options) {

            @Override
            protected void onBindViewHolder(RecyclerView.ViewHolder holder, int position, ChatMessage chatMessage) {
                // The switch uses the same listItemType value that getItemViewType returns, so
                // each cast matches the holder that onCreateViewHolder built. A type with no case
                // is left unbound on its EmptyViewHolder.
                switch ((int) chatMessage.getListItemType()) {
                    // Text and Image share MessageViewHolder. populateMessageVH decides between
                    // text and image from which fields are non-null.
                    case ChatListItem.Text:
                        populateMessageVH((MessageViewHolder) holder, chatMessage, position);
                        break;
                    case ChatListItem.Image:
                        populateMessageVH((MessageViewHolder) holder, chatMessage, position);
                        break;
                    case ChatListItem.Other: {
                        // The file holder is filled from an OtherFile copy of the message rather
                        // than from the ChatMessage itself.
                        OtherFile otherFile = getOtherFileFromChatMessage(chatMessage);
                        populateOtherFileVH((OtherFileViewHolder) holder, otherFile, position);
                        break;
                    }
                    case ChatListItem.Notification: {
                        NotificationMessage notificationMessageFromChat = getNotificationMessageFromChat(chatMessage);
                        populateNotificationMessageVH((NotificationMessageViewHolder) holder,
                                notificationMessageFromChat, position);
                        break;
                    }
                }
            }

            // Copies the notification fields into a NotificationMessage. Of these, only
            // messageText is shown by populateNotificationMessageVH.
            private NotificationMessage getNotificationMessageFromChat(ChatMessage chatMessage) {
                NotificationMessage notificationMessage = new NotificationMessage();
                notificationMessage.notif_text = chatMessage.notif_text;
                notificationMessage.timestamp = chatMessage.timestamp;
                notificationMessage.id = chatMessage.id;
                notificationMessage.messageText = chatMessage.messageText;
                notificationMessage.listItemType = chatMessage.listItemType;
                return notificationMessage;
            }

            // Copies the file-related fields, including sender, url, name and times, into a fresh
            // OtherFile. listItemType is not copied, since the holder type was already chosen by
            // getItemViewType.
            private OtherFile getOtherFileFromChatMessage(ChatMessage snapshot) {
                OtherFile otherFile = new OtherFile();
                otherFile.fileUrl = snapshot.fileUrl;
                otherFile.fileName = snapshot.fileName;
                otherFile.id = snapshot.id;
                otherFile.messageUser = snapshot.messageUser;
                otherFile.messageUserId = snapshot.messageUserId;
                otherFile.messageTime = snapshot.messageTime;
                otherFile.created_at = snapshot.created_at;

                return otherFile;
            }


            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                // viewType comes from getItemViewType. Any value other than the four known types
                // gets the item_empty layout, so an unknown message renders as an empty row
                // instead of failing.
                switch (viewType) {
                    case ChatListItem.Text:
                    case ChatListItem.Image:
                        View messageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
                        return new MessageViewHolder(messageView);
                    case ChatListItem.Other:
                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.other_message_notification, parent, false);
                        return new OtherFileViewHolder(view);

                    case ChatListItem.Notification:
                        View noticeView = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_message_notification, parent, false);
                        return new NotificationMessageViewHolder(noticeView);
                    default: {
                        View v = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.item_empty, parent, false);
                        return new EmptyViewHolder(v);
                    }
                }
            }

            // The cast back to OtherFile works because the only caller passes the OtherFile built
            // by getOtherFileFromChatMessage.
            private void populateOtherFileVH(OtherFileViewHolder viewHolder, ChatMessage model, int position) {
                OtherFile otherFile = (OtherFile) model;
                // File bubbles are aligned by numeric user id, unlike text bubbles, which are
                // aligned by name. A match is drawn right-aligned with the sent background.
                if (otherFile.messageUserId == mUserId) {
                    viewHolder.outerLl.setGravity(Gravity.RIGHT);
                    viewHolder.innerLl.setBackgroundResource(R.drawable.sent);
                    viewHolder.outerLl.setPadding(0, 0, 50, 0);
                } else {
                    viewHolder.outerLl.setGravity(Gravity.LEFT);
                    viewHolder.innerLl.setBackgroundResource(R.drawable.received);
                    viewHolder.innerLl.setPadding(10, 0, 0, 0);
                    viewHolder.outerLl.setPadding(50, 0, 0, 0);
                }
                viewHolder.messengerTextView.setTextColor(colorName);
                viewHolder.fileName.setTextColor(colorText);
                // created_at is null until the document carries a creation time, and in that case
                // the row shows "Sending...". Otherwise it shows day, short month, year and
                // 12-hour time with an AM/PM marker.
                if (otherFile.created_at != null) {
                    String formattedDate = new SimpleDateFormat("dd MMM yyyy hh:mm a")
                            .format(otherFile.created_at);
                    viewHolder.messageTimeTextView.setText(formattedDate);
                } else {
                    viewHolder.messageTimeTextView.setText("Sending...");
                }

                String fileUrl = otherFile.fileUrl;
                // The tap handler is only installed when the message has a file URL, so rows
                // without one show no file name and do nothing when tapped.
                if (!Utils.isNullOrEmpty(fileUrl)) {
                    viewHolder.fileName.setText(otherFile.fileName);
                    // A tap downloads the Storage object into a temporary ".pdf" file in the app's
                    // external files directory. It then offers the file to a PDF viewer through
                    // the FileProvider, with read permission granted.
                    viewHolder.innerLl.setOnClickListener(v -> {
                        Log.w(TAG, "You clicked on " + position);
                        // The shared progress bar is shown for the download and hidden again by
                        // either the success or the failure listener.
                        progressBarView.setVisibility(View.VISIBLE);
                        FirebaseStorage storage = FirebaseStorage.getInstance(QuareTro.firebaseApp);
                        StorageReference httpsReference = storage.getReferenceFromUrl(fileUrl);
                        try {
                            File file = File.createTempFile(otherFile.fileName, ".pdf",
                                    getExternalFilesDir(null));
                            httpsReference.getFile(file)
                                    .addOnSuccessListener(taskSnapshot -> {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // The authority string must match the FileProvider
                                        // declared for the app, or getUriForFile cannot resolve
                                        // the file.
                                        Uri pdfUri = FileProvider.getUriForFile(SupportChatActivity.this,
                                                "com.quaretro.fileprovider", file);
                                        intent.setDataAndType(pdfUri, "application/pdf");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(Intent.createChooser(intent, "Open File"));

                                        progressBarView.setVisibility(View.GONE);

                                    })
                                    .addOnFailureListener(exception -> {
                                        progressBarView.setVisibility(View.GONE);
                                    });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    });
                }

                viewHolder.messengerTextView.setText(otherFile.messageUser);

            }


            // Notification rows show only messageText. The copied notif_text, timestamp and id are
            // not displayed.
            private void populateNotificationMessageVH(NotificationMessageViewHolder viewHolder,
                                                       NotificationMessage notificationMessage,
                                                       int position) {
                viewHolder.messageTextView.setText(notificationMessage.messageText);
            }

            private void populateMessageVH(MessageViewHolder viewHolder, ChatMessage model, int position) {

                // A message counts as sent by this user when its messageUser equals mUsername,
                // ignoring case. Two users with the same display name would both see those bubbles
                // as their own.
                if (model.messageUser.equalsIgnoreCase(mUsername)) {
                    viewHolder.outerLl.setGravity(Gravity.RIGHT);
                    viewHolder.innerLl.setBackgroundResource(R.drawable.sent);
                    viewHolder.outerLl.setPadding(0, 0, 50, 0);
                } else {
                    viewHolder.outerLl.setGravity(Gravity.LEFT);
                    viewHolder.innerLl.setBackgroundResource(R.drawable.received);
                    viewHolder.innerLl.setPadding(10, 0, 0, 0);
                    viewHolder.outerLl.setPadding(50, 0, 0, 0);
                }
                viewHolder.messengerTextView.setTextColor(colorName);
                viewHolder.messageTextView.setTextColor(colorText);
                // Same timestamp rule as for file bubbles: a null created_at shows "Sending...".
                if (model.created_at != null) {
                    String formattedDate = new SimpleDateFormat("dd MMM yyyy hh:mm a")
                            .format(model.created_at);
                    viewHolder.messageTimeTextView.setText(formattedDate);
                } else {
                    viewHolder.messageTimeTextView.setText("Sending...");
                }
                // sourceMessageText takes priority over messageText. Either one is rendered as
                // HTML, which is how the <br /> tags inserted by onClickSendButton become line
                // breaks.
                if (model.sourceMessageText != null) {
                    viewHolder.messageTextView.setText(Html.fromHtml(model.sourceMessageText));
                    viewHolder.messageTextView.setVisibility(TextView.VISIBLE);
                    viewHolder.messageImageView.setVisibility(View.GONE);
                } else if (model.messageText != null) {
                    viewHolder.messageTextView.setText(Html.fromHtml(model.messageText));
                    viewHolder.messageTextView.setVisibility(TextView.VISIBLE);
                    viewHolder.messageImageView.setVisibility(View.GONE);
                } else {
                    String imageUrl = model.imageUrl;
                    if (imageUrl.startsWith("gs://")) {
                        FirebaseStorage storage = FirebaseStorage.getInstance(QuareTro.firebaseApp);
                        StorageReference storageReference = storage.getReferenceFromUrl(imageUrl);
                        storageReference.getDownloadUrl().addOnCompleteListener(
                                task -> {
                                    if (task.isSuccessful()) {
                                        String downloadUrl = task.getResult().toString();
                                        // The image is loaded into whichever row this holder shows
                                        // once the download URL arrives, which may be later than
                                        // the bind.
                                        Picasso.with(viewHolder.messageImageView.getContext())
                                                .load(downloadUrl)
                                                .placeholder(R.drawable.preloader)
                                                .into(viewHolder.messageImageView);
                                    } else {
                                        Log.w("CareApp", "Getting download url was not successful.",
                                                task.getException());
                                    }
                                });
                    } else {
                        Picasso.with(viewHolder.messageImageView.getContext())
                                .load(model.imageUrl)
                                .placeholder(R.drawable.preloader)
                                .into(viewHolder.messageImageView);
                    }
                    viewHolder.messageImageView.setVisibility(ImageView.VISIBLE);
                    viewHolder.messageTextView.setVisibility(TextView.GONE);
                    viewHolder.messageImageView.setOnClickListener(view -> {
                        Intent intent = new Intent(SupportChatActivity.this, ImageViewActivity.class);
                        intent.putExtra("ImageURL", imageUrl);
                        startActivity(intent);
                    });
                }

                viewHolder.messengerTextView.setText(model.messageUser);


            }

            @Override
            public int getItemViewType(int position) {
                // The stored listItemType is narrowed to int and drives the choice of layout in
                // onCreateViewHolder.
                return (int) getItem(position).getListItemType();
            }

            @Override
            public int getItemCount() {
                return super.getItemCount();
            }

        };

        // Runs whenever the Firestore snapshot inserts rows, including the first load of the whole
        // history.
        mFirebaseStoreAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // Example: with 9 messages shown and the last one fully visible at position 8, a
                // new message arrives at positionStart 9. messageCount is then 10, 9 >= 9 holds
                // and 8 == 9 - 1 holds, so the list scrolls to 9. If the user had scrolled up, the
                // second test fails and the list stays where it is.
                int messageCount = mFirebaseStoreAdapter.getItemCount();
                int lastVisiblePosition =
                        mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (messageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1))) {
                    mMessageRecyclerView.scrollToPosition(positionStart);
                    // The 500 ms delay lets the scroll settle before the newest message is looked
                    // up and recorded as read. This only happens when the view scrolled to the
                    // bottom.
                    new Handler().postDelayed(() -> {
                        markLastMessageRead();
                    }, 500);

                }
                // Runs after any insert, so an upload loader is also dismissed once a new message
                // appears.
                Utils.hideLoader();

            }
        });

        // Attaches the layout manager created at the top of this method, the same instance the
        // observer queries for visible positions.
        mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);
        mMessageRecyclerView.setAdapter(mFirebaseStoreAdapter);
    }

    /**
     * Looks up the newest message by created_at, descending with a limit of 1, and records it
     * through setLastReadChat. An empty chat returns before anything is written.
     */
    private void markLastMessageRead() {
        FirebaseFirestore.getInstance()
                .collection(COLLECTION_CC)
                .document(chatId)
                .collection(COLLECTION_MESSAGES)
                .orderBy("created_at", Query.Direction.DESCENDING)
                .limit(1)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (queryDocumentSnapshots.isEmpty()) return;
                    List<DocumentSnapshot> snapshots = queryDocumentSnapshots.getDocuments();
                    if (Utils.isListNullOrEmpty(snapshots)) return;
                    // toObject maps the snapshot onto the ChatMessage model, which setLastReadChat
                    // then writes back out.
                    ChatMessage chatMessage = snapshots.get(0).toObject(ChatMessage.class);
                    Log.e("LAST msg", chatMessage.toString());
                    setLastReadChat(chatId, chatMessage);
                });

    }

    /**
     * Makes two merge writes. The first sets the last_message field on connected_care/{chatId}.
     * The second stores a LastMessage holding the message key at
     * patients/{userId}/last_read/{chatId}. Because both are merges, other fields on those
     * documents are kept. chatId is also set on the passed message before it is written.
     */
    private void setLastReadChat(String chatId, ChatMessage chatMessage) {
        Map<String, Object> data = new HashMap<>();
        chatMessage.chatId = chatId;
        data.put("last_message", chatMessage);
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_CC)
                .document(chatId).set(data, SetOptions.merge());
        // last_read stores only the message key, so the message must carry a key. Messages sent
        // from this screen get one from push().
        LastMessage lastMessage = new LastMessage(chatMessage.key);
        lastMessage.chatId = chatId;
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients")
                .document(String.valueOf(QuareTro.getInstance().getUserId())).collection("last_read")
                .document(chatId)
                .set(lastMessage, SetOptions.merge());

    }

    /**
     * Does nothing when the trimmed input is blank. Otherwise it converts the text to HTML line
     * breaks, writes it as a new message document under a push-generated key, and on success
     * updates the chat's last_message and the user's last_read.
     */
    public void onClickSendButton(View view) {
        if (!Utils.isNullOrEmpty(mMessageEditText.getText().toString().trim())) {
            sendTapChatSend();
            // Newlines become <br /> tags, then any run of trailing <br> tags and whitespace is
            // stripped. Example: "hi\n\n" becomes "hi<br /><br />" and then "hi", while "a\nb"
            // becomes "a<br />b".
            String convertedMessage = mMessageEditText.getText().toString()
                    .replaceAll("\\n", "<br />")
                    .replaceAll("(\\s*<[Bb][Rr]\\s*/?>)+\\s*$", "");
            ChatMessage chatMessage = new ChatMessage(
                    convertedMessage,
                    mUsername,
                    mUserId);
            chatMessage.listItemType = ChatListItem.Text;
            chatMessage.environment = getString(R.string.ENV);
            chatMessage.chatId = chatId;
            // push().getKey() produces a unique, time-ordered key locally without writing
            // anything. It becomes the Firestore document id and the message's key field.
            String key = mFirebaseDatabaseReference.child(MESSAGES_CHILD).push().getKey();
            chatMessage.key = key;
            mFirebaseFirestore.collection(COLLECTION_CC)
                    .document(chatId)
                    .collection(COLLECTION_MESSAGES).document(key)
                    .set(chatMessage).addOnSuccessListener(aVoid -> {
                        Map<String, Object> data = new HashMap<>();
                        data.put("last_message", chatMessage);
                        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_CC)
                                .document(chatId).set(data, SetOptions.merge());
                        // setLastReadChat also writes last_message, and additionally records this
                        // message as read by the sender.
                        setLastReadChat(chatId, chatMessage);
            })
                    .addOnFailureListener(
                            e -> {

                            }
                    );
            // The input is cleared as soon as the write is started, without waiting for Firestore
            // to confirm it.
            mMessageEditText.setText("");
        }
    }

    /**
     * Sends the TAP_CHAT_SEND analytics event before a non-blank text message is written. A
     * JSONException is only printed.
     */
    private void sendTapChatSend() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chat_type", "leads_chat");
            AnalyticsHelper.getInstance().sendEventData(
                    "TAP_CHAT_SEND", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends TAP_SEND_ATTACHMENT with the chosen attachment type, either "image" or "pdf", when an
     * option in the bottom sheet is tapped.
     */
    private void sendTapAttach(String type) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chat_type", "leads_chat");
            jsonObject.put("attachment_type", type);
            AnalyticsHelper.getInstance().sendEventData(
                    "TAP_SEND_ATTACHMENT", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a bottom sheet with an image option and a PDF option. Each one launches the system
     * content picker filtered by MIME type, with its own request code, and closes the sheet.
     */
    public void onClickSendImageButton(View view) {
        View sheetView = getLayoutInflater().inflate(R.layout.layout_report_attach, null);
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(sheetView);
        dialog.show();

        sheetView.findViewById(R.id.add_image).setOnClickListener(v -> {
            sendTapAttach("image");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_IMAGE);
            dialog.dismiss();

        });

        sheetView.findViewById(R.id.add_file).setOnClickListener(v -> {
            sendTapAttach("pdf");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            startActivityForResult(intent, REQUEST_DOCUMENT);
            dialog.dismiss();
        });
    }

    /**
     * Handles any successful pick from either picker. It reads the file's display name and size,
     * rejects files larger than 20 MB, and otherwise asks for confirmation before onConfirmShare
     * uploads the file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            final Uri selectedUri = data.getData();
            Cursor returnCursor =
                    getContentResolver().query(selectedUri, null, null, null, null);
            // DISPLAY_NAME and SIZE are the OpenableColumns that CATEGORY_OPENABLE content is
            // expected to provide. moveToFirst positions the cursor on the single result row.
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            String fileName = returnCursor.getString(nameIndex);
            long fileSize = returnCursor.getLong(sizeIndex);
            returnCursor.close();
            // The limit is 20 × 1024 × 1024 bytes. A file of exactly that size is still accepted.
            if (fileSize > 20971520) {
                // File size greater than 20 MB
                Toast.makeText(this, "File size cannot be greater than 20 MB",
                        Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Share");
                builder.setMessage("Are you sure you want to share this?")
                        .setCancelable(true)
                        .setPositiveButton("Yes",
                                (dialog, id) -> onConfirmShare(selectedUri, requestCode, fileName))
                        .setNegativeButton("Cancel",
                                (dialog, id) -> {
                                    dialog.cancel();
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }


        }
    }

    /**
     * Shows a blocking loader, mints a push key, and starts an upload under MESSAGES_CHILD/<key>.
     * For an image the picked URI's last path segment is added under the key. For a document the
     * file name is carried along for the message. The loader is hidden by the upload callbacks.
     */
    private void onConfirmShare(Uri uri, int requestCode, String fileName) {
        if (requestCode == REQUEST_IMAGE) {
            Utils.showLoader(false, this, "Uploading image, Please wait...");
            String key = mFirebaseDatabaseReference.child(MESSAGES_CHILD).child("messages").push().getKey();
            putImageInStorage(FirebaseStorage.getInstance(QuareTro.firebaseApp).getReference(MESSAGES_CHILD)
                    .child(key).child(uri.getLastPathSegment()), uri, key);
        } else {
            Utils.showLoader(false, this, "Uploading file, Please wait...");
            String key = mFirebaseDatabaseReference.child(MESSAGES_CHILD).child("messages").push().getKey();
            putFileInStorage(FirebaseStorage.getInstance(QuareTro.firebaseApp).getReference(MESSAGES_CHILD)
                    .child(key), uri, fileName);
        }
    }

    /**
     * Scales an image down to fit within maxWidth × maxHeight while keeping its aspect ratio. The
     * side that overshoots its limit by the larger fraction is the one set exactly to its limit.
     * Images that already fit, and non-positive limits, return the same Bitmap.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (height > maxHeight || width > maxWidth) {
                float ratioWidth = 0;
                if (width > maxWidth) {
                    // The overshoot is measured as a fraction of the limit. A width of 1600
                    // against 800 gives 1.0, and a height of 1200 against 800 gives 0.5.
                    ratioWidth = (float) (width - maxWidth) / (float) maxWidth;
                }
                float ratioHeight = 0;
                if (height > maxHeight) {
                    ratioHeight = (float) (height - maxHeight) / (float) maxHeight;
                }
                // For 1600×1200, ratioHeight 0.5 is not greater than ratioWidth 1.0, so the width
                // becomes 800 and the height 800 / 1.333 = 600. For 1000×2400, ratioHeight 2.0
                // wins, so the height becomes 800 and the width 800 × 0.4167 = 333.
                if (ratioHeight > ratioWidth) {
                    finalHeight = maxHeight;
                    finalWidth = (int) ((float) finalHeight * ratioBitmap);
                } else {
                    finalWidth = maxWidth;
                    finalHeight = (int) ((float) finalWidth / ratioBitmap);
                }

            }
            // An image that already fits is returned as it is.
            return height > maxHeight || width > maxWidth ? Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true) : image;
        } else {
            return image;
        }

    }

    /**
     * Uploads the picked document, fetches its download URL, and writes an OtherFile message under
     * a new push key. It also records a FileMetaData entry with the name under
     * MESSAGES_CHILD/pdf/<key> in the Realtime Database. Upload failure reports analytics, shows a
     * toast and hides the loader.
     */
    private void putFileInStorage(StorageReference storageReference, Uri fileUri, String fileName) {
        storageReference.putFile(fileUri).addOnSuccessListener(taskSnapshot ->
                storageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri downloadUrl) {
                        String fileUrl = downloadUrl.toString();
                        OtherFile otherFile = new OtherFile(mUsername,
                                fileUrl,
                                mUserId, fileName);
                        otherFile.listItemType = ChatListItem.Other;
                        otherFile.environment = getString(R.string.ENV);
                        otherFile.chatId = chatId;
                        sendTapAttachSuccess("pdf");
                        // This message key is minted separately from the key that names the
                        // Storage folder, so the folder and the message document have different
                        // ids.
                        String key = mFirebaseDatabaseReference.child(MESSAGES_CHILD).push().getKey();
                        otherFile.key = key;
                        mFirebaseFirestore.collection(COLLECTION_CC)
                                .document(chatId)
                                .collection(COLLECTION_MESSAGES).document(key)
                                .set(otherFile)
                                .addOnSuccessListener(aVoid -> {
                                    // The loader is hidden only after the message document is
                                    // written, on either the success or the failure path.
                                    setLastReadChat(chatId, otherFile);
                                    Utils.hideLoader();
                                })
                                .addOnFailureListener(
                                        e -> {
                                            Toast.makeText(getApplicationContext(),
                                                    "Sending failed.Please try again",
                                                    Toast.LENGTH_LONG).show();
                                            Utils.hideLoader();
                                        }
                                );
                        // The metadata write is started right after the message write, without
                        // waiting for it, and uses the same message key.
                        FileMetaData metaData =
                                new FileMetaData(downloadUrl.toString(),
                                        new Date().getTime());
                        metaData.setName(fileName);
                        mFirebaseDatabaseReference.child(MESSAGES_CHILD).child("pdf").child(key).setValue(metaData);
                    }
                }))
                .addOnFailureListener(e -> {
                    sendTapAttachFail("pdf");
                    Toast.makeText(getApplicationContext(), "Upload failed.Please try again",
                            Toast.LENGTH_LONG).show();
                    Utils.hideLoader();

                });
    }

    /**
     * Decodes the full bitmap, fits it within 800×800 and re-encodes it as JPEG at quality 100. A
     * failed read is printed, the loader is hidden, and nothing is uploaded.
     */
    private void putImageInStorage(StorageReference storageReference, Uri uri, String key) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            Bitmap original = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            Bitmap resized = resize(original, 800, 800);
            // Compress image as JPEG
            resized.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] data = baos.toByteArray();

            // Adds the picked URI's last path segment under the reference passed in by
            // onConfirmShare.
            StorageReference ref = storageReference
                    .child(uri.getLastPathSegment());
            UploadTask uploadTask = ref.putBytes(data);
            uploadTask.addOnFailureListener(e -> {
                Toast.makeText(getApplicationContext(), "Upload failed.Please try again",
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
                Utils.hideLoader();

            }).addOnSuccessListener(taskSnapshot -> ref.getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri downloadUrl) {
                            // The same time value is used both for the message and for the image
                            // metadata entry.
                            long currentTime = new Date().getTime();
                            String imageUrl = downloadUrl.toString();
                            ChatMessage chatMessage = new ChatMessage(mUsername, currentTime,
                                    imageUrl,
                                    mUserId);
                            chatMessage.listItemType = ChatListItem.Image;
                            chatMessage.environment = getString(R.string.ENV);
                            chatMessage.chatId = chatId;
                            sendTapAttachSuccess("image");
                            FileMetaData metaData = new FileMetaData(downloadUrl.toString(), currentTime);


                            // Image metadata is keyed by the key that named the Storage folder in
                            // onConfirmShare, not by the message key minted below.
                            mFirebaseDatabaseReference.child(MESSAGES_CHILD).child("images").child(key).setValue(metaData);
                            // A second push key names the Firestore message document, just as in
                            // putFileInStorage.
                            String messageKey = mFirebaseDatabaseReference.child(MESSAGES_CHILD).push().getKey();
                            chatMessage.key = messageKey;
                            mFirebaseFirestore.collection(COLLECTION_CC)
                                    .document(chatId)
                                    .collection(COLLECTION_MESSAGES).document(messageKey)
                                    .set(chatMessage)
                                    .addOnSuccessListener(aVoid -> {
                                        setLastReadChat(chatId, chatMessage);
                                        Utils.hideLoader();
                                    })
                                    .addOnFailureListener(
                                            e -> {
                                                Toast.makeText(getApplicationContext(),
                                                        "Sending failed.Please try again",
                                                        Toast.LENGTH_LONG).show();
                                                sendTapAttachFail("image");
                                                Utils.hideLoader();
                                            }
                                    );
                            mFirebaseDatabaseReference.child(MESSAGES_CHILD).child("images").child(key).setValue(metaData);
                        }
                    }));
        } catch (IOException e) {
            e.printStackTrace();
            Utils.hideLoader();
        }

    }
    /**
     * Sends SEND_ATTACHMENT_SUCCESS once the download URL of an uploaded attachment is known. It
     * fires before the message document has been written.
     */
    private void sendTapAttachSuccess(String type) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chat_type", "leads_chat");
            jsonObject.put("attachment_type", type);
            AnalyticsHelper.getInstance().sendEventData(
                    "SEND_ATTACHMENT_SUCCESS", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends SEND_ATTACHMENT_FAILURE. For a PDF it fires when the upload fails, and for an image
     * when the message document write fails.
     */
    private void sendTapAttachFail(String type) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chat_type", "leads_chat");
            jsonObject.put("attachment_type", type);
            AnalyticsHelper.getInstance().sendEventData(
                    "SEND_ATTACHMENT_FAILURE", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
