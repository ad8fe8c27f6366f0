/*
 * Lists a patient's blood sugar readings and lets them add new ones. Every reading is one field of
 * a single Firestore document, patients/{userId}/tracker/blood_sugar, keyed by its timestamp as a
 * string. fetchBloodSugarLog reads all fields, sorts them newest first and rebuilds the adapter.
 * onAddBloodSugarClick opens a bottom sheet with a date picker and two inputs. Saving merges one
 * field into that document, then refetches the list, posts a notification into the doctor's chat
 * through sendLog and setLastReadChat, and records analytics.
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

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.models.BloodSugar;
import com.quaretro.models.ChatListItem;
import com.quaretro.models.ChatMessage;
import com.quaretro.util.DateUtils;
import com.quaretro.util.Utils;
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

public class BloodSugarTrackerActivity extends BaseActivity {

    /**
     * These are Firestore collection names; patients and connected_care also serve as segments of
     * the path used to generate the chat message key in sendLog.
     */
    private static final String COLLECTION_PATIENTS = "patients";
    private static final String COLLECTION_CC = "connected_care";
    private static final String COLLECTION_MESSAGES = "messages";

    Toolbar toolbar;
    RecyclerView rvBSLog;
    Button btnAddBloodSugar;
    /**
     * Filled by fetchBloodSugarLog and handed to each new adapter; it is cleared before every
     * refill, so a refetch after saving does not show readings twice.
     */
    ArrayList<BloodSugar> bloodSugarLogs = new ArrayList<>();
    ProgressBar determinateBar;
    /**
     * rlList and rlEmpty are shown alternately: the list when the tracker document exists, the
     * empty state when it does not.
     */
    private RelativeLayout rlList, rlEmpty;
    private ImageView ivEmpty;
    private TextView tvEmptyTitle, tvEmptySubtitle;
    CoordinatorLayout coordinator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_sugar_tracker);

        // setupUI must run first, since the fetch callback uses the determinateBar, rlList,
        // rlEmpty and rvBSLog views it looks up.
        setupUI();
        fetchBloodSugarLog();

        // add analytics event
        AnalyticsHelper.getInstance().getMixPanel(this).track("VIEW_BS_DETAIL_SCREEN");
    }

    private void setupUI(){
        toolbar = findViewById(R.id.toolbar);
        rvBSLog = findViewById(R.id.rvBSLog);

        btnAddBloodSugar = findViewById(R.id.btnAddBloodSugar);
        btnAddBloodSugar.setOnClickListener(view -> onAddBloodSugarClick(view));

        determinateBar = findViewById(R.id.determinateBar);
        rlList = findViewById(R.id.layout_list);
        rlEmpty = findViewById(R.id.layout_empty);
        ivEmpty = findViewById(R.id.ivEmpty);
        tvEmptyTitle = findViewById(R.id.tvEmptytitle);
        tvEmptySubtitle = findViewById(R.id.tvEmptysubtitle);

        // The empty-state views belong to a shared layout, so their image and texts are set here
        // for blood sugar.
        ivEmpty.setImageDrawable(getResources().getDrawable(R.drawable.blood_sugar));
        tvEmptyTitle.setText("Haven't started tracking yet? \n Track your first Blood Sugar today");
        tvEmptySubtitle.setText("These measurements help the doctor to track your health.");

        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here because the toolbar was just set as it; Up then arrives
        // in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Reads the whole tracker document once rather than listening for changes, so the list only
     * changes when this is called again, as after each successful save.
     */
    private void fetchBloodSugarLog(){
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_PATIENTS)
                .document(QuareTro.getInstance().getUserId() + "")
                .collection("tracker")
                .document("blood_sugar")
                .get()
                .addOnCompleteListener(task -> {
                    // Hidden on any completion; when the task fails, neither layout's visibility
                    // is changed.
                    determinateBar.setVisibility(View.GONE);
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();

                        if (document.exists()) {

                            rlList.setVisibility(View.VISIBLE);
                            rlEmpty.setVisibility(View.GONE);

                            bloodSugarLogs.clear();
                            // Each top-level field is expected to be a map with Long timestamp,
                            // before_meal and after_meal entries, which is how Firestore returns
                            // whole numbers written by the save path below.
                            for (Map.Entry<String, Object> entry : document.getData().entrySet()) {
                                Log.e(entry.getKey(), entry.getValue().toString());

                                HashMap<String, Object> bloodSugarMap = (HashMap<String, Object> ) entry.getValue();

                                BloodSugar vital = new BloodSugar();
                                vital.timestamp = (Long) bloodSugarMap.get("timestamp");
                                vital.before_meal = (Long) bloodSugarMap.get("before_meal");
                                vital.after_meal = (Long) bloodSugarMap.get("after_meal");

                                bloodSugarLogs.add(vital);
                            }

                            // Sorts newest first. With vital1 at 100 and vital2 at 200, 200 < 100
                            // is false and the two differ, so the result 1 places 200 before 100.
                            Collections.sort(bloodSugarLogs, (vital1, vital2) -> {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    return (vital2.timestamp < vital1.timestamp) ? -1 : ( vital2.timestamp == vital1.timestamp ) ? 0 : 1;
                                } else {
                                    return (int) (vital2.timestamp - vital1.timestamp);
                                }
                            });

                            // Setup RecyclerView Adapter
                            LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
                            rvBSLog.setLayoutManager(manager);
                            BloodSugarLogAdapter bsAdapter = new BloodSugarLogAdapter(getApplicationContext(), bloodSugarLogs);
                            rvBSLog.setAdapter(bsAdapter);

                        } else {
                            // No document means nothing was ever saved for this user, so the empty
                            // state is shown.
                            rlList.setVisibility(View.GONE);
                            rlEmpty.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds and shows the add-reading sheet. The Calendar c starts at the current moment and is
     * shared by the date picker, which changes it, and the save handler, which reads it; with no
     * day picked, the current date is used.
     */
    public void onAddBloodSugarClick(View view){
        final View dialogView = getLayoutInflater().inflate(R.layout.layout_add_blood_sugar, null);
        TextView tvDate = dialogView.findViewById(R.id.tvDateLog);
        TextInputEditText etbefore = dialogView.findViewById(R.id.etbefore);
        TextInputEditText etafter = dialogView.findViewById(R.id.etafter);
        final Calendar c = Calendar.getInstance();

        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(dialogView);

        // Keeps the keyboard up and resizes the window so the inputs stay visible above it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        // This is the same document that fetchBloodSugarLog reads.
        DocumentReference blSugarRef = FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_PATIENTS)
                .document(String.valueOf(QuareTro.getInstance().getUserId()))
                .collection("tracker")
                .document("blood_sugar");

        dialogView.findViewById(R.id.tvSave).setOnClickListener(v -> {

            BloodSugar vital;
            // The loader is shown before validation, so every branch below, including the toast
            // branches, hides it again.
            Utils.showLoader(true, this, "Please wait..");

            // Both inputs must hold text before parsing is tried.
            if (etbefore.getText().toString() != null && !etbefore.getText().toString().isEmpty()
                    && etafter.getText().toString() != null && !etafter.getText().toString().isEmpty()){

                vital = new BloodSugar();
                // The timestamp comes from the date in c and also becomes the field key, so a
                // later save that yields the same timestamp overwrites the earlier reading.
                vital.timestamp = Utils.getDateTimeStampFromDate(c.getTime());
                try {
                    vital.before_meal = Long.parseLong(etbefore.getText().toString());
                    vital.after_meal = Long.parseLong(etafter.getText().toString());
                } catch (NumberFormatException e) {
                    vital.before_meal = 0;
                }

                // Zero or negative readings, and text that is no whole number, get a toast, and
                // nothing is written.
                if(vital.before_meal > 0 && vital.after_meal > 0){
                    HashMap<String, Object> dataMap = new HashMap<>();

                    // fetch blood sugar log
                    blSugarRef.get()
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    DocumentSnapshot document = task.getResult();
                                    if (document.exists()) {
                                        Log.d("FIRESTORE", document.getData().toString());

                                        // The map holds one entry, timestamp string to reading
                                        // object, which Firestore stores as a nested map.
                                        dataMap.put(String.valueOf(vital.timestamp), vital);

                                        // SetOptions.merge adds or replaces only this field,
                                        // keeping every other stored reading.
                                        blSugarRef.set(dataMap, SetOptions.merge())
                                                .addOnSuccessListener(aVoid -> {
                                                    Utils.hideLoader();
                                                    Log.e("FIRESTORE", "On Success");

                                                    // After the write succeeds, the reading is marked as
                                                    // logged, the list is reloaded, the doctor's chat is
                                                    // notified, analytics are sent and the sheet is
                                                    // closed.
                                                    QuareTro.getInstance().setBloodSugarLogged(true);
                                                    fetchBloodSugarLog();

                                                    sendLog();
                                                    try {
                                                        JSONObject eventData = new JSONObject();
                                                        eventData.put("tracked_date", DateUtils.getDateInFormat(c.getTime(), "MMM d, yyyy"));
                                                        AnalyticsHelper.getInstance().sendEventData("SAVE_BS_SUCCESS", eventData);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    dialog.dismiss();
                                                })
                                                .addOnFailureListener(e -> {
                                                    Utils.hideLoader();
                                                    e.printStackTrace();
                                                    showSnackBar("Blood Sugar could not be saved! Please try again");
                                                    AnalyticsHelper.getInstance().getMixPanel(this).track("SAVE_BS_FAILURE");
                                                });
                                    } else {
                                        // With no document yet, the merge set creates it with this
                                        // first field.
                                        dataMap.put(String.valueOf(vital.timestamp), vital);

                                        blSugarRef.set(dataMap, SetOptions.merge())
                                                .addOnSuccessListener(aVoid -> {
                                                    Log.e("FIRESTORE", "On Success");
                                                    QuareTro.getInstance().setBloodSugarLogged(true);
                                                    fetchBloodSugarLog();

                                                    sendLog();
                                                    Utils.hideLoader();
                                                    try {
                                                        JSONObject eventData = new JSONObject();
                                                        eventData.put("tracked_date", DateUtils.getDateInFormat(c.getTime(), "MMM d, yyyy"));
                                                        AnalyticsHelper.getInstance().sendEventData("SAVE_BS_SUCCESS", eventData);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    dialog.dismiss();
                                                })
                                                .addOnFailureListener(e -> {
                                                    Utils.hideLoader();
                                                    e.printStackTrace();
                                                    showSnackBar("Blood Sugar could not be saved! Please try again");
                                                    AnalyticsHelper.getInstance().getMixPanel(this).track("SAVE_BS_FAILURE");
                                                });
                                    }
                                } else {
                                    // The read itself failed, so nothing is written.
                                    Utils.hideLoader();
                                    showSnackBar("Blood Sugar could not be saved! Please try again");
                                }
                            });
                } else {
                    Utils.hideLoader();
                    Toast.makeText(this, "Add a valid data point", Toast.LENGTH_LONG).show();
                }
            } else {
                Utils.hideLoader();
                Toast.makeText(this, "Add a valid data point", Toast.LENGTH_LONG).show();
            }
        });

        dialogView.findViewById(R.id.tvDateLog).setOnClickListener(v -> {

            // set_date only supplies the picker's initial day, read in UTC; c is not changed until
            // a day is chosen.
            final Calendar set_date = Calendar.getInstance();
            Date date = new Date();
            set_date.setTimeZone(TimeZone.getTimeZone("UTC"));
            set_date.setTime(date);

            DatePickerDialog datePickerDialog = new DatePickerDialog(BloodSugarTrackerActivity.this,
                    (datePicker, year, month, day) -> {
                        SimpleDateFormat formatter = new SimpleDateFormat("MMM d");
                        // DatePicker months are zero-based like Calendar's, so they pass straight
                        // through; the time of day already in c is kept.
                        c.set(year, month, day);
                        tvDate.setText(formatter.format(c.getTime()));
                    }
                    , set_date.get(Calendar.YEAR), set_date.get(Calendar.MONTH), set_date.get(Calendar.DAY_OF_MONTH));
            // Only days from Utils.getLpd() up to today can be chosen.
            datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
            datePickerDialog.getDatePicker().setMinDate(Utils.getLpd().getTime());
            datePickerDialog.show();
        });
    }

    /**
     * Posts a notification-type message into the doctor's chat, but only when a doctor chat id is
     * set; otherwise nothing happens.
     */
    private void sendLog() {

        QuareTro quareTro = QuareTro.getInstance();

        if (!Utils.isNullOrEmpty(quareTro.getDoctorChatId())) {

            String bloodSugarLog = quareTro.getUserName() + " has logged Blood Sugar";
            // Strips any run of <br> tags, with the spaces around them, from the end of the text.
            bloodSugarLog = bloodSugarLog.replaceAll("(\\s*<[Bb][Rr]\\s*/?>)+\\s*$", "");

            ChatMessage chatMessage = new ChatMessage(bloodSugarLog, quareTro.getDoctorName(), quareTro.getDoctorId());
            chatMessage.listItemType = ChatListItem.Notification;

            String path = "/" + COLLECTION_CC + "/" + quareTro.getDoctorId() + "/" + COLLECTION_PATIENTS + "/" + quareTro.getUserId() + "/" + COLLECTION_MESSAGES + "/";
            // push().getKey() on the Realtime Database only generates a unique, time-ordered key
            // on the device, without writing there; that key then names the Firestore message
            // document.
            chatMessage.key = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child(path).push().getKey();

            chatMessage.sourceType = "log";

            chatMessage.environment = getString(R.string.ENV);
            chatMessage.chatId = QuareTro.getInstance().getDoctorChatId();

            // The message is written to connected_care/{chatId}/messages/{key}; only on success is
            // it also stored as the chat's last message.
            FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_CC).document(QuareTro.getInstance().getDoctorChatId()).collection(COLLECTION_MESSAGES).document(chatMessage.key)
                    .set(chatMessage)
                    .addOnSuccessListener(aVoid -> setLastReadChat(QuareTro.getInstance().getDoctorChatId(), chatMessage))
                    .addOnFailureListener(e -> {});
        }
    }

    /**
     * Store the message as the chat's last message
     */
    private void setLastReadChat(String chatId, ChatMessage chatMessage) {
        // Merging keeps the chat document's other fields and replaces only last_message.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("last_message", chatMessage);

        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection(COLLECTION_CC)
                .document(chatId)
                .set(dataMap, SetOptions.merge());
    }

}
