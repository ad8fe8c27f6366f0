/*
 * Shows a vitals screen with a randomly picked tip, the tracked weight, blood sugar, blood
 * pressure and symptom count, and a count of stored reports, with cards that open the matching
 * screens. Once the view exists, initUi binds the cards and text views that every later step
 * writes to, so it must run first. fetchLatestVitals makes four one-shot Firestore reads from the
 * user's tracker documents. fetchHealthDrive keeps a snapshot listener on the reports collection
 * that fills a list, which the health records card later passes on. The tip title picked by
 * setUpSwitcher is sent as analytics data by the card click handlers.
 */
package com.quaretro.vitals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import quaretro.com.quaretro.R;

import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.medicalrecords.HealthRecordsActivity;
import com.quaretro.misc.FragmentPlaceActivity;
import com.quaretro.models.Reports;
import com.quaretro.util.Utils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Fragment containing the health tracker screen of the application.
 */
public class HealthTrackerFragment extends Fragment {

    /**
     * Card containers bound in initUi; each click opens a tracker, records or profile screen.
     */
    RelativeLayout llSymptomCard, llWeightCard, llBloodSugarCard, llBloodPressureCard, llHealthDriveCard, llHealthProfileCard;
    TextView tvSym, tvWt, tvBloodSugar, tvBP, tvReports, tvPres, tvHeader, tvInfo;
    /**
     * Tip shown in the header; title stays null until setUpSwitcher draws an index inside the
     * title array, and it is read by the card click handlers for analytics.
     */
    private String title, info;
    /**
     * Reports gathered by the reports snapshot listener; it lives as long as the fragment object,
     * so it keeps its entries across view recreation and repeated fetchHealthDrive calls.
     */
    private ArrayList<Reports> reportsArrayList = new ArrayList<>();
    /**
     * Handle of the active reports listener, kept so it can be removed before re-registering and
     * when the view is destroyed.
     */
    private ListenerRegistration reportsListener;

    /**
     * Only ever cleared in onDetach here; onButtonPressed does nothing while it is null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Builds the fragment with an empty argument bundle; no arguments are read back.
     */
    public static HealthTrackerFragment newInstance() {
        HealthTrackerFragment fragment = new HealthTrackerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment takes no part in the options menu, and onOptionsItemSelected
        // is not called for its items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_health_tracker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Vitals Tracker");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        initUi();
        AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("VIEW_VITALS_SCREEN");
        setUpSwitcher();
        // onResume runs after this, so on first display the vitals are read twice.
        fetchLatestVitals();
        fetchHealthDrive();
        tvPres.setText(QuareTro.getInstance().getUserName());
    }

    /**
     * Picks one of the tip title and info pairs at random and shows it in the header and info
     * views.
     */
    private void setUpSwitcher() {
        int min = 0;
        int max = 7;
        Random r = new Random();
        // nextInt(7) + 0 yields 0 to 6; with a five-entry array, draws of 5 or 6 fail the check
        // below and leave the previous tip in place.
        int tipIndex = r.nextInt(max - min) + min;

        String[] titles = getResources().getStringArray(R.array.vital_title_choice_values);
        String[] infos = getResources().getStringArray(R.array.vital_info_choice_values);
        // Only titles is bounds-checked, so infos must have at least as many entries as titles.
        if (tipIndex < titles.length) {
            title = titles[tipIndex];
            this.info = infos[tipIndex];
            tvHeader.setText(title);
            tvInfo.setText(this.info);
        }
    }

    /**
     * Method to initialize the UI layout and listeners.
     */
    private void initUi() {
        // getView() is non-null here only because initUi is called from onViewCreated and
        // onHiddenChanged, after onCreateView has returned the layout.
        llSymptomCard = getView().findViewById(R.id.llSymptomCard);
        llWeightCard = getView().findViewById(R.id.llWeightCard);
        llBloodSugarCard = getView().findViewById(R.id.llBloodSugarCard);
        llBloodPressureCard = getView().findViewById(R.id.llBloodPressureCard);
        llHealthDriveCard = getView().findViewById(R.id.llReportsCard);
        llHealthProfileCard = getView().findViewById(R.id.llHealthProfile);
        // Method references bind the public click handlers below to each card.
        llSymptomCard.setOnClickListener(this::onSymptomCardClick);
        llWeightCard.setOnClickListener(this::onWeightCardClick);
        llBloodSugarCard.setOnClickListener(this::onBloodSugarCardClick);
        llBloodPressureCard.setOnClickListener(this::onBloodPressureCardClick);
        llHealthDriveCard.setOnClickListener(this::onHealthRecordsCardClick);
        llHealthProfileCard.setOnClickListener(this::onHealthProfileCardClick);
        tvSym = getView().findViewById(R.id.tvSym);
        tvWt = getView().findViewById(R.id.tvWt);
        tvBloodSugar = getView().findViewById(R.id.tvBloodSugar);
        tvBP = getView().findViewById(R.id.tvBP);
        tvReports = getView().findViewById(R.id.tvReports);
        tvPres = getView().findViewById(R.id.tvPres);
        tvHeader = getView().findViewById(R.id.tvHeader);
        tvInfo = getView().findViewById(R.id.tvInfo);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the info screen by asking FragmentPlaceActivity for the "vitals" fragment; other
        // items go to the default handling.
        if (item.getItemId() == R.id.action_info) {
            Intent intent = new Intent(getActivity(), FragmentPlaceActivity.class);
            intent.putExtra("fragment", "vitals");
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Each read targets patients/{userId}/tracker/{kind} and looks up the field named by the value
     * of Utils.getDateTimeStamp(); a failed read, missing document or missing field leaves the
     * card text as it was.
     */
    private void fetchLatestVitals() {
        QuareTro quareTro = QuareTro.getInstance();
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients")
                .document(String.valueOf(quareTro.getUserId())).collection("tracker").document("weight").get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (task.getResult().exists()) {
                            // The cast expects the field to be stored as a floating-point number;
                            // the value is shown as its string form, e.g. 72.5 as "72.5".
                            Double weight = (Double) task.getResult().get(String.valueOf(Utils.getDateTimeStamp()));
                            if (weight != null) {
                                tvWt.setText(weight + "");
                            }
                        }
                    }
                });


        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients")
                .document(String.valueOf(quareTro.getUserId())).collection("tracker").document("blood_sugar").get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (task.getResult().exists()) {

                            // The field is a map whose before_meal and after_meal entries are
                            // joined with a slash, e.g. {before_meal: 95, after_meal: 140} shows
                            // "95/140"; an absent entry prints as "null".
                            HashMap<String, Object> bloodSugar = (HashMap<String, Object>) task.getResult().get(String.valueOf(Utils.getDateTimeStamp()));
                            if (bloodSugar != null) {
                                tvBloodSugar.setText(bloodSugar.get("before_meal") + "/" + bloodSugar.get("after_meal"));
                            }
                        }
                    }
                });


        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients")
                .document(String.valueOf(quareTro.getUserId())).collection("tracker").document("blood_pressure").get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (task.getResult().exists()) {
                            // Same map layout as blood sugar, e.g. {systolic: 120, diastolic: 80}
                            // shows "120/80".
                            HashMap<String, Object> bloodPressure = (HashMap<String, Object>) task.getResult().get(String.valueOf(Utils.getDateTimeStamp()));
                            if (bloodPressure != null) {
                                tvBP.setText(bloodPressure.get("systolic") + "/" + bloodPressure.get("diastolic"));
                            }
                        }
                    }
                });


        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients")
                .document(String.valueOf(quareTro.getUserId())).collection("tracker").document("symptom").get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (task.getResult().exists()) {

                            // The type check lets a non-map field value skip the count rather than
                            // fail the cast.
                            if (task.getResult().get(String.valueOf(Utils.getDateTimeStamp())) instanceof HashMap) {
                                HashMap<String, Object> symptoms = (HashMap<String, Object>) task.getResult().get(String.valueOf(Utils.getDateTimeStamp()));
                                if (symptoms != null) {
                                    // Count the symptoms marked as present
                                    int count = 0;
                                    for (HashMap.Entry<String, Object> set :
                                            symptoms.entrySet()) {
                                        // Only Boolean entries set to true are counted, e.g.
                                        // {fever: true, cough: false, note: "x"} gives 1.
                                        if (set.getValue() instanceof Boolean) {
                                            if ((Boolean) set.getValue()) {
                                                count++;
                                            }
                                        }
                                    }
                                    tvSym.setText(count + "");

                                }
                            }
                        }
                    }
                });

    }


    private void fetchHealthDrive() {
        // A snapshot listener keeps firing on every change to the reports collection. An empty or
        // missing snapshot leaves the count untouched. It replaces the listener of an earlier call.
        if (reportsListener != null) reportsListener.remove();
        reportsListener = FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients").document(String.valueOf(QuareTro.getInstance().getUserId())).collection("reports").addSnapshotListener((value, e) -> {
            if (value != null && !value.isEmpty()) {
                if (!Utils.isListNullOrEmpty(value.getDocuments())) {
                    for (int i = 0; i < value.getDocuments().size(); i++) {
                        DocumentSnapshot documentSnapshot = value.getDocuments().get(i);
                        Reports model = documentSnapshot.toObject(Reports.class);
                        // Duplicates are detected with contains, which relies on Reports equality;
                        // entries already held are kept even if a later snapshot no longer
                        // includes them.
                        if (!reportsArrayList.contains(model)) {
                            reportsArrayList.add(model);
                        }
                    }
                    // The shown count is the size of the accumulated list, not of the latest
                    // snapshot.
                    tvReports.setText(reportsArrayList.size() + "");
                }
            }
        });
    }

    /**
     * Reloads only the one-shot vitals; the reports count is kept current by the snapshot
     * listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchLatestVitals();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops snapshot callbacks once the view is gone, since they write to tvReports.
        if (reportsListener != null) reportsListener.remove();
    }

    /**
     * Forwards a URI to the host through mListener, if one is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach keeps the fragment from calling into a host it is no
        // longer attached to.
        mListener = null;
    }

    /**
     * Logs the tap with the current tip title, then opens the symptom screen; a JSONException is
     * only printed, so navigation happens either way.
     */
    public void onSymptomCardClick(View view) {
        try {
            JSONObject eventJsonObject = new JSONObject();
            eventJsonObject.put("vitals_tip_title", title);
            AnalyticsHelper.getInstance().sendEventData("TAP_SYMPTOMS_CARD", eventJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(new Intent(getActivity(), SymptomsActivity.class));
    }

    /**
     * Passes the reports gathered so far, wrapped with Parceler under the "reports" extra, to the
     * health records screen.
     */
    public void onHealthRecordsCardClick(View view) {
        Intent intent = new Intent(getActivity(), HealthRecordsActivity.class);
        intent.putExtra("reports", Parcels.wrap(reportsArrayList));
        startActivity(intent);
    }

    /**
     * Opens the health profile screen through FragmentPlaceActivity's "health_profile" fragment
     * key.
     */
    public void onHealthProfileCardClick(View view) {
        Intent intent = new Intent(getActivity(), FragmentPlaceActivity.class);
        intent.putExtra("fragment", "health_profile");
        startActivity(intent);
    }

    /**
     * Same pattern as the symptom card, with the weight event name and screen.
     */
    public void onWeightCardClick(View view) {
        try {
            JSONObject eventJsonObject = new JSONObject();
            eventJsonObject.put("vitals_tip_title", title);
            AnalyticsHelper.getInstance().sendEventData("TAP_WEIGHT_CARD", eventJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(new Intent(getActivity(), WeightTrackerActivity.class));
    }

    /**
     * Same pattern as the symptom card, with the blood sugar event name and screen.
     */
    public void onBloodSugarCardClick(View view) {
        try {
            JSONObject eventJsonObject = new JSONObject();
            eventJsonObject.put("vitals_tip_title", title);
            AnalyticsHelper.getInstance().sendEventData("TAP_BS_CARD", eventJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(new Intent(getActivity(), BloodSugarTrackerActivity.class));
    }

    /**
     * Same pattern as the symptom card, with the blood pressure event name and screen.
     */
    public void onBloodPressureCardClick(View view) {
        try {
            JSONObject eventJsonObject = new JSONObject();
            eventJsonObject.put("vitals_tip_title", title);
            AnalyticsHelper.getInstance().sendEventData("TAP_BP_CARD", eventJsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        startActivity(new Intent(getActivity(), BloodPressureTrackerActivity.class));
    }

    /**
     * Hide and show transactions do not call onResume, so when the fragment becomes visible again
     * this repeats the setup from onViewCreated, except binding views and analytics.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Vitals Tracker");
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
            // A new random tip is drawn each time the fragment is shown.
            setUpSwitcher();
            fetchLatestVitals();
            fetchHealthDrive();
            tvPres.setText(QuareTro.getInstance().getUserName());
        }
    }


    /**
     * Interface to allow communication between this fragment and the parent activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called from onButtonPressed with the URI it receives.
         */
        void onFragmentInteraction(Uri uri);
    }
}
