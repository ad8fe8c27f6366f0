/*
 * Shows the details of one timeline event. The event is either fetched from Firestore by a "key"
 * extra, with the "type" extra choosing the segment, or unwrapped from a parceled "timeline"
 * extra. In both cases updateData and then setData fill the views; initUI must run first, since
 * both methods write to the views it finds. updateData sets the headings and visible sections for
 * the event type and sends an analytics event, while setData fills the text, date and report
 * strip. The floating button hands the item to AddEditTimelineActivity and closes this screen.
 */
package com.quaretro.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.models.GeneralTimelineItem;
import com.quaretro.util.Utils;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class ViewTimelineActivity extends BaseActivity {

    /**
     * Set either from the parceled extra or after the Firestore fetch succeeds; every fill method
     * and onClickFab read it.
     */
    private GeneralTimelineItem mGeneralTimelineItem;
    TextView mLocationTitle, mTitle, mDoctorName, mDoctorSpeciality, mLabHospital, mAddReport, mDateTime,mDateTimeHeading;
    View mTopView, mDoctorNameLayout, mDoctorSpecialityLayout, mDateTimeLayout, mLabLayout,mAboutLayout;
    TextView mAbout;
    RecyclerView imagesRv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_timeline);
        // Views must be looked up before any data is written to them, including the asynchronous
        // fetch callbacks below.
        initUI();
        setFullScreen();
        setTransparentStatusBar();

        // A "key" extra means only the event id was passed, so the event is fetched; without it,
        // the whole item arrives parceled from the list.
        if (getIntent().getStringExtra("key") != null) {

            String key = getIntent().getStringExtra("key");

            // A true "type" selects "hospital_defined" and false or missing selects
            // "user_defined". Both routes fill the views only after a successful fetch, and close
            // the screen when the event no longer exists.
            if (getIntent().getBooleanExtra("type", false)) {
                FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients").document(String.valueOf(QuareTro.getInstance().getUserId()))
                        .collection("timeline").document("hospital_defined").collection("events").document(key).get().addOnSuccessListener(documentSnapshot -> {

                            mGeneralTimelineItem = documentSnapshot.toObject(GeneralTimelineItem.class);
                            if (mGeneralTimelineItem == null) {
                                finish();
                                return;
                            }
                            updateData();
                            setData();
                        });
            } else {
                FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients").document(String.valueOf(QuareTro.getInstance().getUserId()))
                        .collection("timeline").document("user_defined").collection("events").document(key).get().addOnSuccessListener(documentSnapshot -> {

                            mGeneralTimelineItem = documentSnapshot.toObject(GeneralTimelineItem.class);
                            if (mGeneralTimelineItem == null) {
                                finish();
                                return;
                            }
                            mGeneralTimelineItem.user_defined = true; // as the list marks it: the stored event doesn't say
                            updateData();
                            setData();
                        });
            }

        } else {
            mGeneralTimelineItem = Parcels.unwrap(getIntent().getParcelableExtra("timeline"));
            updateData();
            setData();
        }

    }

    /**
     * Builds the analytics payload alongside the type-specific views; for example, an appointment
     * added by the patient sends {"event_type":"appointment","event_added_by":"patient"}. A
     * JSONException from put skips the remaining steps, including the track call.
     */
    private void updateData() {
        try {
            JSONObject data = new JSONObject();
            mTitle.setText(mGeneralTimelineItem.getTitle());
            // An event_type outside 0 to 2 matches no case, so no section is hidden and the
            // payload carries only event_added_by.
            switch (mGeneralTimelineItem.getEvent_type()) {
                case TimelineRecyclerAdapter.TYPE_ACTIVITY: //Activity
                    mAboutLayout.setVisibility(View.GONE);
                    mDoctorNameLayout.setVisibility(View.GONE);
                    mDoctorSpecialityLayout.setVisibility(View.GONE);
                    mDateTimeHeading.setText("Activity Date & Time");
                    mLocationTitle.setText("Location");
                    data.put("event_type", "activity");
                    break;

                // Appointments keep the doctor rows visible and fill them from doc_name and
                // doc_spec.
                case TimelineRecyclerAdapter.TYPE_APPOINTMENT: //Appointment
                    mAboutLayout.setVisibility(View.GONE);
                    mDateTimeHeading.setText("Appointment Date & Time");
                    setDoctorNameAndSpeciality();
                    data.put("event_type", "appointment");
                    break;

                // Tests keep the about section and the layout's default date heading.
                case TimelineRecyclerAdapter.TYPE_TEST: //Test
                    mDoctorNameLayout.setVisibility(View.GONE);
                    mDoctorSpecialityLayout.setVisibility(View.GONE);
                    data.put("event_type", "test");
                    break;
            }

            if (mGeneralTimelineItem.user_defined) {
                data.put("event_added_by", "patient");
            } else {
                data.put("event_added_by", "care_team");
            }
            // A reminder may open this screen first in the process, so the client is made here.
            AnalyticsHelper.getInstance().getMixPanel(this).track("VIEW_ANC_DETAIL_SCREEN", data);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initUI() {
        mAboutLayout = findViewById(R.id.about_layout);
        mDateTimeHeading = findViewById(R.id.date_time_heading);
        mDoctorNameLayout = findViewById(R.id.doctor_name_layout);
        mLocationTitle = findViewById(R.id.location_title);
        mTopView = findViewById(R.id.top_view);
        mTitle = findViewById(R.id.title);
        mAbout = findViewById(R.id.about);
        mDoctorName = findViewById(R.id.doctor_name);
        mDoctorSpeciality = findViewById(R.id.doctor_speciality);
        mDoctorSpecialityLayout = findViewById(R.id.doctor_speciality_layout);
        mLabHospital = findViewById(R.id.lab_hospital);
        mAddReport = findViewById(R.id.add_report);
        mDateTime = findViewById(R.id.date_time);
        mDateTimeLayout = findViewById(R.id.date_time_layout);
        mLabLayout = findViewById(R.id.lab_layout);
        imagesRv = findViewById(R.id.images_rv);
        findViewById(R.id.close_btn).setOnClickListener(this::onClickClose);
        findViewById(R.id.fab).setOnClickListener(this::onClickFab);
    }

    private void setData() {

        // The about field repeats the title; a null or empty title, like an empty location below,
        // leaves the layout's default text.
        if (!Utils.isNullOrEmpty(mGeneralTimelineItem.title)) {
            mAbout.setText(mGeneralTimelineItem.title);
        }
        if (!Utils.isNullOrEmpty(mGeneralTimelineItem.location)) {
            mLabHospital.setText(mGeneralTimelineItem.location);
        }

        // Shows the full weekday, two-digit day, full month name and year in the default locale,
        // followed by the stored time string on a second line when one exists.
        String date = new SimpleDateFormat("EEEE, dd MMMM, yyyy").format(new Date(mGeneralTimelineItem.getTimestamp()));
        if (mGeneralTimelineItem.time != null && !mGeneralTimelineItem.time.isEmpty()) {
            date += "\n" + mGeneralTimelineItem.time;
        }

        mDateTime.setText(date);

        // With reports, shows a count such as "3 file(s) added" and the same reversed horizontal
        // image strip as the list card; without any, it shows an upload hint.
        if (!Utils.isListNullOrEmpty(mGeneralTimelineItem.reports)) {
            mAddReport.setText(mGeneralTimelineItem.reports.size() + " file(s) added");
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true);
            layoutManager.setStackFromEnd(true);
            ImagesAdapter adapter = new ImagesAdapter(this, mGeneralTimelineItem.reports);
            imagesRv.setVisibility(View.VISIBLE);
            imagesRv.setHasFixedSize(true);
            imagesRv.setAdapter(adapter);
            imagesRv.setLayoutManager(layoutManager);
        } else {
            mAddReport.setText("Tap Edit to upload Reports");
        }
    }

    /**
     * Passes the item as "timeline_item" and finishes, so going back from the edit screen skips
     * this one.
     */
    public void onClickFab(View view) {
        Intent intent = new Intent(this, AddEditTimelineActivity.class);
        intent.putExtra("timeline_item", Parcels.wrap(mGeneralTimelineItem));
        startActivity(intent);
        finish();
    }

    /**
     * Empty or null doctor fields leave the layout's default text in place.
     */
    private void setDoctorNameAndSpeciality() {
        if (!Utils.isNullOrEmpty(mGeneralTimelineItem.doc_name)) {
            mDoctorName.setText(mGeneralTimelineItem.doc_name);
        }
        if (!Utils.isNullOrEmpty(mGeneralTimelineItem.doc_spec)) {
            mDoctorSpeciality.setText(mGeneralTimelineItem.doc_spec);
        }
    }

    public void onClickClose(View view) {
        finish();
    }

    /**
     * Maps event types 0, 1 and 2 to the same names updateData sends, and any other value to an
     * empty string.
     */
    private String getANCType() {
        if (mGeneralTimelineItem.getEvent_type() == 0) { //Activity
            return "activity";
        } else if (mGeneralTimelineItem.getEvent_type() == 1) { //Appointment
            return "appointment";
        } else if (mGeneralTimelineItem.getEvent_type() == 2) { //Test
            return "test";
        }
        return "";
    }
}
