/*
 * Runs a patient's chat with their doctor. onCreate reads the user, doctor and chat id from the
 * QuareTro singleton, binds a Firestore-backed RecyclerView adapter to the chat's messages
 * (ordered by created_at), and listens to the chat document's chat_state to show or hide the
 * composer. Sending text, a downscaled JPEG image or a PDF writes one message document keyed by a
 * Realtime Database push key, then records it as the chat's last_message and the patient's
 * last_read entry. MESSAGES_CHILD is shared state: onCreate sets it, and every send path uses it,
 * so sends depend on onCreate having run. The adapter listens only between onStart and onStop.
 */
package com.quaretro.chat;

import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.misc.FragmentPlaceActivity;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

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

@SuppressWarnings("ALL")
public class DoctorConsultationChatActivity extends BaseActivity {

    private static final String TAG = "DoctorChat";
    /**
     * Set in onCreate as "connected_care/<doctorId>_<userId>", for example "connected_care/12_34"
     * for doctor 12 and user 34. It is used as the Realtime Database node for minting keys and
     * storing file metadata, and as the Storage folder for uploads. Firestore messages are not
     * stored here; they live under the doctor chat id.
     */
    public static String MESSAGES_CHILD;
    /**
     * Passed to startActivityForResult and echoed back into onConfirmShare, which treats any code
     * other than REQUEST_IMAGE as a document upload.
     */
    private static final int REQUEST_IMAGE = 0;
    private static final int REQUEST_DOCUMENT = 1;
    TextView drInitial;
    DatabaseReference mFirebaseDatabaseReference;
    private NetworkManager mInternetManager = null;
    CircleImageView doctorImage;
    TextView doctorName;
    ImageView backButton;
    Toolbar toolbar;
    EditText messageEditText;
    /**
     * Compared case-insensitively with each text or image row's messageUser to decide whether the
     * row is drawn as sent (right) or received (left).
     */
    String mUsername;
    /**
     * File rows decide sent or received by comparing messageUserId with this id, not by name. It
     * is also stored as the sender id on every outgoing message.
     */
    long mUserId;
    private long doctorId;
    RecyclerView messageRecyclerView;
    ImageView sendButton;
    ImageView attachImageBtn;
    private RecyclerView mMessageRecyclerView;
    /**
     * Built in setChatAdapter, which onCreate calls, so onStart and onStop rely on onCreate having
     * created it first.
     */
    private FirestoreRecyclerAdapter mFirebaseStoreAdapter;
    /**
     * The instance assigned in setChatAdapter replaces the one made in onCreate, and it is the one
     * both the RecyclerView and the insert observer read.
     */
    private LinearLayoutManager mLinearLayoutManager;
    FirebaseFirestore mFirebaseFirestore;
    /**
     * Applied to the sender name and body text of text, image and file rows on every bind.
     * Recycled holders therefore never keep another row's colors.
     */
    static int colorName = 0xFF24A399;
    static int colorText = 0xFF585858;
    /**
     * Written on each notification bind and read immediately afterwards by layoutHide; they only
     * describe the row most recently bound.
     */
    LinearLayout llNotif;
    LinearLayout.LayoutParams params = null;
    private String mDoctorName;
    TextView disableText;
    View mChatBoxLayout;
    private static final String COLLECTION_MESSAGES = "messages";
    private static final String COLLECTION_CC = "connected_care";
    ProgressBar progressBar;
    /**
     * Holds the chat_state listener from getChatState. It stays null when there is no doctor chat
     * id, which is why onDestroy checks it before removing.
     */
    private ListenerRegistration mChatStateRegistration;

    /**
     * An overload taking a View, wired to the toolbar back button in initUI. It finishes the
     * activity directly rather than going through the system back handling.
     */
    public void onBackPressed(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the chat contents out of screenshots, screen recordings and non-secure
        // displays. It is set before setContentView so the window is protected from its first
        // frame.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_doctor_consultation_chat);

        // Must run before the doctor name is set below and before getChatState's listener can
        // touch disableText and mChatBoxLayout. Otherwise those fields are still null.
        initUI();
        sendViewEvent();

        mMessageRecyclerView = findViewById(R.id.messageRecyclerView);
        mLinearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation pinned to the bottom, next to the
        // composer.
        mLinearLayoutManager.setStackFromEnd(true);

        mFirebaseDatabaseReference = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference();
        mFirebaseFirestore = FirebaseFirestore.getInstance(QuareTro.firebaseApp);

        mInternetManager = new NetworkManager(this);
        mUsername = StringUtils.getNameOrAlias();
        mUserId = QuareTro.getInstance().getUserId();
        doctorId = QuareTro.getInstance().getDoctorId();
        mDoctorName = QuareTro.getInstance().getDoctorName();
        doctorName.setText("Dr. " + QuareTro.getInstance().getDoctorName());
        getChatState();

        //Setting chat for doc.
        MESSAGES_CHILD = "connected_care" + "/" + QuareTro.getInstance().getDoctorId() + "_" + mUserId;
        // The Firestore query is keyed by getDoctorChatId, while MESSAGES_CHILD uses the
        // doctorId_userId pair. Message documents and key or metadata storage therefore live under
        // different identifiers.
        setChatAdapter(mFirebaseFirestore.collection(COLLECTION_CC)
                .document(QuareTro.getInstance().getDoctorChatId())
                .collection(COLLECTION_MESSAGES)
                .orderBy("created_at"));
        // A profile picture takes precedence over the initial. The initial is shown only when
        // there is no picture but a name exists. With neither, both views keep their layout
        // defaults.
        if (!Utils.isNullOrEmpty(QuareTro.getInstance().getDoctorProfilePic())){
            Picasso.with(this).load(QuareTro.getInstance().getDoctorProfilePic())
                    .into(doctorImage);
            drInitial.setVisibility(View.GONE);
        }
        else if (!StringUtils.isNullOrEmpty(QuareTro.getInstance().getDoctorName())){
            // Takes the first character of the stored name, for example "Ann" becomes "A". The
            // empty-string concatenation turns the char into a String for setText.
            drInitial.setText(""+QuareTro.getInstance().getDoctorName().charAt(0));
            drInitial.setVisibility(View.VISIBLE);
            doctorImage.setVisibility(View.GONE);
        }
    }

    /**
     * Only runs when a chat id exists. While chat_state is "blocked" (in any case) the composer is
     * hidden and the notice shown. Any other or missing value restores the composer on each
     * snapshot. The listener is removed in onDestroy.
     */
    private void getChatState() {
        if (!Utils.isNullOrEmpty(QuareTro.getInstance().getDoctorChatId())) {
            mChatStateRegistration = mFirebaseFirestore.collection("connected_care").document(QuareTro.getInstance().getDoctorChatId()).addSnapshotListener((snapshot, e) -> {
                // A null snapshot comes with an error in e. Such events, and events for a missing
                // document, leave the composer and notice exactly as they were.
                if (snapshot != null && snapshot.exists()) {
                    String chatState = (String) snapshot.get("chat_state");
                    if (!Utils.isNullOrEmpty(chatState) && chatState.equalsIgnoreCase("blocked")) {
                        disableText.setVisibility(View.VISIBLE);
                        mChatBoxLayout.setVisibility(View.INVISIBLE);
                    } else {
                        disableText.setVisibility(View.INVISIBLE);
                        mChatBoxLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Sent straight to Mixpanel through getMixPanel, unlike the tap events further down, which go
     * through sendEventData. A JSONException only prints a stack trace.
     */
    private void sendViewEvent() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chat_type", "care_team_chat");
            AnalyticsHelper.getInstance().getMixPanel(this).track("VIEW_CHAT_SCREEN", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initUI() {


        toolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.back_button);
        drInitial = findViewById(R.id.dr_initial);
        doctorImage = findViewById(R.id.doctor_image);
        doctorName = findViewById(R.id.doctor_name);
        messageRecyclerView = findViewById(R.id.messageRecyclerView);
        messageEditText = findViewById(R.id.messageEditText);
        sendButton = findViewById(R.id.sendButton);
        progressBar = findViewById(R.id.progress_bar);
        attachImageBtn = findViewById(R.id.attach_image_btn);
        mChatBoxLayout = findViewById(R.id.chat_box_layout);
        disableText = findViewById(R.id.disableText);

        // Click handlers are attached in code, so the layout needs no onClick attributes. The back
        // button routes to the View overload of onBackPressed.
        sendButton.setOnClickListener(view -> onClickSendButton(view));
        attachImageBtn.setOnClickListener(view -> onClickSendImageButton(view));
        backButton.setOnClickListener(v -> onBackPressed(v));
        setSupportActionBar(toolbar);
        // setSupportActionBar must come first, otherwise getSupportActionBar returns no toolbar to
        // style.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        setStatusBarColor(R.color.colorPrimaryDark);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // startListening attaches the Firestore snapshot listener that feeds rows into the
        // adapter. It is paired with stopListening in onStop, so no updates arrive while the
        // screen is hidden.
        mFirebaseStoreAdapter.startListening();
        mInternetManager.attach(this);
    }

    @Override
    protected void onStop() {
        // Attach and detach are paired with onStart and onStop, so the NetworkManager is only
        // attached while the activity is visible.
        mInternetManager.detach(this);
        super.onStop();
        mFirebaseStoreAdapter.stopListening();
    }

    @Override
    protected void onDestroy() {
        if (mChatStateRegistration != null)
            mChatStateRegistration.remove();
        super.onDestroy();
    }

    /**
     * Wires the adapter and an insert observer for the given query. onCreateViewHolder picks a
     * layout from listItemType, onBindViewHolder converts the model to the matching row type, and
     * the observer auto-scrolls and marks the last message as read.
     */
    private void setChatAdapter(Query messagesRef) {
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setStackFromEnd(true);
        FirestoreRecyclerOptions<ChatMessage> options = new FirestoreRecyclerOptions.Builder<ChatMessage>()
                .setQuery(messagesRef, ChatMessage.class)
                .build();

        mFirebaseStoreAdapter = new FirestoreRecyclerAdapter<ChatMessage, RecyclerView.ViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull ChatMessage model) {
                // Uses the same int cast as getItemViewType, so the holder created for a position
                // matches the case chosen here.
                int type = (int) model.getListItemType();

                // Types with no case bind nothing; for those, onCreateViewHolder supplied an
                // EmptyViewHolder.
                switch (type) {
                    case ChatListItem.Text:
                    case ChatListItem.Image:
                        populateMessageVH((MessageViewHolder) holder, model, position);
                        break;
                    case ChatListItem.Other:
                        // Copies the row into an OtherFile because populateOtherFileVH casts its
                        // ChatMessage argument back to OtherFile.
                        OtherFile otherFile = getOtherFileFromChatMessage(model);
                        populateOtherFileVH((OtherFileViewHolder) holder, otherFile, position);
                        break;
                    case ChatListItem.Notification:
                        NotificationMessage notificationMessage =
                                getNotificationMessageFromChat(model);
                        populateNotificationMessageVH((NotificationMessageViewHolder) holder,
                                notificationMessage, position);
                        break;
                }
            }

            // Copies only the listed fields; any other NotificationMessage fields keep their
            // defaults.
            private NotificationMessage getNotificationMessageFromChat(@NonNull ChatMessage chatMessage) {

                NotificationMessage notificationMessage = new NotificationMessage();

                notificationMessage.notif_text = chatMessage.notif_text;
                notificationMessage.timestamp = chatMessage.timestamp;
                notificationMessage.id = chatMessage.id;
                notificationMessage.messageText = chatMessage.messageText;
                notificationMessage.listItemType = chatMessage.listItemType;
                notificationMessage.sourceType = chatMessage.sourceType;
                notificationMessage.alarmText = chatMessage.alarmText;

                return notificationMessage;
            }

            @NonNull
            private OtherFile getOtherFileFromChatMessage(@NonNull ChatMessage model) {
                // created_at is copied because populateOtherFileVH formats it as the row's
                // timestamp.
                OtherFile otherFile = new OtherFile();
                otherFile.fileUrl = model.fileUrl;
                otherFile.fileName = model.fileName;
                otherFile.id = model.id;
                otherFile.messageUser = model.messageUser;
                otherFile.messageUserId = model.messageUserId;
                otherFile.messageTime = model.messageTime;
                otherFile.created_at = model.created_at;
                return otherFile;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // viewType comes from getItemViewType, so it is the row's listItemType as an int.
                switch (viewType) {
                    case ChatListItem.Text:
                    case ChatListItem.Image:
                        View messageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
                        return new MessageViewHolder(messageView);
                    case ChatListItem.Other:
                        View fileView = LayoutInflater.from(parent.getContext()).inflate(R.layout.other_message_notification, parent, false);
                        return new OtherFileViewHolder(fileView);
                    case ChatListItem.Notification:
                        View noticeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_notification, parent, false);
                        return new NotificationMessageViewHolder(noticeView);
                    default:
                        // Any unrecognised listItemType gets the item_empty placeholder, and
                        // onBindViewHolder leaves it unbound.
                        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty, parent, false);
                        return new EmptyViewHolder(view);

                }
            }

            // Side, colors and timestamp follow the same pattern as populateMessageVH, but
            // ownership is decided by user id here. A click downloads the file from Storage and
            // opens it in a chooser.
            private void populateOtherFileVH(OtherFileViewHolder viewHolder, ChatMessage model, int position) {

                OtherFile otherFile = (OtherFile) model;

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


                if (model.created_at != null) {
                    // The pattern gives day, short month name, year and 12-hour time with an AM or
                    // PM marker. A null created_at shows "Sending..." instead.
                    SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy hh:mm a");
                    String createdAt = format.format(model.created_at);
                    viewHolder.messageTimeTextView.setText(createdAt);
                } else {
                    viewHolder.messageTimeTextView.setText("Sending...");
                }

                String fileUrl = otherFile.fileUrl;
                // The file name and the click-to-open handler are only set when the row carries a
                // download URL.
                if (!Utils.isNullOrEmpty(fileUrl)) {
                    viewHolder.fileName.setText(otherFile.fileName);
                    viewHolder.innerLl.setOnClickListener(v -> {
                        Log.w(TAG, "You clicked on " + position);
                        progressBar.setVisibility(View.VISIBLE);
                        StorageReference mStorageRef = FirebaseStorage.getInstance(QuareTro.firebaseApp).getReferenceFromUrl(fileUrl);

                        try {
                            // The download goes to the app's external files directory so that the
                            // "com.quaretro.fileprovider" authority can hand it out. The
                            // viewer is always told the file is a PDF, because type 3 rows are
                            // sent from the PDF picker.
                            File localFile = File.createTempFile(otherFile.fileName, ".pdf", getExternalFilesDir(null));
                            // On success, the local file is opened in a viewer. On failure, the
                            // spinner is hidden and nothing else is shown.
                            mStorageRef.getFile(localFile).addOnSuccessListener(taskSnapshot -> {
                                // Local temp file has been created
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri path = FileProvider.getUriForFile(DoctorConsultationChatActivity.this, "com.quaretro.fileprovider", localFile);
                                intent.setDataAndType(path, "application/pdf");
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                startActivity(Intent.createChooser(intent, "Open File"));
                                progressBar.setVisibility(View.GONE);
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    // Handle any errors
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });

                }
                viewHolder.messengerTextView.setText(otherFile.messageUser);
            }

            private void populateNotificationMessageVH(NotificationMessageViewHolder view, NotificationMessage model, int position) {
                // Kept in fields so that layoutHide can collapse this same row without being
                // passed the holder.
                llNotif = view.itemView.findViewById(R.id.llNotif);
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.messageTextView.setText(model.messageText);
                view.itemView.setVisibility(View.VISIBLE);
                // Holders are recycled, so every row first gets back its full height and the
                // notice tint. "log" rows then get the log tint. "alarm" rows are collapsed to zero
                // height through layoutHide. The comparison ignores case, and a null or empty
                // sourceType gets neither treatment.
                llNotif.setLayoutParams(params);
                view.messageTextView.setBackgroundTintList(getResources().getColorStateList(R.color.notice_message));
                if (!Utils.isNullOrEmpty(model.sourceType) && model.sourceType.equalsIgnoreCase("log")) {
                    view.messageTextView.setText(model.messageText);
                    view.messageTextView.setBackgroundTintList(getResources().getColorStateList(R.color.log_message));
                } else if (!Utils.isNullOrEmpty(model.sourceType) && model.sourceType.equalsIgnoreCase("alarm")) {
                    layoutHide();
                }
            }

            // Depends on llNotif and params having just been set by populateNotificationMessageVH
            // for the same row.
            private void layoutHide() {
                // A height of zero hides the alarm row while keeping it in the adapter, so
                // positions still line up with the query results.
                params.height = 0;
                llNotif.setLayoutParams(params);
            }

            // Ownership is decided by a case-insensitive name match with mUsername. The body is
            // then chosen in order: sourceMessageText, then messageText, then imageUrl.
            private void populateMessageVH(MessageViewHolder view, ChatMessage model, int position) {
                if (model.messageUser.equalsIgnoreCase(mUsername)) {
                    view.outerLl.setGravity(Gravity.RIGHT);
                    view.innerLl.setBackgroundResource(R.drawable.sent);
                    view.outerLl.setPadding(0, 0, 50, 0);
                } else {
                    view.outerLl.setGravity(Gravity.LEFT);
                    view.innerLl.setBackgroundResource(R.drawable.received);
                    view.innerLl.setPadding(10, 0, 0, 0);
                    view.outerLl.setPadding(50, 0, 0, 0);
                }

                view.messengerTextView.setTextColor(colorName);
                view.messageTextView.setTextColor(colorText);


                if (model.created_at != null) {
                    SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy hh:mm a");
                    String createdAt = format.format(model.created_at);
                    view.messageTimeTextView.setText(createdAt);
                } else {
                    view.messageTimeTextView.setText("Sending...");
                }

                if (model.sourceMessageText != null) {
                    // Text is rendered as HTML, which turns the <br /> tags that onClickSendButton
                    // writes for newlines back into line breaks.
                    view.messageTextView.setText(Html.fromHtml(model.sourceMessageText));
                    view.messageTextView.setVisibility(View.VISIBLE);
                    view.messageImageView.setVisibility(View.GONE);
                } else if (model.messageText != null) {
                    view.messageTextView.setText(Html.fromHtml(model.messageText));
                    view.messageTextView.setVisibility(View.VISIBLE);
                    view.messageImageView.setVisibility(View.GONE);
                } else {

                    String imageUrl = model.imageUrl;
                    if (imageUrl.startsWith("gs://")) {
                        StorageReference storageReference = FirebaseStorage.getInstance(QuareTro.firebaseApp)
                                .getReferenceFromUrl(imageUrl);
                        storageReference.getDownloadUrl().addOnCompleteListener(
                                new OnCompleteListener<Uri>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Uri> task) {
                                        if (task.isSuccessful()) {
                                            String downloadUrl = task.getResult().toString();
                                            Picasso.with(view.messageImageView.getContext())
                                                    .load(downloadUrl)
                                                    .placeholder(R.drawable.preloader)
                                                    .into(view.messageImageView);
                                        } else {
                                            // Only logged; the image view keeps the preloader
                                            // placeholder or whatever it last showed.
                                            Log.w("Pregbuddy", "Getting download url was not"
                                                    + " successful.",
                                                    task.getException());
                                        }
                                    }
                                });
                    } else {
                        Picasso.with(view.messageImageView.getContext())
                                .load(model.imageUrl)
                                .placeholder(R.drawable.preloader)
                                .into(view.messageImageView);
                    }

                    view.messageImageView.setVisibility(ImageView.VISIBLE);
                    view.messageTextView.setVisibility(TextView.GONE);

                    view.messageImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent intent = new Intent(DoctorConsultationChatActivity.this, ImageViewActivity.class);
                            intent.putExtra("ImageURL", imageUrl);
                            startActivity(intent);
                        }


                    });
                }

                view.messengerTextView.setText(model.messageUser);
            }

            @Override
            public int getItemViewType(int position) {
                // Drives onCreateViewHolder. Positions with unknown types map to the empty
                // placeholder.
                return (int) getItem(position).getListItemType();
            }

            @Override
            public int getItemCount() {
                return super.getItemCount();
            }

            @Override
            public void onError(@NonNull FirebaseFirestoreException e) {
                super.onError(e);
                e.printStackTrace();
                Utils.hideLoader();
            }

            @Override
            public void onDataChanged() {
                super.onDataChanged();
            }
        };
        mFirebaseStoreAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // For example, with 10 messages the user at the bottom has lastVisiblePosition 9.
                // One new message arrives at positionStart 10, count becomes 11, and 10 >= 10 with
                // 9 == 9, so the list scrolls. If the user had scrolled up to position 5, nothing
                // happens, including no read marker.
                int messageCount = mFirebaseStoreAdapter.getItemCount();
                int lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (messageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1))) {

                    mMessageRecyclerView.scrollToPosition(positionStart);
                    // Marks the newest message as read only after it was scrolled into view, about
                    // half a second later. The Handler is created on the main thread, so the
                    // callback runs there.
                    new Handler().postDelayed(() -> {
                        markLastMessageRead();
                    }, 500);
                    // Also dismisses an upload loader once the sent message appears in the list.
                    Utils.hideLoader();
                }
            }
        });

        mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);
        mMessageRecyclerView.setAdapter(mFirebaseStoreAdapter);
    }

    /**
     * Runs a one-shot query for the newest message by created_at, independent of what the adapter
     * holds, and records it through setLastReadChat. An empty chat writes nothing.
     */
    private void markLastMessageRead() {
        FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);
        db.collection("connected_care").document(QuareTro.getInstance().getDoctorChatId()).collection("messages")
                .orderBy("created_at", Query.Direction.DESCENDING).limit(1)
                .get().addOnSuccessListener(value -> {
            if (!value.isEmpty()) {
                List<DocumentSnapshot> docs = value.getDocuments();
                if (!Utils.isListNullOrEmpty(docs)) {
                    ChatMessage chatMessage = docs.get(0).toObject(ChatMessage.class);
                    Log.e("LAST msg", chatMessage.toString());
                    setLastReadChat(QuareTro.getInstance().getDoctorChatId(), chatMessage);
                }
            }
        });
    }

    /**
     * Makes two merged Firestore writes, and neither result is observed. The whole message becomes
     * the chat document's last_message, and a LastMessage built from its key goes to
     * patients/<userId>/last_read/<chatId>. Merging keeps the other fields of both documents.
     */
    final void setLastReadChat(String chatId, ChatMessage chatMessage) {
        Map<String, Object> lastMsg = new HashMap<>();
        lastMsg.put("last_message", chatMessage);
        FirebaseFirestore.getInstance(QuareTro.firebaseApp)
                .collection("connected_care")
                .document(chatId).set(lastMsg, SetOptions.merge());

        // The key is the Realtime Database push key assigned at send time, which is also the
        // message's Firestore document id.
        LastMessage lastMessage = new LastMessage(chatMessage.key);
        lastMessage.chatId = QuareTro.getInstance().getDoctorChatId();
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients").document(String.valueOf(QuareTro.getInstance().getUserId()))
                .collection("last_read").document(chatId).set(lastMessage, SetOptions.merge());
    }

    public void onClickSendButton(View view) {
        // Whitespace-only input is ignored. Text that passes is sent untrimmed apart from trailing
        // line breaks.
        if (!Utils.isNullOrEmpty(messageEditText.getText().toString().trim())) {
            sendTapChatSend();
            String message = messageEditText.getText().toString();
            // For example, "hi\nthere\n\n" becomes "hi<br />there<br /><br />". The next line
            // strips the trailing run of <br /> tags and whitespace, leaving "hi<br />there".
            message = message.replaceAll("\\n", "<br />");
            message = message.replaceAll("(\\s*<[Bb][Rr]\\s*/?>)+\\s*$", "");

            ChatMessage chatMessage = new ChatMessage(message, mUsername, mUserId);
            chatMessage.listItemType = ChatListItem.Text;
            chatMessage.environment = getString(R.string.ENV);
            chatMessage.chatId = QuareTro.getInstance().getDoctorChatId();

            // push().getKey() generates a unique, time-ordered key on the client without writing
            // to the Realtime Database. Using it as the document id makes key and id match.
            String messageKey = mFirebaseDatabaseReference.child(MESSAGES_CHILD).push().getKey();
            chatMessage.key = messageKey;

            // On success, the message is recorded as last read. A failure is only logged, and the
            // user gets no notice.
            mFirebaseFirestore.collection(COLLECTION_CC).document(QuareTro.getInstance().getDoctorChatId())
                    .collection(COLLECTION_MESSAGES)
                    .document(messageKey).set(chatMessage)
                    .addOnSuccessListener(aVoid -> {
                        setLastReadChat(QuareTro.getInstance().getDoctorChatId(), chatMessage);
                    })
                    .addOnFailureListener(e -> {
                        e.printStackTrace();
                        Log.e("CHAT", "Failed to send message");
                    });
            // The box is cleared right away, before the write completes, so a failed send loses
            // the typed text.
            messageEditText.setText("");
        }
    }

    /**
     * Shows a bottom sheet with three choices: pick an image, pick a PDF, or open the health
     * profile screen. The two pickers return through onActivityResult with their request codes.
     */
    public void onClickSendImageButton(View view) {
        View modalBottomSheet = getLayoutInflater().inflate(R.layout.layout_report_doctor_attach, null);
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(modalBottomSheet);
        dialog.show();
        modalBottomSheet.findViewById(R.id.add_image).setOnClickListener(v -> {
            sendTapAttach("image");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_IMAGE);
            dialog.dismiss();
        });
        modalBottomSheet.findViewById(R.id.add_file).setOnClickListener(v -> {
            sendTapAttach("pdf");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            startActivityForResult(intent, REQUEST_DOCUMENT);
            dialog.dismiss();
        });
        // Opens the health profile inside FragmentPlaceActivity instead of a picker, yet logs the
        // attachment type as "pdf".
        modalBottomSheet.findViewById(R.id.add_profile).setOnClickListener(v -> {
            sendTapAttach("pdf");
            Intent intent = new Intent(this, FragmentPlaceActivity.class);
            intent.putExtra("fragment", "health_profile");
            startActivity(intent);
            dialog.dismiss();
        });

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                final Uri uri = data.getData();
                Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                // The cursor must be moved to its first row before any column can be read.
                returnCursor.moveToFirst();
                String fileName = returnCursor.getString(nameIndex);
                Long size = returnCursor.getLong(sizeIndex);
                returnCursor.close();
                // The limit is 20 × 1024 × 1024 = 20971520 bytes. A 25,000,000-byte file is
                // rejected with a toast, while a file of exactly 20971520 bytes is allowed.
                if (size > 20971520) {//20 mb
                    Toast.makeText(this, "File size cannot be greater than 20 MB", Toast.LENGTH_LONG).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Share");
                builder.setMessage("Are you sure you want to share this?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // requestCode and fileName are captured from the enclosing call;
                                // requestCode decides between the image and file paths.
                                onConfirmShare(uri, requestCode, fileName);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();

                alert.show();

            }
        }
    }

    /**
     * Shows a blocking loader, which the upload callbacks hide. It mints a key under
     * MESSAGES_CHILD/messages for the Storage path. Images use MESSAGES_CHILD/key/segment, and
     * putImageInStorage appends the segment again. Files are stored directly at
     * MESSAGES_CHILD/key.
     */
    private void onConfirmShare(Uri uri, int requestCode, String fileName) {
        if (requestCode == REQUEST_IMAGE) {
            Utils.showLoader(false, DoctorConsultationChatActivity.this, "Uploading image, Please wait...");
            String key = mFirebaseDatabaseReference.child(MESSAGES_CHILD).child("messages").push().getKey();
            StorageReference storageReference =
                    FirebaseStorage.getInstance(QuareTro.firebaseApp)
                            .getReference(MESSAGES_CHILD)
                            .child(key)
                            .child(uri.getLastPathSegment());
            putImageInStorage(storageReference, uri, key);
        } else {
            Utils.showLoader(false, DoctorConsultationChatActivity.this, "Uploading file, Please wait...");
            String key = mFirebaseDatabaseReference.child(MESSAGES_CHILD).child("messages").push().getKey();
            StorageReference storageReference =
                    FirebaseStorage.getInstance(QuareTro.firebaseApp)
                            .getReference(MESSAGES_CHILD)
                            .child(key);
            putFileInStorage(storageReference, uri, fileName);
        }
    }

    /**
     * Shrinks a bitmap to fit within maxWidth × maxHeight while keeping its aspect ratio, and
     * never enlarges it. For 1600×1200 into 800×800, widthError is 1.0 and heightError is 0.5, so
     * width is fixed at 800 and height becomes 800 / 1.333 = 600. A 600×400 image, or any
     * non-positive bound, is returned unchanged.
     */
    private static Bitmap resize(Bitmap realImage, int maxWidth,
                                 int maxHeight) {
        int targetW = maxWidth;
        int targetH = maxHeight;
        float bitmapRatio;
        if (targetH > 0 && targetW > 0) {
            int width = realImage.getWidth();
            int height = realImage.getHeight();

            bitmapRatio = (float) width / (float) height;

            if (height > targetH || width > targetW) {
                // bitmap is bigger than we want
                float widthError = (float) (width - targetW)
                        / (float) targetW;
                float heightError = (float) (height - targetH)
                        / (float) targetH;

                // Whichever side overshoots its bound by the larger fraction is pinned to that
                // bound, so the other side also ends up within its bound.
                if (heightError > widthError) {
                    // fix by height
                    targetW = (int) (targetH * bitmapRatio);

                } else {
                    // fix by width
                    targetH = (int) (targetW / bitmapRatio);

                }

                // filter true uses bilinear filtering when scaling down, which gives a smoother
                // result.
                realImage = Bitmap.createScaledBitmap(realImage,
                        targetW, targetH, true);
            }
        }
        return realImage;
    }

    /**
     * Uploads the picked file as-is, fetches its download URL, and writes an OtherFile message
     * under a new push key. Firestore success logs the attachment, updates last-read and hides the
     * loader; Firestore failure shows a toast. An upload failure also shows a toast and hides the
     * loader.
     */
    private void putFileInStorage(StorageReference storageReference, Uri uri, String fileName) {
        storageReference.putFile(uri).addOnSuccessListener(taskSnapshot -> {

            storageReference.getDownloadUrl().addOnSuccessListener(downloadUri -> {
                String downloadUrl = downloadUri.toString();

                OtherFile otherFile = new OtherFile(mUsername, downloadUrl, mUserId, fileName);
                otherFile.listItemType = ChatListItem.Other;
                otherFile.environment = getString(R.string.ENV);
                // A new key, separate from the one used in the Storage path, so the message id and
                // the stored object name differ.
                String key = mFirebaseDatabaseReference.child(MESSAGES_CHILD).push().getKey();
                otherFile.key = key;
                otherFile.chatId = QuareTro.getInstance().getDoctorChatId();
                mFirebaseFirestore.collection(COLLECTION_CC).document(QuareTro.getInstance().getDoctorChatId())
                        .collection(COLLECTION_MESSAGES)
                        .document(key).set(otherFile)
                        .addOnSuccessListener(aVoid -> {
                            sendTapAttachSuccess("pdf");
                            setLastReadChat(QuareTro.getInstance().getDoctorChatId(), otherFile);
                            Utils.hideLoader();
                        })
                        .addOnFailureListener(e -> {
                            sendTapAttachFail("pdf");
                            Toast.makeText(getApplicationContext(), "Sending failed.Please try again", Toast.LENGTH_LONG).show();
                            Utils.hideLoader();
                        });

                // Written to MESSAGES_CHILD/pdf/key alongside the Firestore write, whatever that
                // write's outcome.
                FileMetaData fileMetaData = new FileMetaData(downloadUrl, new Date().getTime());
                fileMetaData.setName(fileName);
                mFirebaseDatabaseReference.child(MESSAGES_CHILD)
                        .child("pdf")
                        .child(key)
                        .setValue(fileMetaData);
            });
        }).addOnFailureListener(e -> {
            sendTapAttachFail("pdf");
            Toast.makeText(getApplicationContext(), "Upload failed.Please try again", Toast.LENGTH_LONG).show();
            Utils.hideLoader();
        });
    }

    /**
     * Decodes the full image, downscales it to fit 800×800, compresses it as JPEG and uploads the
     * bytes. It then writes an Image ChatMessage holding the download URL. Synchronous errors,
     * such as decoding failures, only hide the loader, with no toast.
     */
    private void putImageInStorage(StorageReference storageReference, Uri uri, String key) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            Bitmap reSized = resize(bitmap, 800, 800);

            // Quality 100 keeps JPEG loss to a minimum, so any size reduction comes from the
            // resize step.
            reSized.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] data = baos.toByteArray();
            StorageReference imageRef = storageReference.child(uri.getLastPathSegment());
            UploadTask uploadTask = imageRef.putBytes(data);


            uploadTask.addOnFailureListener(e -> {
                // Handle unsuccessful uploads
                Toast.makeText(getApplicationContext(), "Upload failed.Please try again", Toast.LENGTH_LONG).show();
                e.printStackTrace();
                Utils.hideLoader();
            }).addOnSuccessListener(taskSnapshot -> imageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {


                    // One timestamp is shared by the message and its metadata record, so both
                    // carry the same time.
                    long currentTime = new Date().getTime();
                    String downloadUrl = uri.toString();
                    ChatMessage chatMessage = new ChatMessage(mUsername, currentTime, downloadUrl, mUserId);
                    chatMessage.listItemType = ChatListItem.Image;
                    chatMessage.environment = getString(R.string.ENV);
                    chatMessage.chatId = QuareTro.getInstance().getDoctorChatId();
                    FileMetaData fileMetaData = new FileMetaData(downloadUrl, currentTime);
                    // Metadata is stored under images/<key> using the Storage key from
                    // onConfirmShare. Further down, the same record is written again under
                    // images/<messageKey>.
                    mFirebaseDatabaseReference.child(MESSAGES_CHILD)
                            .child("images")
                            .child(key)
                            .setValue(fileMetaData);

                    // A fresh push key for the Firestore document, distinct from the Storage key
                    // passed in as key.
                    String messageKey = mFirebaseDatabaseReference.child(MESSAGES_CHILD).push().getKey();
                    chatMessage.key = messageKey;

                    mFirebaseFirestore.collection(COLLECTION_CC).document(QuareTro.getInstance().getDoctorChatId())
                            .collection(COLLECTION_MESSAGES)
                            .document(messageKey).set(chatMessage)
                            .addOnSuccessListener(aVoid -> {
                                setLastReadChat(QuareTro.getInstance().getDoctorChatId(), chatMessage);
                                sendTapAttachSuccess("image");
                                Utils.hideLoader();
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    sendTapAttachFail("image");
                                    Toast.makeText(getApplicationContext(), "Sending failed.Please try again", Toast.LENGTH_LONG).show();
                                    Utils.hideLoader();
                                }
                            });
                    mFirebaseDatabaseReference.child(MESSAGES_CHILD)
                            .child("images")
                            .child(messageKey)
                            .setValue(fileMetaData);

                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
            Utils.hideLoader();
        }
    }

    /**
     * Logs a send tap through sendEventData, with chat_type care_team_chat. A JSONException only
     * prints a stack trace.
     */
    private void sendTapChatSend() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chat_type", "care_team_chat");
            AnalyticsHelper.getInstance().sendEventData("TAP_CHAT_SEND", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * attachment_type is "image" or "pdf" depending on which bottom-sheet option was chosen. The
     * profile option also passes "pdf".
     */
    private void sendTapAttach(String attachmentType) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chat_type", "care_team_chat");
            jsonObject.put("attachment_type", attachmentType);
            AnalyticsHelper.getInstance().sendEventData("TAP_SEND_ATTACHMENT", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the Firestore success callbacks of both the image and file paths.
     */
    final void sendTapAttachSuccess(String attachmentType) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chat_type", "care_team_chat");
            jsonObject.put("attachment_type", attachmentType);
            AnalyticsHelper.getInstance().sendEventData("SEND_ATTACHMENT_SUCCESS", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on a Firestore write failure for both paths, and on a file upload failure. An image
     * upload failure does not call it.
     */
    final void sendTapAttachFail(String attachmentType) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chat_type", "care_team_chat");
            jsonObject.put("attachment_type", attachmentType);
            AnalyticsHelper.getInstance().sendEventData("SEND_ATTACHMENT_FAILURE", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
