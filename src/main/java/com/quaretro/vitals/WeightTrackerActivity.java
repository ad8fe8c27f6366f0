/*
 * Shows the patient's weight history and lets them add an entry, all stored in one Firestore
 * document where each field key is a timestamp string and each value is a weight. onCreate wires
 * the views in setupUI and then starts fetchWeightLog, which turns the document's fields into
 * WeightLog rows sorted newest first. A save from the bottom sheet reads the same document, then
 * either updates one field or creates the document. After that it refetches the list and calls
 * sendLog, which posts a notification into the doctor chat; only once that succeeds does
 * setLastReadChat store it as the chat's last message.
 */
package com.quaretro.vitals;

import android.app.DatePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.models.ChatListItem;
import com.quaretro.models.ChatMessage;
import com.quaretro.models.WeightLog;
import com.quaretro.util.DateUtils;
import com.quaretro.util.Utils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views and the weightLogs list that every fetch refills, so the initial load and each
 * post-save refetch share the same list and visibility toggles.
 */
public class WeightTrackerActivity extends BaseActivity {

    Toolbar toolbar;
    RecyclerView rvWeightLog;
    Button btnAddWeight;
    ProgressBar determinateBar;
    /**
     * The adapter receives this same list instance; it is cleared before each rebuild so repeated
     * refetches after saves never duplicate rows.
     */
    ArrayList<WeightLog> weightLogs = new ArrayList<>();
    private RelativeLayout rlList, rlEmpty;
    private ImageView ivEmpty;
    private TextView tvEmptyTitle, tvEmptySubtitle;

    /**
     * These collection names build both the Firestore paths and the Realtime Database path used
     * for key generation in sendLog.
     */
    private final static String COLLECTION_PATIENTS = "patients";
    private static final String COLLECTION_CC = "connected_care";
    private static final String COLLECTION_MESSAGES = "messages";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_tracker);
        // setupUI must run before fetchWeightLog because the fetch callback touches
        // determinateBar, rlList and rlEmpty, which are only assigned there.
        setupUI();
        fetchWeightLog();
        AnalyticsHelper.getInstance().getMixPanel(this).track("VIEW_WEIGHT_DETAIL_SCREEN");
    }

    private void setupUI() {
        toolbar = findViewById(R.id.toolbar);
        rvWeightLog = findViewById(R.id.rvWeightLog);

        btnAddWeight = findViewById(R.id.btnAddWeight);
        btnAddWeight.setOnClickListener(view -> {
            onAddWeightClick(view);
        });

        determinateBar = findViewById(R.id.determinateBar);

        rlList = findViewById(R.id.layout_list);
        rlEmpty = findViewById(R.id.layout_empty);
        ivEmpty = findViewById(R.id.ivEmpty);
        tvEmptyTitle = findViewById(R.id.tvEmptytitle);
        tvEmptySubtitle = findViewById(R.id.tvEmptysubtitle);
        // The empty-state image and texts are set once here; fetchWeightLog only switches between
        // rlList and rlEmpty.
        ivEmpty.setImageDrawable(getResources().getDrawable(R.drawable.weight));
        tvEmptyTitle.setText("Haven't started tracking yet?\n Track your first Weight today");
        tvEmptySubtitle.setText("These measurements help the doctor to track your health.");

        // setSupportActionBar must come first so getSupportActionBar returns this toolbar; the up
        // arrow's click reaches onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }
    /**
     * Reads patients/{userId}/tracker/weight once. The progress bar is hidden on every completion,
     * but when the task fails nothing else changes, so the previous list or empty state stays on
     * screen.
     */
    private void fetchWeightLog() {
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_PATIENTS)
                .document(QuareTro.getInstance().getUserId()+"").collection("tracker")
                .document("weight").get().addOnCompleteListener(task -> {
                    determinateBar.setVisibility(View.GONE);
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            rlList.setVisibility(View.VISIBLE);
                            rlEmpty.setVisibility(View.GONE);
                            weightLogs.clear();
                            // Each document field becomes one WeightLog: the key is parsed as a
                            // long timestamp and the value cast to Double; Long.parseLong throws
                            // for a key that is not a number.
                            for (Map.Entry pair : document.getData().entrySet()) {
                                Log.e((String)pair.getKey(), pair.getValue().toString());
                                WeightLog log = new WeightLog();
                                log.timestamp = Long.parseLong((String) pair.getKey());
                                log.weight = (Double) pair.getValue();
                                weightLogs.add(log);
                            }

                            // Newest entries first
                            Collections.sort(weightLogs, (o1, o2) -> {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // Comparing o2 to o1 gives descending order: for timestamps
                                    // 1000 and 2000, compare(2000, 1000) is positive, so 1000
                                    // sorts after 2000.
                                    return Long.compare(o2.timestamp, o1.timestamp);
                                } else {
                                    return (int) (o2.timestamp - o1.timestamp);
                                }
                            });


                            // A new layout manager and adapter are made on every fetch, so the
                            // whole list is rebuilt after each save rather than patched.
                            LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
                            rvWeightLog.setLayoutManager(llm);
                            WeightLogAdapter adapter = new WeightLogAdapter(getApplicationContext(), weightLogs);
                            rvWeightLog.setAdapter(adapter);
                        } else {
                            // A missing document means nothing has been logged yet, so the empty
                            // state is shown instead of the list.
                            rlList.setVisibility(View.GONE);
                            rlEmpty.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow simply closes this screen; other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a fresh bottom sheet on each tap. myCalendar starts at the current date and time, the
     * date picker may change its date, and the save handler reads it to make the entry's key.
     */
    public void onAddWeightClick(View view) {

        View sheetView = getLayoutInflater().inflate(R.layout.layout_add_weight, null);
        TextView tvDateLog = sheetView.findViewById(R.id.tvDateLog);
        TextInputEditText etWeight = sheetView.findViewById(R.id.etweight);
        final Calendar myCalendar = Calendar.getInstance();

        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(sheetView);
        // Keeps the keyboard visible while the sheet is open and resizes the window so the sheet
        // stays above it.
        mBottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mBottomSheetDialog.show();
        // Same document path as fetchWeightLog, so a saved entry appears on the next fetch.
        DocumentReference docRef = FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_PATIENTS)
                .document(String.valueOf(QuareTro.getInstance().getUserId())).collection("tracker").document("weight");

        View tvSave = sheetView.findViewById(R.id.tvSave);
        tvSave.setOnClickListener(saveView -> {
            // The loader is shown before any checks, so every branch below, including each
            // failure, calls Utils.hideLoader itself.
            Utils.showLoader(true, this, "Please wait..");
            if (etWeight.getText().toString()!=null && !etWeight.getText().toString().isEmpty()) {
                WeightLog log = new WeightLog();
                // The timestamp comes from myCalendar, either the picked date or the moment the
                // sheet was opened, and becomes the document field key.
                log.timestamp = Utils.getDateTimeStampFromDate(myCalendar.getTime());
                try {
                    log.weight = Double.parseDouble(etWeight.getText().toString());
                } catch (NumberFormatException e) {
                    log.weight = 0d;
                }
                // Zero and negative weights, and text that is no number, are rejected before
                // anything is written.
                if (log.weight > 0) {
                    Map<String, Double> weights = new HashMap<>();
                    // The document is read first to choose between update, which Firestore rejects
                    // for a missing document, and set, which creates it.
                    docRef.get().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            if (task.getResult().exists()) {
                                Log.d("FIRESTORE", task.getResult().getData().toString());
                                // update writes only this one field, so earlier entries stay; a
                                // save whose timestamp key already exists replaces that entry's
                                // weight.
                                docRef.update(String.valueOf(log.timestamp), log.weight).addOnSuccessListener(aVoid -> {
                                    Log.e("FIRESTORE", "On Success");
                                    // Marks in the app-wide instance that a weight was logged,
                                    // then reports the tracked date to analytics.
                                    QuareTro.getInstance().setWeightLogged(true);
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("tracked_date", DateUtils.getDateInFormat(myCalendar.getTime(), "MMM d, yyyy"));
                                        AnalyticsHelper.getInstance().sendEventData("SAVE_WEIGHT_SUCCESS", jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Utils.hideLoader();
                                    // On success the list is refetched, the doctor chat is
                                    // notified and the sheet closes; on failure the sheet stays
                                    // open with the typed value so the user can retry.
                                    fetchWeightLog();
                                    sendLog();
                                    mBottomSheetDialog.dismiss();
                                }).addOnFailureListener(e -> {
                                    Utils.hideLoader();
                                    e.printStackTrace();
                                    showSnackBar("Weight could not be saved! Please try again");
                                    AnalyticsHelper.getInstance().getMixPanel(this).track("SAVE_WEIGHT_FAILURE");
                                });
                            } else {
                                // First entry ever: a one-field map creates the document, and
                                // later saves take the update branch above.
                                weights.put(String.valueOf(log.timestamp), log.weight);
                                docRef.set(weights).addOnSuccessListener(aVoid -> {
                                    Utils.hideLoader();
                                    Log.e("FIRESTORE", "On Success");
                                    QuareTro.getInstance().setWeightLogged(true);
                                    fetchWeightLog();
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("tracked_date", DateUtils.getDateInFormat(myCalendar.getTime(), "MMM d, yyyy"));
                                        AnalyticsHelper.getInstance().sendEventData("SAVE_WEIGHT_SUCCESS", jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    sendLog();
                                    mBottomSheetDialog.dismiss();
                                }).addOnFailureListener(e -> {
                                    Utils.hideLoader();
                                    e.printStackTrace();
                                    showSnackBar("Weight could not be saved! Please try again");
                                    AnalyticsHelper.getInstance().getMixPanel(this).track("SAVE_WEIGHT_FAILURE");
                                });
                            }
                        } else {
                            // The read failed, so no write is attempted and the sheet stays open.
                            Utils.hideLoader();
                            showSnackBar("Weight could not be saved! Please try again");
                        }
                    });
                } else {
                    Utils.hideLoader();
                    Toast.makeText(this, "Add a valid weight point", Toast.LENGTH_LONG).show();
                }
            } else {
                Utils.hideLoader();
                Toast.makeText(this, "Add a valid weight point", Toast.LENGTH_LONG).show();
            }
        });

        // Opens a date picker; the chosen date goes into myCalendar and is shown in tvDateLog.
        sheetView.findViewById(R.id.tvDateLog).setOnClickListener(dateView -> {
            Calendar c = Calendar.getInstance();
            Date d = new Date();
            // This UTC calendar only seeds the picker's initial year, month and day; the stored
            // timestamp comes from myCalendar.
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
            c.setTime(d);
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, (picker, year, monthOfYear, dayOfMonth) -> {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
                // set(year, month, day) changes only the date fields, so the time of day from when
                // the sheet opened is kept; picking the 3rd at 14:20 gives the 3rd at 14:20.
                myCalendar.set(year, monthOfYear, dayOfMonth);
                tvDateLog.setText(sdf.format(myCalendar.getTime()));
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH));
            // The picker allows dates from Utils.getLpd() up to now, so future dates cannot be
            // chosen.
            datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
            datePickerDialog.getDatePicker().setMinDate(Utils.getLpd().getTime());
            datePickerDialog.show();
        });

    }

    /**
     * Runs after each successful save and does nothing unless a doctor chat id is set.
     */
    private void sendLog() {
        /**
         * if logs are successfully added then send a message to the chat
         */
        QuareTro instance = QuareTro.getInstance();
        if (!Utils.isNullOrEmpty(instance.getDoctorChatId())) {
            String valueMessage = instance.getUserName() + " has logged Weight";
            // Strips trailing br tags and whitespace, in any case and with or without a slash,
            // from the end of the text; for example "X has logged Weight<br> <BR/>" becomes "X has
            // logged Weight".
            valueMessage = valueMessage.replaceAll("(\\s*<[Bb][Rr]\\s*/?>)+\\s*$", "");
            ChatMessage message = new ChatMessage(valueMessage, instance.getDoctorName(), instance.getDoctorId());
            // Log Type
            message.listItemType = ChatListItem.Notification;
            // This Realtime Database path is used only to make a unique push key, created on the
            // device, which then becomes the Firestore message document id; nothing is written at
            // this path.
            String path = "/" + COLLECTION_CC + "/" + instance.getDoctorId() + "/" + COLLECTION_PATIENTS + "/" + instance.getUserId() + "/" + COLLECTION_MESSAGES + "/";
            String messageId = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child(path).push().getKey();
            message.key = messageId;
            message.sourceType = "log";
            message.environment = getString(R.string.ENV);
            message.chatId = QuareTro.getInstance().getDoctorChatId();
            // The message is stored under connected_care/{doctorChatId}/messages/{key}, tagged as
            // a log notification with the current build's environment string.
            FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_CC)
                    .document(QuareTro.getInstance().getDoctorChatId()).collection("messages").document(messageId).set(message).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // The chat's last message is updated only after the message itself is saved; a
                    // failed write is ignored, with no retry and no user notice.
                    setLastReadChat(QuareTro.getInstance().getDoctorChatId(), message);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                }
            });

        }

    }

    // =============================================================================================
    //  Method to save the last message in the chat
    // =============================================================================================
    private void setLastReadChat(String chatId, ChatMessage message) {
        // A merge write replaces only last_message and keeps the chat document's other fields.
        Map<String, Object> map = new HashMap<>();
        map.put("last_message", message);
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_CC)
                .document(chatId)
                .set(map, SetOptions.merge());
    }
}
