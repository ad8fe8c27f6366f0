/*
 * Shows the signed-in patient's blood pressure history and lets them add a reading through a
 * bottom sheet. All readings live as fields of one Firestore document at
 * patients/{userId}/tracker/blood_pressure, each field keyed by the reading's timestamp and
 * holding timestamp, systolic and diastolic. onCreate builds the views, then fetchBPLog loads that
 * document, sorts the readings newest first and hands them to BloodPressureLogAdapter, or shows an
 * empty state. A successful save merges one new field into the document, reloads the list, and
 * through sendLog posts a notification into the doctor's chat when a chat id is set.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.models.BloodPressure;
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

public class BloodPressureTrackerActivity extends BaseActivity {

    /**
     * Collection names used to build Firestore and Realtime Database paths; "connected_care" is
     * also written out literally in sendLog and setLastReadChat.
     */
    private static final String COLLECTION_PATIENTS = "patients";
    private static final String COLLECTION_MESSAGES = "messages";
    private static final String COLLECTION_CC = "connected_care";
    Toolbar toolbar;
    RecyclerView rvBPLog;
    /**
     * Shared with the adapter by reference; fetchBPLog clears and refills it in place before
     * attaching a fresh adapter.
     */
    ArrayList<BloodPressure> bloodPressureLogs = new ArrayList<>();
    Button btnAddBloodPressure;
    ProgressBar determinateBar;
    private RelativeLayout rlList;
    private RelativeLayout rlEmpty;
    private TextView tvEmptyTitle, tvEmptySubtitle;
    private ImageView ivEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_pressure_tracker);

        // setupUI must run before fetchBPLog, since the fetch callback touches the progress bar
        // and the list and empty layouts that setupUI looks up.
        setupUI();

        fetchBPLog();

        AnalyticsHelper.getInstance().getMixPanel(this).track("VIEW_BP_DETAIL_SCREEN");
    }

    private void setupUI() {
        toolbar = findViewById(R.id.toolbar);
        rvBPLog = findViewById(R.id.rvBPLog);
        rlList = findViewById(R.id.layout_list);
        rlEmpty = findViewById(R.id.layout_empty);
        ivEmpty = findViewById(R.id.ivEmpty);
        tvEmptyTitle = findViewById(R.id.tvEmptytitle);
        tvEmptySubtitle = findViewById(R.id.tvEmptysubtitle);
        // The empty state's image and text are set once here; fetchBPLog only toggles whether it
        // or the list is visible.
        ivEmpty.setImageDrawable(getResources().getDrawable(R.drawable.blood_pressure_empty));
        tvEmptyTitle.setText("Haven't started tracking yet? \n Track your first Blood Pressure today");
        tvEmptySubtitle.setText("These measurements help the doctor to track your health.");

        btnAddBloodPressure = findViewById(R.id.btnAddBloodPressure);
        // Clicks go to onAddBloodPressureClick, which opens the add-reading sheet.
        btnAddBloodPressure.setOnClickListener(v -> onAddBloodPressureClick(v));

        determinateBar = findViewById(R.id.determinateBar);

        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        // Shows the toolbar's up arrow, whose clicks arrive as android.R.id.home in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Reads the whole tracker document once and rebuilds the list from it. It runs from onCreate
     * and again after each successful save, so the list always comes from the stored document
     * rather than being patched locally.
     */
    private void fetchBPLog() {
        FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);
        db.collection(COLLECTION_PATIENTS).document(QuareTro.getInstance().getUserId() + "")
                .collection("tracker").document("blood_pressure").get()
                .addOnCompleteListener(task -> {
                    // The progress bar is hidden on any outcome; when the read fails, the list and
                    // empty layouts keep their current visibility.
                    determinateBar.setVisibility(View.GONE);
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            rlList.setVisibility(View.VISIBLE);
                            rlEmpty.setVisibility(View.GONE);
                            // Cleared first so a reload after a save doesn't duplicate readings
                            // already in the list.
                            bloodPressureLogs.clear();
                            // Each document field is one reading: the key is the timestamp string
                            // and the value a nested map, which Firestore returns as a HashMap
                            // with whole numbers as Long, hence the casts.
                            for (Map.Entry<String, Object> entry : document.getData()
                                    .entrySet()) {
                                Log.e(entry.getKey(), entry.getValue().toString());

                                HashMap map = (HashMap) entry.getValue();
                                BloodPressure bp = new BloodPressure();
                                bp.timestamp = (Long) map.get("timestamp");
                                bp.systolic = (Long) map.get("systolic");
                                bp.diastolic = (Long) map.get("diastolic");

                                bloodPressureLogs.add(bp);
                            }

                            // Newest entries first
                            Collections.sort(bloodPressureLogs, (lhs, rhs) -> {
                                // Orders by timestamp descending: with lhs 5 and rhs 9 this branch
                                // returns 1, so the reading at 9 is placed before the one at 5.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    return lhs.timestamp < rhs.timestamp ? 1
                                            : (lhs.timestamp == rhs.timestamp ? 0 : -1);
                                } else {
                                    return (int) (rhs.timestamp - lhs.timestamp);
                                }
                            });


                            LinearLayoutManager linearLayoutVertical
                                    = new LinearLayoutManager(getApplicationContext());

                            rvBPLog.setLayoutManager(linearLayoutVertical);

                            // A new adapter is attached on every fetch, which makes the
                            // RecyclerView redraw from the refilled list.
                            BloodPressureLogAdapter adapter = new BloodPressureLogAdapter(
                                    getApplicationContext(),
                                    bloodPressureLogs);
                            rvBPLog.setAdapter(adapter);
                        } else {
                            // A missing document means no reading has ever been saved, so only the
                            // empty state is shown.
                            rlList.setVisibility(View.GONE);
                            rlEmpty.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen rather than navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a bottom sheet with a date label and systolic and diastolic fields; the save handler
     * validates the input, reads the log document, then merges the new reading into it. The chosen
     * date lives in startDateCalendar, which both the save handler and the date picker capture.
     */
    public void onAddBloodPressureClick(View view) {
        View contentView = getLayoutInflater().inflate(R.layout.layout_add_blood_pressure, null);
        TextView tvDateLog = contentView.findViewById(R.id.tvDateLog);
        TextInputEditText tietSystolic = contentView.findViewById(R.id.etsystolic);
        TextInputEditText tietDiastolic = contentView.findViewById(R.id.etdiastolic);

        // Starts at the current moment, so a reading saved without opening the date picker is
        // dated now; the picker replaces only year, month and day, keeping this time of day.
        final Calendar startDateCalendar = Calendar.getInstance();

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(
                this);
        bottomSheetDialog.setContentView(contentView);
        // Keeps the keyboard open and resizes the window so the input fields stay visible above
        // it.
        bottomSheetDialog.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        bottomSheetDialog.show();

        FirebaseFirestore firestore = FirebaseFirestore.getInstance(QuareTro.firebaseApp);
        // Same document fetchBPLog reads, so the reload after a save picks up the reading written
        // here.
        final DocumentReference bpLogReference = firestore.collection(COLLECTION_PATIENTS)
                .document(QuareTro.getInstance().getUserId() + "").collection("tracker")
                .document("blood_pressure");

        contentView.findViewById(R.id.tvSave).setOnClickListener(v -> {
            // The loader shown here is hidden on every path below: rejected input, failed read,
            // failed write or successful write.
            Utils.showLoader(true, this, "Please wait..");
            // Both fields must be non-empty and must parse as a long. Text that does not parse
            // is rejected like a zero reading.
            if (tietSystolic.getText().toString() != null
                    && !tietSystolic.getText().toString().isEmpty()
                    && tietDiastolic.getText().toString() != null
                    && !tietDiastolic.getText().toString().isEmpty()) {

                BloodPressure bloodPressure = new BloodPressure();
                bloodPressure.timestamp = Utils
                        .getDateTimeStampFromDate(startDateCalendar.getTime());
                try {
                    bloodPressure.systolic = Long.parseLong(tietSystolic.getText().toString());
                    bloodPressure.diastolic
                            = Long.parseLong(tietDiastolic.getText().toString());
                } catch (NumberFormatException e) {
                    bloodPressure.systolic = 0;
                }

                // Zero or negative values fail here too, e.g. systolic "120" with diastolic "0"
                // shows the toast and leaves the sheet open for correction.
                if (bloodPressure.systolic <= 0 || bloodPressure.diastolic <= 0) {
                    Utils.hideLoader();
                    Toast.makeText(this, "Add a valid data point", Toast.LENGTH_LONG).show();
                } else {

                    // Holds a single entry keyed by the timestamp string; merging it adds that
                    // field and keeps every other reading, but a second reading with the same
                    // timestamp replaces the first.
                    final HashMap<String, BloodPressure> bloodpressureMap
                            = new HashMap<>();

                    // The document is read before writing only to choose a branch; both branches
                    // write the same merge, and a failed read ends the save with a snackbar.
                    bpLogReference.get().addOnCompleteListener(task ->
                    {
                        if (task.isSuccessful()) {
                            DocumentSnapshot bpLogDocSnap = task.getResult();

                            if (bpLogDocSnap.exists()) {
                                Log.d("FIRESTORE", bpLogDocSnap.getData().toString());
                                bloodpressureMap.put(String.valueOf(bloodPressure.timestamp),
                                        bloodPressure);
                                // On success the session flag is set, the list is reloaded from
                                // Firestore, the doctor's chat is notified, a success event
                                // carrying the chosen date is sent, and the sheet closes.
                                bpLogReference.set(bloodpressureMap, SetOptions.merge())
                                        .addOnSuccessListener(aVoid -> {
                                            Log.e("FIRESTORE", "On Success");

                                            QuareTro.getInstance()
                                                    .setBloodPressureLogged(true);

                                            fetchBPLog();

                                            sendLog();
                                            Utils.hideLoader();
                                            try {
                                                JSONObject data = new JSONObject();
                                                data.put("tracked_date",
                                                        DateUtils.getDateInFormat(
                                                                startDateCalendar.getTime(),
                                                                "MMM d, yyyy"));

                                                AnalyticsHelper.getInstance()
                                                        .sendEventData("SAVE_BP_SUCCESS", data);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            bottomSheetDialog.dismiss();
                                        })
                                        .addOnFailureListener(e -> {
                                            // The sheet stays open, so the user can retry with the
                                            // same values.
                                            Utils.hideLoader();
                                            showSnackBar("Blood Pressure could not be saved! Please try again");
                                            e.printStackTrace();

                                            AnalyticsHelper.getInstance()
                                                    .getMixPanel(this)
                                                    .track("SAVE_BP_FAILURE");

                                        });
                            } else {
                                Utils.hideLoader();
                                // With no document yet, the merge creates it holding just this
                                // reading.
                                bloodpressureMap.put(String.valueOf(bloodPressure.timestamp),
                                        bloodPressure);
                                bpLogReference.set(bloodpressureMap, SetOptions.merge())
                                        .addOnSuccessListener(aVoid -> {
                                            Log.e("FIRESTORE", "On Success");
                                            QuareTro.getInstance()
                                                    .setBloodPressureLogged(true);
                                            fetchBPLog();

                                            sendLog();

                                            try {
                                                JSONObject data = new JSONObject();
                                                data.put("tracked_date",
                                                        DateUtils.getDateInFormat(
                                                                startDateCalendar.getTime(),
                                                                "MMM d, yyyy"));

                                                AnalyticsHelper.getInstance()
                                                        .sendEventData("SAVE_BP_SUCCESS", data);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            bottomSheetDialog.dismiss();
                                        })
                                        .addOnFailureListener(e -> {
                                            Utils.hideLoader();
                                            e.printStackTrace();

                                            showSnackBar("Blood Pressure could not be saved! Please try again");

                                            AnalyticsHelper.getInstance()
                                                    .getMixPanel(this)
                                                    .track("SAVE_BP_FAILURE");
                                        });
                            }
                        } else {
                            Utils.hideLoader();
                            showSnackBar("Blood Pressure could not be saved! Please try again");
                        }
                    });
                }
            } else {
                Utils.hideLoader();
                Toast.makeText(this, "Add a valid data point", Toast.LENGTH_LONG).show();
            }
        });

        // Opens a date picker preset to today's date as seen in UTC.
        contentView.findViewById(R.id.tvDateLog).setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            Date referenceDate = new Date();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setTime(referenceDate);

            DatePickerDialog dialog = new DatePickerDialog(BloodPressureTrackerActivity.this,
                    (view1, year, month, dayOfMonth) -> {

                        final SimpleDateFormat sdf =
                                new SimpleDateFormat("MMM d");
                        // Writes the pick into the shared calendar that the save handler reads;
                        // the picker's month is zero-based, as Calendar.set expects.
                        startDateCalendar.set(year, month, dayOfMonth);

                        // The label shows only the abbreviated month and the day, without the
                        // year.
                        tvDateLog.setText(sdf.format(startDateCalendar.getTime()));

                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            // Future days are disabled, and the earliest selectable day comes from Utils.getLpd().
            dialog.getDatePicker().setMaxDate(new Date().getTime());
            dialog.getDatePicker().setMinDate(Utils.getLpd().getTime());

            dialog.show();
        });
    }

    /**
     * Posts a notification into the doctor's chat saying the patient logged blood pressure;
     * nothing is sent when the doctor chat id is null or empty. The message id comes from a
     * Realtime Database push key, generated on the client without a write, and the message itself
     * goes to Firestore under connected_care/{chatId}/messages/{key}.
     */
    private void sendLog() {
        QuareTro quareTro = QuareTro.getInstance();
        if (!Utils.isNullOrEmpty(quareTro.getDoctorChatId())) {

            String message = quareTro.getUserName() + " has logged "
                    + "Blood Pressure";

            // Strips any trailing run of <br> tags, with or without a slash and surrounding
            // whitespace, so "X has logged Blood Pressure <br/>" would end at "Pressure".
            message = message.replaceAll("(\\s*<[Bb][Rr]\\s*/?>)+\\s*$", "");

            ChatMessage chatMessage
                    = new ChatMessage(message, quareTro.getDoctorName(),
                    quareTro.getDoctorId());

            // Marked as a notification item rather than an ordinary chat message.
            chatMessage.listItemType = ChatListItem.Notification;

            // This path is used only to generate the key; nothing is written there.
            String path = "/" + COLLECTION_CC + "/" + quareTro.getDoctorId()
                    + "/patients/" + quareTro.getUserId() + "/" + COLLECTION_MESSAGES + "/";

            chatMessage.key = FirebaseDatabase
                    .getInstance(QuareTro.firebaseApp)
                    .getReference().child(path).push()
                    .getKey();
            chatMessage.sourceType = "log";
            chatMessage.environment = getString(R.string.ENV);
            chatMessage.chatId = QuareTro.getInstance().getDoctorChatId();

            FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);
            // After the message is stored, the chat document's last_message is updated; a failure
            // leaves the chat unchanged and is not reported.
            db.collection("connected_care")
                    .document(QuareTro.getInstance().getDoctorChatId()).collection("messages")
                    .document(chatMessage.key).set(chatMessage)
                    .addOnSuccessListener(aVoid -> setLastReadChat(
                            QuareTro.getInstance().getDoctorChatId(), chatMessage))
                    .addOnFailureListener(e -> {
                    });
        }
    }

    /**
     * Merges the message into the chat document's last_message field, leaving the document's other
     * fields as they are; the write result is not observed.
     */
    private void setLastReadChat(String chatId, ChatMessage chat) {
        Map<String, Object> map = new HashMap<>();
        map.put("last_message", chat);

        FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);
        db.collection("connected_care")
                .document(chatId).set(map, SetOptions.merge());
    }
}
