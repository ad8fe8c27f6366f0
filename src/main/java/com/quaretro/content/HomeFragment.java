/*
 * Builds the home screen: a reverse-ordered Firestore feed of non-service posts for the user's
 * hospital group, a profile card for the selected family member, and cards that open services, the
 * booking dialer, and the doctor, sales and support chats. onViewCreated binds the views through
 * initUI, starts several independent Firestore reads (patient profile, booking contact, hospitals,
 * condition types) and asks ChatListPresenter for the current doctor. The doctor answer arrives in
 * showContent or showError and drives setDoctorLayout. Shared state lives mostly in the QuareTro
 * singleton and its stored "patients" list, whose doctor id and accept status choose between the
 * chat and connect panels. initUI must run before any method that touches the view fields, and the
 * presenter must be bound before connectWithDoctor is called.
 */
package com.quaretro.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.bumptech.glide.Glide;
import com.quaretro.QuareTro;
import com.quaretro.FirestoreHelper;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.analytics.FirstLaunchSuperProp;
import com.quaretro.chat.BaseFragment;
import com.quaretro.chat.ChatListPresenter;
import com.quaretro.chat.DoctorConsultationChatActivity;
import com.quaretro.chat.SalesConsultationChatActivity;
import com.quaretro.chat.SupportChatActivity;
import com.quaretro.chat.UIUpdateListener;
import com.quaretro.conditions.OnPatientSelectedListener;
import com.quaretro.conditions.PatientRecyclerViewAdapter;
import com.quaretro.misc.FragmentPlaceActivity;
import com.quaretro.models.ChatGroup;
import com.quaretro.models.Condition;
import com.quaretro.models.ConditionType;
import com.quaretro.models.GetCurrentDoctorResponse;
import com.quaretro.models.GetDoctorRequest;
import com.quaretro.models.Hospital;
import com.quaretro.models.HubDetails;
import com.quaretro.models.Mother;
import com.quaretro.models.Patient;
import com.quaretro.util.ImageUtils;
import com.quaretro.util.StringUtils;
import com.quaretro.util.Utils;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Serves as the presenter's view through UIUpdateListener and as the patient picker's callback
 * through OnPatientSelectedListener. A host activity that also implements UIUpdateListener
 * receives "reload" after a patient switch or a successful add.
 */
public class HomeFragment extends BaseFragment implements UIUpdateListener, OnPatientSelectedListener {

    private RecyclerView feed_recyclerView;
    private PostAdapter postAdapter;
    private RelativeLayout llServiceListing, llAppointments, llDocChat, llRMChat, llProfileCard, rlDocConnect, rlChatSupport;
    private LinearLayout llChat, llConnect;
    private BottomSheetDialog dialog;
    private static View view;
    private TextView tvProfileinfo, tvDoctorName, tvManageProfile, user_initial,tvProfileName;
    private ImageView user_image;
    /**
     * Connection states set by setDoctorLayout. No doctor covers an id of 0 or below and a
     * rejected request (accept status 2), pending is status 0, and connected is any other status.
     */
    private final int STATE_NO_DOCTOR = 1, STATE_ACCEPT_PENDING = 2, STATE_CONNECTED = 3;
    private int state;
    /**
     * Request code shared by the add-patient row in the picker sheet and the manage-profile
     * button; onActivityResult reloads on RESULT_OK whichever of them returned.
     */
    private static final int REQ_ADD_PATIENT = 1002;
    private ChatListPresenter chatListPresenter;
    /**
     * Host activity captured in onAttach; it stays null when the host does not implement
     * UIUpdateListener, and then a patient switch only dismisses the sheet.
     */
    private UIUpdateListener listener;
    private TextView tvConnect;
    /**
     * Filled by getHospitals and handed to the hospital picker when the user's support record has
     * no chat group yet.
     */
    private ArrayList<Hospital> hospitalList = new ArrayList<>();

    /**
     * First chat group of the support record, kept from the most recent support-card tap.
     */
    private ChatGroup selectedSupportChat;

    /**
     * Takes no arguments; every input the fragment needs comes from the QuareTro singleton and
     * Firestore.
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        // The presenter is created and bound here, before onViewCreated uses it for the first
        // doctor lookup.
        chatListPresenter = new ChatListPresenter();
        chatListPresenter.bindView(this);


        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initUI looks up every view through getView(), which returns the view only after
        // onCreateView has returned, so it runs here rather than in onCreateView.
        initUI();
        AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("VIEW_HOMELISTING_SCREEN");
        AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("VIEW_ARTICLE_LISTING_SCREEN");

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Sample Maternity");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));

        // These three reads are asynchronous and unordered with respect to each other and to the
        // doctor lookup below; each one writes its own piece of state when it completes.
        getPatientsProfile();
        getBookingContactDetails();
        getHospitals();

        QuareTro ckInstance = QuareTro.getInstance();


        // Caches the full list of condition types under the "conditions" key once the query
        // succeeds.
        fetchConditions(ckInstance);


        // A stored doctor id triggers a server refresh. With no id, the panels come from the
        // cached accept status alone: 1 shows chat, anything else shows connect. onResume also
        // issues a lookup, without the loader, so the first display makes two requests.
        if (ckInstance.getDoctorId() != 0) {
            GetDoctorRequest doctorRequest = new GetDoctorRequest();
            doctorRequest.doctor_id = QuareTro.getInstance().getDoctorId();

            // The loader is hidden in showContent or showError.
            Utils.showLoader(true, getActivity(), "Updating...");
            chatListPresenter.connectWithDoctor(doctorRequest);
        } else if (QuareTro.getInstance().getDoctorAcceptStatus() == 1) {
            llChat.setVisibility(View.VISIBLE);
            llConnect.setVisibility(View.GONE);
        } else {
            llConnect.setVisibility(View.VISIBLE);
            llChat.setVisibility(View.GONE);
        }
        FirestoreRecyclerOptions<FeedModel> options = getFeedModelFirestoreRecyclerOptions();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout places item 0 at the bottom, so with ascending timestamps the newest post
        // appears at the top of the list.
        linearLayoutManager.setReverseLayout(true);
        feed_recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter is built and started only while the field is null. onDestroyView stops it
        // and clears the field, so a recreated view gets a new, listening adapter.
        if (postAdapter == null) {
            postAdapter = new PostAdapter(options, getActivity(), false);
            feed_recyclerView.setAdapter(postAdapter);
            postAdapter.startListening();
        }

        // Click handlers are attached here because initUI has already set every field they use.
        viewServiceListing();
        createAppointments();
        openDoctorChat();
        openSalesChat();
        connectToDoctor();
        openSupportLeadsChat();
    }

    /**
     * Builds the list locally and stores it only when the query returns at least one document. On
     * failure or an empty collection, the previously stored list is left as it was.
     */
    private void fetchConditions(QuareTro ckInstance) {
        ArrayList<ConditionType> conditions = new ArrayList<>();

        FirestoreHelper.getInstance().getConditions().get().addOnSuccessListener(conditionSnapshot -> {
            if (!conditionSnapshot.isEmpty()) {
                if (!Utils.isListNullOrEmpty(conditionSnapshot.getDocuments())) {
                    for (DocumentSnapshot snapshot : conditionSnapshot.getDocuments()) {
                        ConditionType conditionType = snapshot.toObject(ConditionType.class);
                        conditions.add(conditionType);
                    }
                    ckInstance.writeConditionTypeList(getActivity(), "conditions", conditions);
                    Log.e("Conditions", conditions.toString());
                }
            }
        }).addOnFailureListener(e -> {
            e.printStackTrace();
            Log.e("Error", "could not fetch conditions");
        });
    }

    private void getHospitals() {


        // The list fills asynchronously and is refilled on every view creation. A support tap
        // before this query finishes passes whatever has arrived so far, possibly nothing.
        FirestoreHelper.getInstance().getHospitalList(QuareTro.getInstance().getHospGroupId()).get().addOnSuccessListener(hospitalsSnapshot -> {
            // Clearing first keeps repeated view creations from appending duplicate hospitals.
            hospitalList.clear();
            if (!hospitalsSnapshot.isEmpty()) {
                for (DocumentSnapshot snapshot : hospitalsSnapshot.getDocuments()) {
                    Hospital hospital = snapshot.toObject(Hospital.class);
                    hospitalList.add(hospital);
                }
            }
        });
    }

    /**
     * An empty or missing stored list is built by migratePatientToFamily. Otherwise each member
     * marked selected has its condition refreshed from Firestore.
     */
    private void getPatientsProfile() {
        if (Utils.isListNullOrEmpty(QuareTro.getInstance().readPatientList(getActivity(), "patients"))) {
            migratePatientToFamily();
        } else {
            ArrayList<Patient> patientList = QuareTro.getInstance().readPatientList(getActivity(), "patients");
            for (Patient patient : patientList) {
                if (patient.selected) {
                    fetchMedicalCondition(patient);
                }
            }
        }
    }

    /**
     * Queries patient documents for the singleton's current user id, not for the passed patient.
     * Each returned document that has a medical condition is copied onto the passed patient and
     * redraws the card, so with several documents the last one wins. A document without a
     * condition, an empty result or any exception falls back to migratePatientToFamily.
     */
    private void fetchMedicalCondition(Patient patient) {
        FirestoreHelper.getInstance().getPatientInfo(QuareTro.getInstance().getUserId()).get().addOnSuccessListener(snapshot -> {
            if (!snapshot.isEmpty()) {
                List<DocumentSnapshot> patientList = snapshot.getDocuments();
                try {
                    for (DocumentSnapshot documentSnapshot : patientList) {
                        Patient patientData = documentSnapshot.toObject(Patient.class);
                        Log.e("Condition", patientData.medical_condition.toString());
                        if (patientData.medical_condition != null) {
                            patient.profile_pic_url = patientData.profile_pic_url;
                            patient.medical_condition = patientData.medical_condition;
                            // A stored condition_state from the document is used as is. Otherwise
                            // it is derived from the active patient's condition_id: 1 or below
                            // gives "pregnant", 3 gives "ttc", 2 gives "born", and any other id
                            // leaves the state unchanged.
                            if (patientData.condition_state != null) {
                                QuareTro.getInstance().setConditionState(patientData.condition_state);
                            } else {
                                if (QuareTro.getInstance().getPatient(getActivity()).condition_id <= 1) {
                                    QuareTro.getInstance().setConditionState("pregnant");
                                } else if (QuareTro.getInstance().getPatient(getActivity()).condition_id == 3) {
                                    QuareTro.getInstance().setConditionState("ttc");
                                } else if (QuareTro.getInstance().getPatient(getActivity()).condition_id == 2) {
                                    QuareTro.getInstance().setConditionState("born");
                                }
                            }
                            updatePatientSnippet(patient);
                        } else {
                            migratePatientToFamily();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    migratePatientToFamily();
                }

            } else {
                migratePatientToFamily();
            }

        });
    }

    /**
     * Repairs the stored family list. With no list, it creates one selected member from the
     * singleton's user fields with a pregnancy condition (id 1) and saves it. Otherwise each
     * member with condition id 1 and no condition object gets a pregnancy condition built from its
     * own last period date, each selected member redraws the card, and the list is saved back.
     */
    private void migratePatientToFamily() {
        ArrayList<Patient> patientList = QuareTro.getInstance().readPatientList(getActivity(), "patients");

        if (Utils.isListNullOrEmpty(patientList)) {
            ArrayList<Patient> familyList = new ArrayList<>();

            Patient patient = new Patient();
            ConditionType conditionType = new ConditionType();
            conditionType.condition_id = 1;
            conditionType.name = "Pregnancy";
            Condition condition = new Condition();
            condition.last_period_date = QuareTro.getInstance().getLastPeriodDate();
            condition.conditionType = conditionType;
            condition.condition_id = 1;
            // The only member is marked selected, so the next getPatientsProfile call refreshes it
            // from Firestore.
            patient.selected = true;
            patient.condition_id = 1;
            patient.medical_condition = condition;
            patient.name = QuareTro.getInstance().getUserName();
            patient.token = QuareTro.getInstance().getAccessToken();
            patient.user_id = QuareTro.getInstance().getUserId();
            patient.last_period_date = QuareTro.getInstance().getLastPeriodDate();

            familyList.add(patient);
            QuareTro.getInstance().writePatientList(getActivity(), "patients", familyList);

            updatePatientSnippet(patient);
        } else {
            for (Patient patient : patientList) {
                if (patient.medical_condition == null && patient.condition_id == 1) {
                    ConditionType conditionType = new ConditionType();
                    conditionType.condition_id = 1;
                    conditionType.name = "Pregnancy";
                    Condition condition = new Condition();
                    condition.last_period_date = patient.last_period_date;
                    condition.conditionType = conditionType;
                    condition.condition_id = 1;
                    patient.medical_condition = condition;
                }
                if (patient.selected) {
                    updatePatientSnippet(patient);
                }
            }
            // Written back on every call with a non-empty list, whether or not any member was
            // changed.
            QuareTro.getInstance().writePatientList(getActivity(), "patients", patientList);
        }
    }


    /**
     * On each tap, reads the user's support record. Its first chat group opens that chat directly,
     * and a record with no groups opens the hospital picker. A missing record or a null mapping
     * does nothing, and a failed read has no listener.
     */
    private void openSupportLeadsChat() {
        rlChatSupport.setOnClickListener(v -> {

            AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("TAP_CHAT_RM_CARD");

            FirestoreHelper.getInstance().getSupportChatLine(QuareTro.getInstance().getUserId()).get().addOnSuccessListener(supportChatSnapshot -> {
                if (supportChatSnapshot.exists()) {
                    Mother mother = supportChatSnapshot.toObject(Mother.class);
                    if (mother != null) {
                        if (!Utils.isListNullOrEmpty(mother.chat_groups)) {

                            // Only index 0 is used; any further groups in the record are not
                            // offered here.
                            selectedSupportChat = mother.chat_groups.get(0);

                            Intent intent = new Intent(getActivity(), SupportChatActivity.class);
                            intent.putExtra("hospital_id", selectedSupportChat.hospital_id);
                            intent.putExtra("hospital_name", selectedSupportChat.hospital_name);
                            intent.putExtra("chat_id", selectedSupportChat.chat_id);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(getActivity(), FragmentPlaceActivity.class);
                            intent.putExtra("fragment", "hospital_list");
                            // Parcels.wrap takes hospitalList as it stands at tap time; the list
                            // may still be filling from getHospitals.
                            intent.putExtra("hospitals", Parcels.wrap(hospitalList));
                            startActivity(intent);

                        }
                    }
                }
            });

        });
    }

    private void connectToDoctor() {
        // Accept status 1 opens the chat host. Any other status, including pending (0) or rejected
        // (2), opens the welcome flow.
        rlDocConnect.setOnClickListener(v -> {

            AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("TAP_CONNECT_DOC_CARD");
            if (QuareTro.getInstance().getDoctorAcceptStatus() == 1) {
                Intent intent = new Intent(getActivity(), FragmentPlaceActivity.class);
                intent.putExtra("fragment", "chat");
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), FragmentPlaceActivity.class);
                intent.putExtra("fragment", "welcome");
                startActivity(intent);
            }

        });
    }

    private void openSalesChat() {
        // Passes the cached doctor id and name as extras; with no doctor cached, the id is 0.
        llRMChat.setOnClickListener(v -> {
            AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("TAP_CHAT_RM_CARD");
            Intent intent = new Intent(getActivity(), SalesConsultationChatActivity.class);
            intent.putExtra("doctor_id", QuareTro.getInstance().getDoctorId());
            intent.putExtra("doctor_name", QuareTro.getInstance().getDoctorName());
            startActivity(intent);
        });
    }

    private void openDoctorChat() {
        llDocChat.setOnClickListener(v -> {
            AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("TAP_CHAT_DOCTOR_CARD");
            Intent intent = new Intent(getActivity(), DoctorConsultationChatActivity.class);
            intent.putExtra("doctor_id", QuareTro.getInstance().getDoctorId());
            intent.putExtra("doctor_name", QuareTro.getInstance().getDoctorName());
            startActivity(intent);
        });
    }

    private void createAppointments() {
        // Opens the dialer prefilled with the number cached by getBookingContactDetails. If no
        // number is cached, the tap only records the analytics event.
        llAppointments.setOnClickListener(v -> {
            AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("TAP_BOOK_APPOINTMENT_CARD");
            String bookingContact = QuareTro.getInstance().getBookingContactNumber();
            if (bookingContact != null) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", bookingContact, null));
                startActivity(dialIntent);
            }

        });
    }

    private void viewServiceListing() {
        llServiceListing.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ServiceListingActivity.class);
            startActivity(intent);
            AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("TAP_VIEW_SERVICES_CARD");
        });
    }

    /**
     * Called from every branch of setDoctorLayout. Accept status 1 shows the chat panel; otherwise
     * the connect panel is shown and its header starts rotating. It then reloads the patient
     * profile, so each doctor lookup also triggers a patient refresh.
     */
    private void showChatsOnConnection() {
        if (QuareTro.getInstance().getDoctorAcceptStatus() == 1) {
            llChat.setVisibility(View.VISIBLE);
            llConnect.setVisibility(View.GONE);
        } else {
            llConnect.setVisibility(View.VISIBLE);
            llChat.setVisibility(View.GONE);
            setUpSwitcher();
        }

        getPatientsProfile();

    }

    // Keeps cross-fading the support header, showing a random header text each time it fades in.
    private void setUpSwitcher() {
        final TextView supportHeader = getView().findViewById(R.id.tvSupportHeader);
        // fadeIn runs alpha from 1 to 0, hiding the header, and fadeOut runs from 0 to 1, showing
        // it. Each animation's end listener starts the other, so the header loops between hidden
        // and shown.
        Animation fadeIn = new AlphaAnimation(1, 0);
        Animation fadeOut = new AlphaAnimation(0, 1);
        supportHeader.startAnimation(fadeIn);
        supportHeader.startAnimation(fadeOut);
        fadeIn.setDuration(900);
        fadeIn.setFillAfter(true);
        fadeOut.setDuration(900);
        fadeOut.setFillAfter(true);
        // fadeIn has no offset, so fadeOut waits 800 ms before animating and the header stays
        // hidden for that gap. With 900 ms durations, one cycle takes about 900 + 800 + 900 = 2600
        // ms.
        fadeOut.setStartOffset(fadeIn.getStartOffset() + 800);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                supportHeader.startAnimation(fadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                supportHeader.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

                TextView textView = getView().findViewById(R.id.tvSupportHeader);
                // The draw gives an index from 0 to 6. If the array has fewer than 7 entries,
                // indices past its end keep the previous text; with 5 entries, draws of 5 or 6
                // leave the header unchanged.
                String[] fixedHeaders = getResources().getStringArray(R.array.chat_cm_choice_values);
                int min = 0;
                int max = 7;

                Random r = new Random();
                int headerIndex = r.nextInt(max - min) + min;
                if (headerIndex < fixedHeaders.length) {
                    textView.setText(fixedHeaders[headerIndex]);
                }

            }
        });
        supportHeader.startAnimation(fadeOut);
    }


    /**
     * Stores the current week and day, derived from the patient's last period date with a zero
     * offset, then redraws the profile card. Any exception is printed and stops drawing at that
     * point, leaving earlier updates on screen.
     */
    private void updatePatientSnippet(Patient patient) {
        try {
            QuareTro.getInstance().setCurrentWeek(Utils.getCurrentWeek(Utils.getDueDate(patient.last_period_date, 0, getActivity()), getActivity()));
            QuareTro.getInstance().setCurrentDay(Utils.getDays(Utils.getDueDate(patient.last_period_date, 0, getActivity()), getActivity()));

            String subheader = StringUtils.getConditionInformation(patient, getActivity());
            tvProfileinfo.setText(subheader);
            tvProfileName.setText(QuareTro.getInstance().getUserName());
            user_initial.setText(StringUtils.getInitial(QuareTro.getInstance().getUserName()));

            // Connected (status 1) shows "Dr." plus the cached name and uses the padded avatar and
            // tip-card backgrounds; other statuses hide the name and use the plain styles.
            if (QuareTro.getInstance().getDoctorAcceptStatus() == 1) {
                tvDoctorName.setVisibility(View.VISIBLE);
                tvDoctorName.setText("Dr. " + QuareTro.getInstance().getDoctorName());
                user_initial.setBackground(getResources().getDrawable(R.drawable.circular_app_color_padding));
                llProfileCard.setBackground(getResources().getDrawable(R.drawable.daily_tip_card));
            } else {
                user_initial.setBackground(getResources().getDrawable(R.drawable.circular_app_color));
                tvDoctorName.setVisibility(View.GONE);
                llProfileCard.setBackground(getResources().getDrawable(R.drawable.prescription_card));
            }

            // A non-empty picture URL swaps the initial badge for the image loaded by Glide.
            if (!StringUtils.isNullOrEmpty(patient.profile_pic_url)) {
                user_initial.setVisibility(View.GONE);
                user_image.setVisibility(View.VISIBLE);
                Glide.with(getActivity())
                        .load(patient.profile_pic_url)
                        .into(user_image);
            } else {
                user_initial.setVisibility(View.VISIBLE);
                user_image.setVisibility(View.GONE);
            }

            // The button follows the active patient's condition id (from getPatient, not the
            // passed patient) and the stored condition state. Ids 1 and below offer Delivered, 3
            // offers Conceived, and other ids hide the button. A state equal to the target
            // ("delivered" or "conceived", any case) shows it as done and disables it.
            if (QuareTro.getInstance().getPatient(getActivity()).condition_id <= 1) {
                if (Utils.isNullOrEmpty(QuareTro.getInstance().getConditionState())) {
                    tvManageProfile.setText("Mark as Delivered");
                    tvManageProfile.setBackground(getResources().getDrawable(R.drawable.rectangle_app_white_border));
                    tvManageProfile.setPadding(ImageUtils.dpToPx(8), ImageUtils.dpToPx(8), ImageUtils.dpToPx(8), ImageUtils.dpToPx(8));
                } else if (QuareTro.getInstance().getConditionState().equalsIgnoreCase("delivered")) {
                    tvManageProfile.setText("Delivered");
                    tvManageProfile.setEnabled(false);
                    tvManageProfile.setBackground(getResources().getDrawable(R.drawable.rectangle_app_white));
                    tvManageProfile.setTextColor(getResources().getColor(R.color.colorPrimary));
                    tvManageProfile.setPadding(ImageUtils.dpToPx(8), ImageUtils.dpToPx(8), ImageUtils.dpToPx(8), ImageUtils.dpToPx(8));
                } else {
                    tvManageProfile.setBackground(getResources().getDrawable(R.drawable.rectangle_app_white_border));
                    tvManageProfile.setPadding(ImageUtils.dpToPx(8), ImageUtils.dpToPx(8), ImageUtils.dpToPx(8), ImageUtils.dpToPx(8));
                    tvManageProfile.setText("Mark as Delivered");
                }
            } else if (QuareTro.getInstance().getPatient(getActivity()).condition_id == 3) {
                if (Utils.isNullOrEmpty(QuareTro.getInstance().getConditionState())) {
                    tvManageProfile.setText("Mark as Conceived");
                    tvManageProfile.setBackground(getResources().getDrawable(R.drawable.rectangle_app_white_border));
                    tvManageProfile.setPadding(ImageUtils.dpToPx(8), ImageUtils.dpToPx(8), ImageUtils.dpToPx(8), ImageUtils.dpToPx(8));
                } else if (QuareTro.getInstance().getConditionState().equalsIgnoreCase("conceived")) {
                    tvManageProfile.setText("Conceived");
                    tvManageProfile.setEnabled(false);
                    tvManageProfile.setBackground(getResources().getDrawable(R.drawable.rectangle_app_white));
                    tvManageProfile.setTextColor(getResources().getColor(R.color.colorPrimary));
                    tvManageProfile.setPadding(ImageUtils.dpToPx(8), ImageUtils.dpToPx(8), ImageUtils.dpToPx(8), ImageUtils.dpToPx(8));
                } else {
                    tvManageProfile.setText("Mark as Conceived");
                    tvManageProfile.setBackground(getResources().getDrawable(R.drawable.rectangle_app_white_border));
                    tvManageProfile.setPadding(ImageUtils.dpToPx(8), ImageUtils.dpToPx(8), ImageUtils.dpToPx(8), ImageUtils.dpToPx(8));
                }
            } else {
                tvManageProfile.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void getBookingContactDetails() {
        // Reads the hub document keyed by the hospital group id and caches the first appointment
        // number. An absent document or an empty appointment list keeps whatever number was cached
        // before.
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("hospitals_hub").document(String.valueOf(QuareTro.getInstance().getHospGroupId())).get().addOnSuccessListener(documentSnapshot -> {
            if (documentSnapshot.exists()) {
                HubDetails details = documentSnapshot.toObject(HubDetails.class);
                if (!Utils.isListNullOrEmpty(details.services.appointment)) {
                    QuareTro.getInstance().setBookingContactNumber(details.services.appointment.get(0));
                }
            }
        });
    }

    /**
     * Feed query: posts for the user's hospital group that are not services, oldest first. If
     * building the ordered query throws, the same two filters are retried without ordering.
     */
    private FirestoreRecyclerOptions<FeedModel> getFeedModelFirestoreRecyclerOptions() {
        try {
            Query query = FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("sdk_feed")
                    .whereEqualTo("hospital_group_id", Long.valueOf(QuareTro.getInstance().getHospGroupId()))
                    .whereEqualTo("is_service", false)
                    .orderBy("timestamp", Query.Direction.ASCENDING);
            return new FirestoreRecyclerOptions.Builder<FeedModel>()
                    .setQuery(query, FeedModel.class)
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            Query query = FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("sdk_feed")
                    .whereEqualTo("hospital_group_id", Long.valueOf(QuareTro.getInstance().getHospGroupId()))
                    .whereEqualTo("is_service", false);
            return new FirestoreRecyclerOptions.Builder<FeedModel>()
                    .setQuery(query, FeedModel.class)
                    .build();
        }
    }

    /**
     * Binds every view field the rest of the fragment uses. Avatar taps open the patient picker,
     * and the manage button opens the patient-detail screen for a result.
     */
    private void initUI() {
        feed_recyclerView = getView().findViewById(R.id.feed_recyclerView);
        llServiceListing = getView().findViewById(R.id.llServiceListing);
        llAppointments = getView().findViewById(R.id.llAppointments);
        llDocChat = getView().findViewById(R.id.lldocChat);
        llRMChat = getView().findViewById(R.id.llChatRm);
        llChat = getView().findViewById(R.id.llChat);
        llConnect = getView().findViewById(R.id.connectState);
        rlDocConnect = getView().findViewById(R.id.connectDoc);
        rlChatSupport = getView().findViewById(R.id.chatSupport);
        tvConnect = getView().findViewById(R.id.tvHeader);
        tvProfileName = getView().findViewById(R.id.tvProfileName);
        tvProfileinfo = getView().findViewById(R.id.tvProfileinfo);
        tvDoctorName = getView().findViewById(R.id.tvDoctorName);
        tvManageProfile = getView().findViewById(R.id.tvManageProfile);
        llProfileCard = getView().findViewById(R.id.llProfileCard);
        user_initial = getView().findViewById(R.id.user_initial);
        user_image = getView().findViewById(R.id.user_image);

        user_initial.setOnClickListener(view -> showDialog(getActivity()));
        user_image.setOnClickListener(view -> showDialog(getActivity()));

        tvManageProfile.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), FragmentPlaceActivity.class);
            intent.putExtra("fragment", "add_patient_detail");
            intent.putExtra("source_home", true);
            // Condition ids 1 and below ("Mark as Delivered", as the button shows) and 3 send a reason extra.
            if (QuareTro.getInstance().getPatient(getActivity()).condition_id <= 1) {
                intent.putExtra("reason", "delivered");
            } else if (QuareTro.getInstance().getPatient(getActivity()).condition_id == 3) {
                intent.putExtra("reason", "conceived");
            }

            // The result returns through onActivityResult, which asks the host to reload on
            // RESULT_OK.
            startActivityForResult(intent, REQ_ADD_PATIENT);
        });
    }

    /**
     * Shows a bottom sheet listing the stored family members; an empty or missing list shows
     * nothing. Picking a member calls onListFragmentInteraction on this fragment, and the add row
     * opens the add-patient flow for a result.
     */
    public void showDialog(Activity activity) {

        if (!Utils.isListNullOrEmpty(QuareTro.getInstance().readPatientList(getActivity(), "patients"))) {
            ArrayList<Patient> patientList = QuareTro.getInstance().readPatientList(getActivity(), "patients");
            // Kept in the field so onListFragmentInteraction can dismiss the sheet after a
            // selection.
            dialog = new BottomSheetDialog(activity);
            dialog.setCancelable(true);
            dialog.setTitle("Tap to select one");
            dialog.setContentView(R.layout.dialog_listview_patients);
            Button btndialog = dialog.findViewById(R.id.btndialog);
            btndialog.setOnClickListener(v -> dialog.dismiss());
            RelativeLayout rlAdd = dialog.findViewById(R.id.rlAdd);
            rlAdd.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), FragmentPlaceActivity.class);
                intent.putExtra("fragment", "add_patient");
                intent.putExtra("source_home", true);
                startActivityForResult(intent, REQ_ADD_PATIENT);
                dialog.dismiss();
            });
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            RecyclerView recyclerView = dialog.findViewById(R.id.recyclerViewPatients);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(new PatientRecyclerViewAdapter(patientList, this, getActivity()));

            dialog.show();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        postAdapter.stopListening();
        postAdapter = null;
    }

    @Override
    public void showLoading(boolean isLoading) {

    }

    @Override
    public void showContent(Object response) {
        Utils.hideLoader();
        QuareTro ccKit = QuareTro.getInstance();


        if (response instanceof GetCurrentDoctorResponse) {
            GetCurrentDoctorResponse doctorResponse = (GetCurrentDoctorResponse) response;
            if (!doctorResponse.success) {
                ccKit.setDoctorName(null);
                ccKit.setDoctorAcceptStatus(0);
                ccKit.setDoctorId(0);
                ccKit.setDoctorChatId(null);
                ccKit.setDoctorProfilePic(null);
                setDoctorLayout(null);
            } else {
                // A successful response must hold at least one doctor, or get(0) throws.
                ccKit.setDoctorName(doctorResponse.doctors.get(0).name);
                ccKit.setDoctorAcceptStatus(doctorResponse.doctors.get(0).doctor_accept_status);
                ccKit.setDoctorId(doctorResponse.doctors.get(0).doctor_id);
                ccKit.setDoctorProfilePic(doctorResponse.doctors.get(0).profile_pic_url);
                ccKit.setDoctorChatId(doctorResponse.doctors.get(0).patient_chat_id);
                if(doctorResponse.doctors.get(0).hospital!=null) {
                    ccKit.setHospitalId(doctorResponse.doctors.get(0).hospital.hospital_id);
                    ccKit.setHospitalName(doctorResponse.doctors.get(0).hospital.name);
                }

                // Super properties carry the connected doctor and hospital only when the status is
                // 1, and the hospital fields only when a hospital is present. The patient alias
                // name is set for every successful response.
                FirstLaunchSuperProp firstLaunchSuperProp = new FirstLaunchSuperProp();
                if (doctorResponse.doctors.get(0).doctor_accept_status == 1) {

                    firstLaunchSuperProp.connected_doctor_name = doctorResponse.doctors.get(0).name;
                    if(doctorResponse.doctors.get(0).hospital!=null) {
                        firstLaunchSuperProp.connected_hospital_id = doctorResponse.doctors.get(0).hospital.hospital_id+"";
                        firstLaunchSuperProp.connected_hospital_name = doctorResponse.doctors.get(0).hospital.name;
                        firstLaunchSuperProp.connected_doctor_code = doctorResponse.doctors.get(0).refer_code + doctorResponse.doctors.get(0).hospital.short_code;
                    }
                }
                firstLaunchSuperProp.patient_full_name = QuareTro.getInstance().getUserAliasName();
                AnalyticsHelper.getInstance().setSuperProperties(firstLaunchSuperProp);

                // setDoctorLayout reads the values just cached in the singleton, not the response,
                // to pick the state.
                setDoctorLayout(doctorResponse);

            }
        }


    }

    @Override
    public void showError(Throwable e) {
        Utils.hideLoader();
        setDoctorLayout(null);
        e.printStackTrace();
    }

    /**
     * Maps the cached doctor id and accept status to a state. An id of 0 or below means no doctor,
     * status 0 means pending, status 2 is a rejection that is reported to analytics, and any other
     * status counts as connected. Each branch calls showChatsOnConnection, which picks the panel
     * and reloads the patient.
     */
    private void setDoctorLayout(GetCurrentDoctorResponse doctorResponse) {
        QuareTro ccKit = QuareTro.getInstance();
        if (ccKit.getDoctorId() <= 0) {
            state = STATE_NO_DOCTOR;
            tvConnect.setText("Connect with Doctor");
            showChatsOnConnection();
        } else if (ccKit.getDoctorAcceptStatus() == 0) {
            state = STATE_ACCEPT_PENDING;
            FirstLaunchSuperProp firstLaunchSuperProp = new FirstLaunchSuperProp();
            firstLaunchSuperProp.doctor_connection_status = "requested";
            AnalyticsHelper.getInstance().setSuperProperties(firstLaunchSuperProp);
            tvConnect.setText("Request sent to Dr." + QuareTro.getInstance().getDoctorName());
            showChatsOnConnection();
            AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("VIEW_REQUEST_PENDING_SCREEN");

        } else if (ccKit.getDoctorAcceptStatus() == 2) {
            state = STATE_NO_DOCTOR;
            tvConnect.setText("Connect with Doctor");
            showChatsOnConnection();
            FirstLaunchSuperProp firstLaunchSuperProp = new FirstLaunchSuperProp();
            firstLaunchSuperProp.doctor_connection_status = "rejected";
            AnalyticsHelper.getInstance().setSuperProperties(firstLaunchSuperProp);
            // When reached from showError, the response is null, so the event carries only the
            // cached doctor name.
            sendConnectionRejected(doctorResponse);
        } else {
            state = STATE_CONNECTED;
            showChatsOnConnection();
            FirstLaunchSuperProp firstLaunchSuperProp = new FirstLaunchSuperProp();
            firstLaunchSuperProp.doctor_connection_status = "accepted";
            AnalyticsHelper.getInstance().setSuperProperties(firstLaunchSuperProp);
            AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("DOCTOR_CONNECTION_ACCEPTED");
        }
    }

    /**
     * Sends the rejection event with the refer code when a response is available; a JSON error is
     * only printed.
     */
    private void sendConnectionRejected(GetCurrentDoctorResponse doctorResponse) {
        try {
            JSONObject jsonObject = new JSONObject();
            if(doctorResponse!=null){
                jsonObject.put("requested_doctor_code",doctorResponse.doctors.get(0).refer_code);
            }
            jsonObject.put("requested_doctor_name",QuareTro.getInstance().getDoctorName());
            AnalyticsHelper.getInstance().sendEventData("DOCTOR_CONNECTION_REJECTED", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the doctor on every resume, even with id 0 when none is cached. The answer
        // again lands in showContent or showError, which redraws the panels.
        GetDoctorRequest doctorRequest = new GetDoctorRequest();
        doctorRequest.doctor_id = QuareTro.getInstance().getDoctorId();
        chatListPresenter.connectWithDoctor(doctorRequest);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host implementing UIUpdateListener is kept; any other host leaves listener null.
        if (context instanceof UIUpdateListener) {
            listener = (UIUpdateListener) context;
        }
    }

    @Override
    public void onListFragmentInteraction(Patient item) {
        if (listener != null) {

            QuareTro.getInstance().setAccessToken(item.token);
            QuareTro.getInstance().setUserId(item.user_id);
            QuareTro.getInstance().setUserName(item.name);
            QuareTro.getInstance().setLastPeriodDate(item.last_period_date);
            QuareTro.getInstance().setConditionID(item.condition_id);

            ArrayList<Patient> patientList = QuareTro.getInstance().readPatientList(getActivity(), "patients");

            for (Patient p : patientList) {
                if (p.user_id == item.user_id) {
                    p.selected = true;
                } else {
                    p.selected = false;
                }
            }
            QuareTro.getInstance().writePatientList(getActivity(), "patients", patientList);

            listener.showContent("reload");
        }
        // The sheet is dismissed even when no host listener exists.
        dialog.dismiss();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Sample Maternity");
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        }

        // The presenter field is replaced with a fresh instance rather than reused.
        this.chatListPresenter = new ChatListPresenter();
         this.chatListPresenter.bindView(this);

        GetDoctorRequest doctorRequest = new GetDoctorRequest();
        doctorRequest.doctor_id = QuareTro.getInstance().getDoctorId();
        chatListPresenter.connectWithDoctor(doctorRequest);

        getPatientsProfile();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            listener.showContent("reload");
        }
    }
}
