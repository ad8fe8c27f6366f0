/*
 * Shows a form that creates or edits one timeline event of type activity, appointment or test, and
 * saves it to Firestore under the patient's timeline. onCreate reads an optional existing item and
 * an event type from the intent and sets up the labels. For an existing item it fills the fields
 * first and attaches the text watchers after. Date and time picks, text edits and finished uploads
 * enable the save button, and that enabled state is also the unsaved-changes flag that
 * onOptionsItemSelected reads. Attachments go to Firebase Storage first, and each finished upload
 * appends a Reports entry that onSubmit later writes next to the event. Realtime Database push
 * keys serve as unique ids for Firestore documents and Storage paths.
 */
package com.quaretro.timeline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.models.FileMetaData;
import com.quaretro.models.GeneralTimelineItem;
import com.quaretro.models.Reports;
import com.quaretro.util.ImageUtils;
import com.quaretro.util.Utils;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Implements both picker callbacks itself, so dialogs created with this as their listener deliver
 * their results to onDateSet and onTimeSet.
 */
public class AddEditTimelineActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    View mTopView;
    TextView mDate, mTime, mTitle;
    private TextView mAboutHeader;
    ImagesAdapter imagesAdapter;
    /**
     * Reports uploaded while this screen is open. onSubmit gives each one a key and writes it out.
     * The upload callbacks may also point mGeneralTimelineItem.reports at this same list, so the
     * two names can refer to one object.
     */
    ArrayList<Reports> reportsArrayList = new ArrayList<>();
    Reports reports;
    EditText mAbout, mDoctorName, mDoctorSpeciality, mLabHospital;
    TextView mReport, mLocationTitle, mAddReport;
    FirebaseDatabase database = FirebaseDatabase.getInstance(QuareTro.firebaseApp);
    View mAboutLayout, mDoctorNameLayout, mDoctorSpecialityLayout;
    /**
     * Reassigned inside onSubmit before each use. It holds no listener and is only read to
     * generate push keys.
     */
    DatabaseReference databaseReference;
    /**
     * The item unwrapped from the intent, or null for a new event. An upload callback replaces
     * null with an empty GeneralTimelineItem, and every later null check then sees an item.
     */
    GeneralTimelineItem mGeneralTimelineItem;
    /**
     * Event type from the "event" extra, defaulting to 0. It is used when there is no existing
     * item, or when the item has no key.
     */
    private int mEventType;
    private TextView mTimeHeading;
    TextView mDateTimeHeading;
    private Toolbar toolbar;
    RecyclerView imagesRv;
    /**
     * Static, so every instance shares it. onCreate rebuilds it on each launch, and every Storage
     * and Realtime Database path used for uploads starts from it.
     */
    static String PATH_REPORT = "";
    ImageView ivAttach;
    /**
     * Request code for the PDF picker. onActivityResult sends every OK result that the image
     * picker does not claim down the document path, whatever its code.
     */
    private static final int REQUEST_DOCUMENT = 1;
    private static final int REQUEST_IMAGE = 0;
    /**
     * Shared by all upload paths. Each upload shows a fresh dialog, and the callbacks dismiss
     * whichever dialog is current, and only if it is still showing.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_timeline);
        initUI();
        // From here on, a null item means a new event for every branch in this class.
        mGeneralTimelineItem = Parcels.unwrap(getIntent().getParcelableExtra("timeline_item"));
        mEventType = getIntent().getIntExtra("event", 0);
        long patientId = QuareTro.getInstance().getUserId();
        // Combines the current doctor id and user id. The trailing slash lets later getReference
        // and child calls append keys directly.
        PATH_REPORT = "chatImages/" + QuareTro.getInstance().getDoctorId() + "/" + patientId + "/";
        try {
            JSONObject jsonObject = new JSONObject();
            // An existing item's own type wins over the "event" extra. Activity and test hide the
            // doctor fields, while appointment leaves them as laid out. Any other value changes no
            // labels and puts no event_type in the analytics payload.
            switch (mGeneralTimelineItem == null ? mEventType : mGeneralTimelineItem.getEvent_type()) {
                case TimelineRecyclerAdapter.TYPE_ACTIVITY:
                    toolbar.setTitle("Activity");
                    mAboutHeader.setText("Activity Name");
                    mAboutLayout.setVisibility(View.VISIBLE);
                    mDoctorNameLayout.setVisibility(View.GONE);
                    mDoctorSpecialityLayout.setVisibility(View.GONE);
                    mDateTimeHeading.setText("Activity Date");
                    mTimeHeading.setText("Activity Time");
                    mLocationTitle.setText("Location");
                    jsonObject.put("event_type", "activity");
                    break;
                case TimelineRecyclerAdapter.TYPE_APPOINTMENT:
                    toolbar.setTitle("Appointment");
                    mAboutHeader.setText("Appointment details");
                    mAboutLayout.setVisibility(View.VISIBLE);
                    mDateTimeHeading.setText("Appointment Date");
                    mTimeHeading.setText("Time (enter your booked time)");
                    jsonObject.put("event_type", "appointment");
                    break;
                case TimelineRecyclerAdapter.TYPE_TEST:
                    toolbar.setTitle("Test");
                    mAboutHeader.setText("Test Name");
                    mAboutLayout.setVisibility(View.VISIBLE);
                    mDateTimeHeading.setText("Test Date");
                    mTimeHeading.setText("Time (enter your booked time)");
                    mDoctorNameLayout.setVisibility(View.GONE);
                    mDoctorSpecialityLayout.setVisibility(View.GONE);
                    jsonObject.put("event_type", "test");
                    break;
                default:
                    break;
            }
            // event_added_by is only known for an existing item: user_defined true counts as
            // patient-created, and false counts as care team.
            if (mGeneralTimelineItem != null) {
                if (mGeneralTimelineItem.user_defined) {
                    jsonObject.put("event_added_by", "patient");
                } else {
                    jsonObject.put("event_added_by", "care_team");
                }
                // Filling happens before the watchers are attached, so the setText calls made
                // while filling do not enable the save button; reversing these two lines would
                // make an untouched item look edited. New events get no watchers, so only a picked
                // date or time or a finished upload enables saving.
                initializeAllFields();
                addTextWatchers();
            }
            // Opened from a reminder's detail screen, this may be the process's first analytics call.
            AnalyticsHelper.getInstance().getMixPanel(this).track("VIEW_ANC_DETAIL_SCREEN", jsonObject);
        } catch (JSONException e) {
            // A JSONException skips the rest of the try block, including field filling and the
            // analytics call.
            e.printStackTrace();
        }
    }

    /**
     * Binds views and click handlers, and must run before anything reads the view fields. The time
     * text and its heading both open the time picker. The add-report text and the attach icon both
     * open the attachment sheet.
     */
    private void initUI() {
        toolbar = findViewById(R.id.toolbar);
        mAboutLayout = findViewById(R.id.about_layout);
        mDateTimeHeading = findViewById(R.id.date_time_heading);
        mTimeHeading = findViewById(R.id.time_heading);
        mDoctorNameLayout = findViewById(R.id.doctor_name_layout);
        mLocationTitle = findViewById(R.id.location_title);
        mTopView = findViewById(R.id.top_view);
        mDate = findViewById(R.id.date);
        mTime = findViewById(R.id.time);
        mTitle = findViewById(R.id.title);
        mAbout = findViewById(R.id.about);
        mAboutHeader = findViewById(R.id.aboutheader);
        mDoctorName = findViewById(R.id.doctor_name);
        mDoctorSpeciality = findViewById(R.id.doctor_speciality);
        mDoctorSpecialityLayout = findViewById(R.id.doctor_speciality_layout);
        mLabHospital = findViewById(R.id.lab_hospital);
        mReport = findViewById(R.id.report);
        mAddReport = findViewById(R.id.add_report);
        imagesRv = findViewById(R.id.images_rv);
        ivAttach = findViewById(R.id.ivAttach);
        findViewById(R.id.save_btn).setOnClickListener(view -> onSubmit(view));
        findViewById(R.id.date).setOnClickListener(view -> onDateClicked(view));
        findViewById(R.id.time).setOnClickListener(view -> onTimeClicked(view));
        findViewById(R.id.time_heading).setOnClickListener(view -> onTimeClicked(view));
        findViewById(R.id.add_report).setOnClickListener(view -> onAddReportClick(view));
        findViewById(R.id.ivAttach).setOnClickListener(view -> onAddReportClick(view));

        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        // The button starts disabled because its enabled state means there is something to save,
        // and onOptionsItemSelected decides whether to prompt by reading it.
        findViewById(R.id.save_btn).setEnabled(false);
    }

    /**
     * Any change to about, doctor name, speciality or location enables saving, even if the text is
     * changed back. The title field gets no watcher here. Only onTextChanged does any work.
     */
    private void addTextWatchers() {
        mAbout.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                findViewById(R.id.save_btn).setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mDoctorName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                findViewById(R.id.save_btn).setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mDoctorSpeciality.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                findViewById(R.id.save_btn).setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mLabHospital.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                findViewById(R.id.save_btn).setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    /**
     * Copies the existing item into the form. First each type puts about into mAbout, and
     * appointments also fill doctor name and speciality. Public or care-team items are then
     * locked: title and about are disabled and faded, and mAbout is overwritten with the title.
     * Title, date, time, location and attached reports are filled last.
     */
    private void initializeAllFields() {
        switch (mGeneralTimelineItem.getEvent_type()) {
            case TimelineRecyclerAdapter.TYPE_ACTIVITY:
                mAbout.setText(mGeneralTimelineItem.about);
                break;
            case TimelineRecyclerAdapter.TYPE_APPOINTMENT:
                mAbout.setText(mGeneralTimelineItem.about);
                setDoctorNameAndSpeciality();
                break;
            case TimelineRecyclerAdapter.TYPE_TEST:
                mAbout.setText(mGeneralTimelineItem.about);
                break;
            default:
                break;
        }
        // Example: a care-team appointment (user_defined false) shows its title in mAbout,
        // disabled at alpha 0.4. Its doctor name and speciality stay editable, so only those and
        // the location can change.
        if (mGeneralTimelineItem.is_public || !mGeneralTimelineItem.user_defined) {
            mTitle.setEnabled(false);
            mAbout.setEnabled(false);
            mAbout.setAlpha(0.4f);
            mAboutHeader.setAlpha(0.4f);
            switch (mGeneralTimelineItem.getEvent_type()) {
                case TimelineRecyclerAdapter.TYPE_ACTIVITY:
                    mAbout.setText(mGeneralTimelineItem.title);
                    break;
                case TimelineRecyclerAdapter.TYPE_APPOINTMENT:
                    mAbout.setText(mGeneralTimelineItem.title);
                    setDoctorNameAndSpeciality();
                    mDoctorName.setEnabled(true);
                    mDoctorSpeciality.setEnabled(true);
                    break;
                case TimelineRecyclerAdapter.TYPE_TEST:
                    mAbout.setEnabled(false);
                    mAbout.setText(mGeneralTimelineItem.title);
                    break;
                default:
                    break;
            }
        }

        mTitle.setText(mGeneralTimelineItem.title);
        setDateTime();
        setLocation();
        // The item's own report list is handed to the adapter. Later uploads add to that list and
        // call setData and notifyDataSetChanged, so new files appear beside the stored ones.
        if (!Utils.isListNullOrEmpty(mGeneralTimelineItem.reports)) {
            mAddReport.setVisibility(View.VISIBLE);
            // The count covers only the stored reports. Upload callbacks later replace this text
            // with the size of reportsArrayList.
            mAddReport.setText(mGeneralTimelineItem.reports.size() + " file(s) added");
            LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
            manager.setStackFromEnd(true);
            imagesAdapter = new ImagesAdapter(this, mGeneralTimelineItem.reports);
            imagesRv.setVisibility(View.VISIBLE);
            imagesRv.setHasFixedSize(true);
            imagesRv.setAdapter(imagesAdapter);
            imagesRv.setLayoutManager(manager);
        } else {
            mAddReport.setText("No reports added");
        }
    }

    /**
     * Validates the form, derives a month number from the date, and builds a fresh
     * GeneralTimelineItem from the form. It writes that item to
     * patients/<userId>/timeline/<user_defined or hospital_defined>/events/<key>, then writes each
     * uploaded report. Only the fields the user filled are set on the new object.
     */
    public void onSubmit(View view) {
        // Disabled at once so a second tap cannot submit twice. It is re-enabled only when
        // validation fails, the date cannot be read or a write fails.
        findViewById(R.id.save_btn).setEnabled(false);
        if (!isValidated()) {
            findViewById(R.id.save_btn).setEnabled(true);
            return;
        }
        // The loader is shown before the month check, so every early exit after this point must
        // hide it, as the next branch does.
        Utils.showLoader(false, this, "Please wait...");
        // 0 is getMonthFromTimeStamp's failure value. Otherwise the month only becomes a segment
        // of the Realtime Database paths below, which serve only to generate push keys.
        int monthFromTimeStamp = getMonthFromTimeStamp();
        if (monthFromTimeStamp == 0) {
            Toast.makeText(this, "There was some problem with the selected date", Toast.LENGTH_LONG).show();
            Utils.hideLoader();
            findViewById(R.id.save_btn).setEnabled(true);
            return;
        }
        GeneralTimelineItem generalTimelineItem = new GeneralTimelineItem();
        // Example: an item made by an upload callback has no key, so it takes mEventType just like
        // a brand-new event.
        generalTimelineItem.event_type = mGeneralTimelineItem == null || mGeneralTimelineItem.key == null ? mEventType : mGeneralTimelineItem.getEvent_type();
        generalTimelineItem.title = mTitle.getText().toString();
        String dateTime = mDate.getText().toString() + " " + mTime.getText().toString();
        String time = mTime.getText().toString();
        // Matches the date text written by onDateSet and setDateTime, a space, then the hh:mm a
        // time from onTimeSet, such as a date text followed by " 03:05 PM". If parsing fails,
        // timestamp is not assigned and the save still goes ahead.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, dd MMMM, yyyy hh:mm a");
        try {
            Date date = simpleDateFormat.parse(dateTime);
            generalTimelineItem.timestamp = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The time is stored exactly as displayed, so setDateTime can show it back without
        // reformatting.
        generalTimelineItem.time = time;
        // Empty fields are left unset on the new item.
        if (!Utils.isNullOrEmpty(mAbout.getText().toString())) {
            generalTimelineItem.about = mAbout.getText().toString();
        }
        if (!Utils.isNullOrEmpty(mDoctorName.getText().toString())) {
            generalTimelineItem.doc_name = mDoctorName.getText().toString();
        }
        if (!Utils.isNullOrEmpty(mDoctorSpeciality.getText().toString())) {
            generalTimelineItem.doc_spec = mDoctorSpeciality.getText().toString();
        }
        if (!Utils.isNullOrEmpty(mLabHospital.getText().toString())) {
            generalTimelineItem.location = mLabHospital.getText().toString();
        }

        final long userId = QuareTro.getInstance().getUserId();
        try {
            // Existing events only stay under "user_defined" when they are private and patient-created
            String document = (mGeneralTimelineItem != null && mGeneralTimelineItem.key != null) ? (!mGeneralTimelineItem.is_public && mGeneralTimelineItem.user_defined ? "user_defined" : "hospital_defined") : "user_defined";
            // Analytics payload. Whichever branch runs fills it, and the success callbacks read it
            // later.
            final JSONObject jsonObject = new JSONObject();
            CollectionReference collectionReference = FirebaseFirestore.getInstance(QuareTro.firebaseApp)
                    .collection("patients")
                    .document(String.valueOf(userId))
                    .collection("timeline")
                    .document(document)
                    .collection("events");
            // Three cases. An item with a key is an edit: id and key are reused and the write
            // merges. An item without a key gets a new push key and a merge. No item at all gets a
            // new push key and a plain set.
            if (mGeneralTimelineItem != null) {
                if (mGeneralTimelineItem.key != null) {
                    generalTimelineItem.id = mGeneralTimelineItem.id;
                    generalTimelineItem.key = mGeneralTimelineItem.key;
                    jsonObject.put("event_added_by", "care_team");
                    jsonObject.put("event_type", getEventType(mGeneralTimelineItem.event_type));
                    jsonObject.put("source", "listing");
                } else {
                    databaseReference = database.getReference("timeline/" + userId + "/" + monthFromTimeStamp);
                    // push().getKey() only generates a unique key locally and writes nothing to
                    // Realtime Database. The key becomes the Firestore document id.
                    generalTimelineItem.key = databaseReference.push().getKey();
                    jsonObject.put("event_added_by", "patient");
                    jsonObject.put("event_type", getEventType(generalTimelineItem.event_type));
                    jsonObject.put("source", "fab");
                    // This success event is sent as soon as the key exists, before the Firestore
                    // write is issued or confirmed.
                    AnalyticsHelper.getInstance().sendEventData("NEW_ANC_EVENT_SUCCESS", jsonObject);
                }
                databaseReference = database.getReference("timeline/" + userId + "/" + monthFromTimeStamp + "/" + mGeneralTimelineItem.id);
                // SetOptions.merge merges into the document at this key rather than replacing it.
                collectionReference.document(generalTimelineItem.key).set(generalTimelineItem, SetOptions.merge()).
                        addOnSuccessListener(aVoid -> {
                            // The button is enabled here and disabled again at the end of this
                            // callback, so it ends disabled and the close button no longer asks to
                            // save. The activity only finishes when the user taps the snackbar's
                            // OK.
                            findViewById(R.id.save_btn).setEnabled(true);
                            Snackbar snackbar = Snackbar.make(AddEditTimelineActivity.this.findViewById(android.R.id.content), "Event saved successfully", Snackbar.LENGTH_INDEFINITE);
                            ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(getResources().getColor(R.color.white));
                            snackbar.setActionTextColor(getResources().getColor(R.color.white));
                            snackbar.setAction("OK", view1 -> {
                                snackbar.dismiss();
                                finish();
                            });
                            snackbar.show();
                            Utils.hideLoader();
                            AnalyticsHelper.getInstance().sendEventData("ANC_EVENT_SAVE_SUCCESS", jsonObject);
                            findViewById(R.id.save_btn).setEnabled(false);
                        }).addOnFailureListener(e -> {
                    // Re-enabling lets the user retry, and it makes the close button offer to save
                    // again.
                    Utils.hideLoader();
                    findViewById(R.id.save_btn).setEnabled(true);
                    AnalyticsHelper.getInstance().getMixPanel(this).track("ANC_EVENT_SAVE_FALURE");
                    showSnackBar("Your changes could not be saved! Please try again");
                    findViewById(R.id.save_btn).setEnabled(true);
                });

            } else {
                databaseReference = database.getReference("timeline/" + userId + "/" + monthFromTimeStamp);
                generalTimelineItem.key = databaseReference.push().getKey();
                // A plain set on a freshly pushed key. No earlier document can exist there, so
                // nothing is overwritten.
                collectionReference.document(generalTimelineItem.key).set(generalTimelineItem).addOnFailureListener(e -> {
                    Utils.hideLoader();
                    e.printStackTrace();
                    findViewById(R.id.save_btn).setEnabled(true);
                    showSnackBar("Your changes could not be saved! Please try again");
                    AnalyticsHelper.getInstance().getMixPanel(this).track("NEW_ANC_EVENT_FAILURE");
                    findViewById(R.id.save_btn).setEnabled(true);
                }).addOnSuccessListener(aVoid -> {
                    findViewById(R.id.save_btn).setEnabled(false);
                    Snackbar snackbar = Snackbar.make(AddEditTimelineActivity.this.findViewById(android.R.id.content), "Event saved successfully", Snackbar.LENGTH_INDEFINITE);
                    snackbar.setActionTextColor(getResources().getColor(R.color.white));
                    ((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(getResources().getColor(R.color.white));
                    snackbar.setAction("OK", view1 -> {
                        snackbar.dismiss();
                        finish();
                    });
                    snackbar.show();
                    // This branch built no payload before the write, so the payload is filled only
                    // now, once the write has succeeded.
                    try {
                        jsonObject.put("event_added_by", "patient");
                        jsonObject.put("event_type", getEventType(generalTimelineItem.event_type));
                        jsonObject.put("source", "fab");
                        AnalyticsHelper.getInstance().sendEventData("NEW_ANC_EVENT_SUCCESS", jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Utils.hideLoader();
                });

            }
            // Report writes are issued right after the event write, without waiting for it. A
            // failed report write only shows a snackbar and does not re-enable saving. Each report
            // is stored twice under the same key: in the event's reports subcollection and in the
            // patient's reports collection.
            if (reportsArrayList != null && !reportsArrayList.isEmpty()) {
                for (Reports report : reportsArrayList) {
                    // databaseReference was reassigned in every branch above. Here it only
                    // supplies unique keys. Setting report.key changes the object held in
                    // reportsArrayList.
                    String reportKey = databaseReference.push().getKey();
                    report.key = reportKey;
                    collectionReference.document(generalTimelineItem.key).collection("reports").document(reportKey).set(report).addOnSuccessListener(aVoid -> {
                        Log.e("FIRESTORE", "report added successfully");
                    }).addOnFailureListener(e -> {
                        e.printStackTrace();
                        showSnackBar("Document/image could not be uploaded! Please try again");
                    });

                    FirebaseFirestore.getInstance(QuareTro.firebaseApp)
                            .collection("patients")
                            .document(String.valueOf(QuareTro.getInstance().getUserId()))
                            .collection("reports")
                            .document(reportKey).set(report).addOnSuccessListener(aVoid -> {
                        Log.e("FIRESTORE", "report added successfully");
                    }).addOnFailureListener(e -> {
                        e.printStackTrace();
                        showSnackBar("Document/image could not be uploaded! Please try again");
                    });
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses the date text and turns the millisecond difference, computed with Utils.getLpd(),
     * into whole days. It then counts 28-day blocks starting from 1. Example: 60 days gives 60 /
     * 28 = 2, so it returns 3, and 0 to 27 days return 1. A ParseException returns 0, which
     * onSubmit treats as a bad date.
     */
    private int getMonthFromTimeStamp() {
        int diffInDays, months;
        Date eventDate;
        Date lpd;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, dd MMMM, yyyy");
        try {
            eventDate = simpleDateFormat.parse(mDate.getText().toString());
            lpd = Utils.getLpd();
            long differenceMillis =(eventDate.getTime() - lpd.getTime() * 1000);
            // TimeUnit.convert truncates toward zero, so partial days are dropped before the
            // division by 28, which also truncates.
            diffInDays = (int) TimeUnit.DAYS.convert(differenceMillis, TimeUnit.MILLISECONDS);
            months = diffInDays / 28;
            return months + 1;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The title must be non-empty. The date and time count as unset while their views still read
     * "Set Date" or "Set Time" in any case, so those texts must match the views' initial text.
     * Checking stops at the first failure, so only one snackbar is shown.
     */
    private boolean isValidated() {
        if (Utils.isNullOrEmpty(mTitle.getText().toString())) {
            showSnackBar("Please give a title", Gravity.BOTTOM);
            return false;
        } else if (mDate.getText().toString().equalsIgnoreCase("Set Date")) {
            showSnackBar("Please select a date", Gravity.BOTTOM);
            return false;
        } else if (mTime.getText().toString().equalsIgnoreCase("Set Time")) {
            showSnackBar("Please select a time", Gravity.BOTTOM);
            return false;
        }
        return true;
    }

    /**
     * Opens the picker at the item's stored timestamp when an item exists, otherwise at today.
     * Only the null-item case sets today as the minimum date, so past dates can be chosen only
     * when editing.
     */
    public void onDateClicked(View view) {
        Calendar calendar = Calendar.getInstance();
        if (mGeneralTimelineItem != null) {
            calendar.setTime(new Date(mGeneralTimelineItem.getTimestamp()));
        }
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        if (mGeneralTimelineItem == null) {
            datePickerDialog.setMinDate(Calendar.getInstance());
        }
        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * false turns off 24-hour mode, so the picker is 12-hour. The stored timestamp seeds it, not
     * the time text shown in mTime.
     */
    public void onTimeClicked(View view) {
        Calendar calendar = Calendar.getInstance();
        if (mGeneralTimelineItem != null) {
            calendar.setTime(new Date(mGeneralTimelineItem.getTimestamp()));
        }
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(this, hour, minute, false);
        timePickerDialog.show(getFragmentManager(), "Timepickerdialog");
    }

    /**
     * With no stored location, mLabHospital keeps whatever the layout gave it.
     */
    private void setLocation() {
        if (!Utils.isNullOrEmpty(mGeneralTimelineItem.location))
            mLabHospital.setText(mGeneralTimelineItem.location);
    }

    /**
     * Shows the stored timestamp as date text in the same pattern that onSubmit parses, and turns
     * it black to mark it as set. The time comes from the stored time string when one exists;
     * otherwise mTime keeps its current text and color.
     */
    private void setDateTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, dd MMMM, yyyy");
        Date date;
        date = new Date(mGeneralTimelineItem.getTimestamp());
        String dateString = simpleDateFormat.format(date);
        mDate.setTextColor(ContextCompat.getColor(this, R.color.black));
        mDate.setText(dateString);
        if (!(mGeneralTimelineItem.time == null) && !mGeneralTimelineItem.time.isEmpty()) {
            mTime.setTextColor(ContextCompat.getColor(this, R.color.black));
            mTime.setText(mGeneralTimelineItem.time);
        } else {
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("hh:mm a");
            String dateString1 = simpleDateFormat1.format(date);
        }
    }

    /**
     * Each doctor field is overwritten only when the stored value is non-empty, so an empty stored
     * value leaves the field unchanged.
     */
    private void setDoctorNameAndSpeciality() {
        if (!Utils.isNullOrEmpty(mGeneralTimelineItem.doc_name))
            mDoctorName.setText(mGeneralTimelineItem.doc_name);
        if (!Utils.isNullOrEmpty(mGeneralTimelineItem.doc_spec))
            mDoctorSpeciality.setText(mGeneralTimelineItem.doc_spec);
    }

    /**
     * Finishes straight away, without the save prompt that onOptionsItemSelected shows.
     */
    public void onClickClose(View view) {
        finish();
    }

    /**
     * Builds a yyyy/MM/dd string from the picker values using the DatePickerFragment helpers. It
     * parses that string and reformats it to "EEEE, dd MMMM, yyyy", the pattern that onSubmit and
     * getMonthFromTimeStamp parse. On a ParseException the text and the save button stay
     * unchanged.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int dayOfMonth) {
        String monthStr = DatePickerFragment.getMonth(month);
        String dayStr = DatePickerFragment.getDay(dayOfMonth);
        String dateStr = year + "/" + monthStr + "/" + dayStr;
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM, yyyy");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        try {
            Date date = sdf.parse(dateStr);
            mDate.setTextColor(ContextCompat.getColor(this, R.color.black));
            mDate.setText(dateFormat.format(date));
            findViewById(R.id.save_btn).setEnabled(true);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces the hh:mm a text that onSubmit parses, padding to two digits. Examples: 9:05 gives
     * "09:05 AM", 12:30 gives "12:30 PM", 15:05 becomes 3 and gives "03:05 PM", and 0:15 gives
     * "00:15 AM". Seconds are ignored.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        String hourStr = "" + hourOfDay;
        String minStr = "" + minute;
        if (hourOfDay < 10) {
            hourStr = "0" + hourOfDay;
        }
        if (minute < 10) {
            minStr = "0" + minute;
        }
        String timeStr = "";
        if (hourOfDay >= 0 && hourOfDay < 12) {
            timeStr = hourStr + ":" + minStr + " AM";
        } else if (hourOfDay == 12) {
            timeStr = hourStr + ":" + minStr + " PM";
        } else {
            hourStr = "" + (hourOfDay - 12);
            if ((hourOfDay - 12) < 10) {
                hourStr = "0" + (hourOfDay - 12);
            }
            timeStr = hourStr + ":" + minStr + " PM";
        }

        mTime.setTextColor(ContextCompat.getColor(this, R.color.black));
        mTime.setText(timeStr);
        findViewById(R.id.save_btn).setEnabled(true);
    }

    /**
     * Offers two choices in a bottom sheet, and each choice dismisses the sheet after starting its
     * picker. Both pickers return through onActivityResult.
     */
    public void onAddReportClick(View view) {
        View dialog = getLayoutInflater().inflate(R.layout.layout_report_attach, null);
        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(dialog);
        mBottomSheetDialog.show();

        // Single image, camera allowed, no video. onActivityResult recognises the result with
        // ImagePicker.shouldHandle.
        dialog.findViewById(R.id.add_image).setOnClickListener(view1 -> {
            ImagePicker.create(this) // Activity or Fragment
                    .returnMode(ReturnMode.ALL) // set whether pick action or camera action should return immediate result or not
                    .folderMode(true) // set folder mode
                    .toolbarFolderTitle("Images") // folder selection title
                    .toolbarImageTitle("Tap to select") // image selection title
                    .toolbarArrowColor(Color.WHITE) // Toolbar 'up' arrow color
                    .includeVideo(false) // Show video on image picker
                    .single() // single mode
                    .theme(R.style.ImagePickerTheme)
                    .showCamera(true) // show camera or not
                    .enableLog(true) // enabling log
                    .start();
            mBottomSheetDialog.dismiss();
        });

        // CATEGORY_OPENABLE asks for a Uri that can be opened as a stream, which is what the
        // display-name and size query and putFile rely on.
        dialog.findViewById(R.id.add_file).setOnClickListener(view1 -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");

            startActivityForResult(intent, REQUEST_DOCUMENT);
            mBottomSheetDialog.dismiss();
        });

    }

    /**
     * Ignores any result that is not RESULT_OK. Image picker results go straight to a confirm
     * dialog that uploads the image. Any other OK result with data is treated as a document: its
     * name and size are read, and files over 3 * 1024 * 1024 = 3,145,728 bytes are refused before
     * the confirm dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ADD/EDIT", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
                ImagePicker.getImages(data);
                Image image = ImagePicker.getFirstImageOrNull(data);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Share");
                builder.setMessage("Are you sure you want to share?")
                        .setCancelable(true)
                        .setPositiveButton("Yes",
                                (dialog, id) -> {
                                    progressDialog = new ProgressDialog(this);
                                    progressDialog.setMessage("Loading...");
                                    progressDialog.show();
                                    // push() supplies only a unique key. The image goes to Storage
                                    // under PATH_REPORT/<key>/, and getImageData later writes
                                    // metadata to Realtime Database at PATH_REPORT/<key>.
                                    final String chatKey = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child(PATH_REPORT).child("messages").push().getKey();
                                    // Turns the picked image's path into a file Uri, which
                                    // putImageInStorage decodes into a bitmap.
                                    File file = new File(image.getPath());
                                    Uri uri = Uri.fromFile(file);
                                    StorageReference imageDownloadStorageReference = FirebaseStorage.getInstance(QuareTro.firebaseApp).getReference(PATH_REPORT);
                                    StorageReference imageReference = imageDownloadStorageReference.child(chatKey);
                                    putImageInStorage(imageReference, uri, chatKey);

                                })
                        .setNegativeButton("Cancel",
                                (dialog, id) -> dialog.cancel());
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                if (data != null) {
                    Uri uri = data.getData();


                    //get file size and file name
                    Cursor returnCursor =
                            getContentResolver().query(uri, null, null, null, null);
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    returnCursor.moveToFirst();
                    String fileName = returnCursor.getString(nameIndex);
                    long sizeInBytes = returnCursor.getLong(sizeIndex);

                    // Example: a 3,200,000-byte PDF is over 3,145,728 bytes, so it is refused with
                    // a toast and no dialog appears.
                    if (sizeInBytes > 3 * 1024 * 1024) {
                        Toast.makeText(this, "File size cannot be greater than 3 MB", Toast.LENGTH_LONG).show();
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Confirm Share");
                    builder.setMessage("Are you sure you want to share?")
                            .setCancelable(true)
                            .setPositiveButton("Yes",
                                    (dialog, id) -> {
                                        onConfirmShare(uri, requestCode, fileName);
                                    })
                            .setNegativeButton("Cancel",
                                    (dialog, id) -> dialog.cancel());
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            }
        }

    }

    /**
     * Both branches upload under PATH_REPORT/<push key> behind a fresh progress dialog. Documents
     * keep their display name so the Reports entry can show it.
     */
    private void onConfirmShare(Uri uri, int requestCode, String fileName) {
        if (requestCode == REQUEST_IMAGE) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            final String chatKey = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child(PATH_REPORT).child("messages").push().getKey();
            StorageReference imageDownloadStorageReference = FirebaseStorage.getInstance(QuareTro.firebaseApp).getReference(PATH_REPORT);
            StorageReference imageReference = imageDownloadStorageReference.child(chatKey);
            putImageInStorage(imageReference, uri, chatKey);

        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();

            final String pdfKey = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child(PATH_REPORT).child("messages").push().getKey();
            StorageReference imageDownloadStorageReference = FirebaseStorage.getInstance(QuareTro.firebaseApp).getReference(PATH_REPORT);
            StorageReference pdfReference = imageDownloadStorageReference.child(pdfKey);
            putFileInStorage(pdfReference, uri, fileName);
        }
    }

    /**
     * Uploads the file, then fetches its download URL. It records a Reports entry with the file
     * name, URL, source and current time, refreshes the report row and enables saving. A failed
     * upload dismisses the dialog and shows a toast.
     */
    private void putFileInStorage(StorageReference storageReference, Uri uri, String fileName) {
        storageReference.putFile(uri).addOnSuccessListener(taskSnapshot -> {
            storageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {

                @Override
                public void onSuccess(Uri uri) {
                    String downloadUrl = uri.toString();
                    Reports report = new Reports();
                    report.fileName = fileName;
                    report.fileUrl = downloadUrl;
                    report.source = "anc";
                    report.timestamp = new Date().getTime();
                    // contains depends on Reports.equals, so this check only skips a report that
                    // equals one already in the list.
                    if (!reportsArrayList.contains(report)) {
                        reportsArrayList.add(report);
                    }
                    // Creating an empty item here changes later behaviour. onSubmit then takes the
                    // branch with a null key and pushes a new one, and the date picker no longer
                    // restricts dates to today onward.
                    if (mGeneralTimelineItem == null) {
                        mGeneralTimelineItem = new GeneralTimelineItem();
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (reportsArrayList != null && !reportsArrayList.isEmpty()) {
                        mAddReport.setVisibility(View.VISIBLE);
                        mAddReport.setText(reportsArrayList.size() + " file(s) added");
                        // When the item had no reports, its list is replaced by reportsArrayList
                        // itself, so both names refer to one list. Otherwise the report is added
                        // to the item's own list. In both cases the adapter is created once and
                        // only refreshed after that.
                        if (mGeneralTimelineItem == null || Utils.isListNullOrEmpty(mGeneralTimelineItem.reports)) {
                            mGeneralTimelineItem.reports = reportsArrayList;
                            if (imagesAdapter == null) {
                                LinearLayoutManager manager = new LinearLayoutManager(AddEditTimelineActivity.this, LinearLayoutManager.HORIZONTAL, true);
                                manager.setStackFromEnd(true);
                                imagesAdapter = new ImagesAdapter(AddEditTimelineActivity.this, mGeneralTimelineItem.reports);
                                imagesRv.setVisibility(View.VISIBLE);
                                imagesRv.setHasFixedSize(true);
                                imagesRv.setAdapter(imagesAdapter);
                                imagesRv.setLayoutManager(manager);
                            } else {
                                imagesAdapter.setData(mGeneralTimelineItem.reports);
                                imagesAdapter.notifyDataSetChanged();
                            }
                            findViewById(R.id.save_btn).setEnabled(true);
                        } else {
                            if (!mGeneralTimelineItem.reports.contains(report)) {
                                mGeneralTimelineItem.reports.add(report);
                            }
                            if (imagesAdapter == null) {
                                LinearLayoutManager manager = new LinearLayoutManager(AddEditTimelineActivity.this, LinearLayoutManager.HORIZONTAL, true);
                                manager.setStackFromEnd(true);
                                imagesAdapter = new ImagesAdapter(AddEditTimelineActivity.this, mGeneralTimelineItem.reports);
                                imagesRv.setVisibility(View.VISIBLE);
                                imagesRv.setHasFixedSize(true);
                                imagesRv.setAdapter(imagesAdapter);
                                imagesRv.setLayoutManager(manager);
                            } else {
                                imagesAdapter.setData(mGeneralTimelineItem.reports);
                                imagesAdapter.notifyDataSetChanged();
                            }
                            findViewById(R.id.save_btn).setEnabled(true);
                        }

                    }
                }
            });

        }).addOnFailureListener(exception -> {
            // Only the dialog and a toast report the failure. reportsArrayList and the save button
            // are left untouched.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            exception.printStackTrace();
            Toast.makeText(getApplicationContext(), "PDF upload was not successful.", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Decodes the picked image and passes it to ImageUtils.resize with 800 and 800.
     * ImageUtils.modifyOrientation then reads the Uri's file path, and the result is uploaded
     * through getImageData at JPEG quality 40, named by the Uri's last path segment. An
     * IOException only prints a stack trace.
     */
    private void putImageInStorage(StorageReference storageReference, Uri uri, String key) {
        Bitmap bm;
        try {
            bm = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            bm = ImageUtils.resize(bm, 800, 800);

            File file = new File(uri.getPath());
            String filePath = file.getPath();

            Bitmap orientedBitmap = ImageUtils.modifyOrientation(bm, filePath, this);

            getImageData(orientedBitmap, 40, storageReference, false, uri.getLastPathSegment(), key);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compresses the bitmap to JPEG and uploads the bytes to storageReference/imageKey. On success
     * it fetches the download URL, records a Reports entry holding an imageUrl, and writes
     * metadata under chatKey. It then refreshes the report row the same way putFileInStorage does.
     */
    public void getImageData(Bitmap bm, int scaleImageQuality, StorageReference storageReference, boolean isProfilePicture, String imageKey, String chatKey) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality runs from 0 to 100. The caller passes 40, which trades detail for a smaller
        // upload.
        bm.compress(Bitmap.CompressFormat.JPEG, scaleImageQuality, baos);
        byte[] data = baos.toByteArray();

        StorageReference imageReference = storageReference.child(imageKey);
        imageReference.putBytes(data).addOnFailureListener(task -> {
            // There was some problem with uploading the image
            Log.w("Upload", "Image upload task was not successful.");
            task.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

        }).addOnSuccessListener(taskSnapshot -> {
            imageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {

                @Override
                public void onSuccess(Uri uri) {
                    long timeStamp = new Date().getTime();
                    String downloadUrl = uri.toString();
                    final Reports report = new Reports();
                    report.imageUrl = downloadUrl;
                    report.source = "anc";
                    report.timestamp = timeStamp;
                    if (!reportsArrayList.contains(report)) {
                        reportsArrayList.add(report);
                    }
                    if (mGeneralTimelineItem == null) {
                        mGeneralTimelineItem = new GeneralTimelineItem();
                    }

                    // The metadata written at PATH_REPORT/<chatKey> holds the download URL and the
                    // same timestamp as the report. Its write is issued and never awaited.
                    FileMetaData fileMetaData = new FileMetaData(downloadUrl, timeStamp);
                    DatabaseReference metaDataReference = FirebaseDatabase.getInstance(QuareTro.firebaseApp).getReference().child(PATH_REPORT);
                    metaDataReference.child(chatKey).setValue(fileMetaData);


                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (reportsArrayList != null && !reportsArrayList.isEmpty()) {
                        mAddReport.setVisibility(View.VISIBLE);
                        mAddReport.setText(reportsArrayList.size() + " file(s) added");
                        if (mGeneralTimelineItem == null || Utils.isListNullOrEmpty(mGeneralTimelineItem.reports)) {
                            mGeneralTimelineItem.reports = reportsArrayList;
                            if (imagesAdapter == null) {
                                LinearLayoutManager manager = new LinearLayoutManager(AddEditTimelineActivity.this, LinearLayoutManager.HORIZONTAL, true);
                                manager.setStackFromEnd(true);
                                imagesAdapter = new ImagesAdapter(AddEditTimelineActivity.this, mGeneralTimelineItem.reports);
                                imagesRv.setVisibility(View.VISIBLE);
                                imagesRv.setHasFixedSize(true);
                                imagesRv.setAdapter(imagesAdapter);
                                imagesRv.setLayoutManager(manager);
                            } else {
                                imagesAdapter.setData(mGeneralTimelineItem.reports);
                                imagesAdapter.notifyDataSetChanged();
                            }
                            findViewById(R.id.save_btn).setEnabled(true);
                        } else {
                            if (!mGeneralTimelineItem.reports.contains(report)) {
                                mGeneralTimelineItem.reports.add(report);
                            }
                            if (imagesAdapter == null) {
                                LinearLayoutManager manager = new LinearLayoutManager(AddEditTimelineActivity.this, LinearLayoutManager.HORIZONTAL, true);
                                manager.setStackFromEnd(true);
                                imagesAdapter = new ImagesAdapter(AddEditTimelineActivity.this, mGeneralTimelineItem.reports);
                                imagesRv.setVisibility(View.VISIBLE);
                                imagesRv.setHasFixedSize(true);
                                imagesRv.setAdapter(imagesAdapter);
                                imagesRv.setLayoutManager(manager);
                            } else {
                                imagesAdapter.setData(mGeneralTimelineItem.reports);
                                imagesAdapter.notifyDataSetChanged();
                            }
                            findViewById(R.id.save_btn).setEnabled(true);
                        }

                    }
                }
            });

        });

    }

    /**
     * Handles every menu item, including the toolbar's close arrow. If there is something to save,
     * it asks whether to Save, which runs onSubmit, or Discard, which goes back. Otherwise it goes
     * back directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (findViewById(R.id.save_btn).isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Confirm");
            builder.setMessage("Do you want to Save the changes?")
                    .setCancelable(true)
                    .setPositiveButton("Save",
                            (dialog, id) -> {
                                onSubmit(findViewById(R.id.save_btn));
                                dialog.cancel();
                            })
                    .setNegativeButton("Discard",
                            (dialog, id) -> {
                                onBackPressed();
                                dialog.cancel();

                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps an event type constant to its analytics string. Any unknown value gives an empty
     * string.
     */
    private String getEventType(int event_type) {
        switch (event_type) {
            case TimelineRecyclerAdapter.TYPE_ACTIVITY: {
                return "activity";
            }
            case TimelineRecyclerAdapter.TYPE_APPOINTMENT: {
                return "appointment";
            }
            case TimelineRecyclerAdapter.TYPE_TEST: {
                return "test";
            }
            default:
                return "";
        }
    }
}
