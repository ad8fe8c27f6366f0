/*
 * Builds the chat tab's start screen, which offers different actions depending on whether the user
 * has a doctor, has a pending request, was rejected or is connected. onResume sends the cached
 * doctor id to the presenter, which is bound to this fragment as its UIUpdateListener. showContent
 * or showError then writes the doctor fields into the QuareTro singleton, and setDoctorLayout
 * picks visibilities from those cached values rather than from the response. onViewCreated wires
 * the buttons, starts a live reports listener and a one-shot hospital list load, and both fill
 * lists that button taps read later. initUI must run before any setDoctorLayout call, because it
 * fills the view fields that method touches.
 */
package com.quaretro.misc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import quaretro.com.quaretro.R;

import com.quaretro.QuareTro;
import com.quaretro.FirestoreHelper;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.analytics.FirstLaunchSuperProp;
import com.quaretro.chat.AddDoctorCodeActivity;
import com.quaretro.chat.BaseFragment;
import com.quaretro.chat.ChatListPresenter;
import com.quaretro.chat.SupportChatActivity;
import com.quaretro.chat.UIUpdateListener;
import com.quaretro.medicalrecords.HealthRecordsActivity;
import com.quaretro.models.ChatGroup;
import com.quaretro.models.GetCurrentDoctorResponse;
import com.quaretro.models.GetDoctorRequest;
import com.quaretro.models.Hospital;
import com.quaretro.models.Mother;
import com.quaretro.models.Reports;
import com.quaretro.util.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class WelcomeFragment extends BaseFragment implements UIUpdateListener {

    Button btnConnect;
    /**
     * Created and bound in onCreate and unbound in onDestroy, so it outlives individual views of
     * this fragment.
     */
    private ChatListPresenter chatListPresenter;
    private Button btnRM;
    private Button btnUpdateHealthRecords;
    private Button btnMedicalProfile;
    private RelativeLayout rlconnect;
    private LinearLayout llBanner;
    /**
     * The host activity, held only when it implements UIUpdateListener. It stays null otherwise,
     * which the connected branch of setDoctorLayout checks for.
     */
    private UIUpdateListener listener;
    private ProgressBar progressBar;
    private final int STATE_NO_DOCTOR = 1;
    private final int STATE_ACCEPT_PENDING = 2;
    private final int STATE_CONNECTED = 3;
    /**
     * Records which of the three branches setDoctorLayout last chose. The rejected case is stored
     * as STATE_NO_DOCTOR.
     */
    private int state;
    private static View view;
    /**
     * Filled by the hospital query in onViewCreated and handed to the hospital picker when the
     * user has no support chat yet.
     */
    private ArrayList<Hospital> hospitalList = new ArrayList<>();
    private ChatGroup selectedSupportChat;
    /**
     * Kept current by the snapshot listener in fetchHealthDrive. The health-records button passes
     * it on as a Parcels wrapper.
     */
    private ArrayList<Reports> reportsArrayList = new ArrayList<>();
    private Snackbar snackbar;
    /**
     * Held so onDestroyView can detach the reports listener, which stops callbacks into a fragment
     * whose view is gone.
     */
    private ListenerRegistration reportsRegistration;

    public WelcomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatListPresenter = new ChatListPresenter();
        chatListPresenter.bindView(this);
        QuareTro.getInstance();
    }

    /**
     * The argument bundle is empty. It is set only so the fragment carries a non-null arguments
     * object.
     */
    public static WelcomeFragment newInstance() {
        Bundle args = new Bundle();

        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title and action bar colour are set here for the first display. onHiddenChanged
        // repeats this when the fragment is shown again without a new view.
        View view
                = LayoutInflater.from(getActivity()).inflate(R.layout.layout_welcome_text, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Chat");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        return view;

    }

    private void initUI() {
        // Looks views up through getView(), so this works only after onCreateView has returned,
        // which is why onViewCreated calls it.
        btnConnect = getView().findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(v -> {
            AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("TAP_CONNECTWITH_DOCTOR");
            Intent intent = new Intent(getActivity(), AddDoctorCodeActivity.class);
            startActivity(intent);
        });
        btnRM = getView().findViewById(R.id.btnRM);
        btnRM.setOnClickListener(v -> {
            AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("TAP_CHAT_RM_CARD");
            // Reads the user's support chat document on each tap. If the document does not exist
            // or cannot be mapped to Mother, the tap has no visible effect.
            FirestoreHelper
                    .getInstance()
                    .getSupportChatLine(QuareTro.getInstance().getUserId())
                    .get()
                    .addOnSuccessListener(documentSnapshot -> {
                        if (documentSnapshot.exists()) {
                            Mother mother = documentSnapshot.toObject(Mother.class);
                            if (mother != null) {
                                if (!Utils.isListNullOrEmpty(mother.chat_groups)) {
                                    // Only the first chat group is opened, and its hospital id,
                                    // name and chat id go to the chat screen as extras.
                                    selectedSupportChat = mother.chat_groups.get(0);
                                    Intent intent = new Intent(getActivity(), SupportChatActivity.class);
                                    intent.putExtra("hospital_id", selectedSupportChat.hospital_id);
                                    intent.putExtra("hospital_name", selectedSupportChat.hospital_name);
                                    intent.putExtra("chat_id", selectedSupportChat.chat_id);
                                    startActivity(intent);
                                } else {
                                    // With no support chat group, the user is sent to pick a
                                    // hospital from hospitalList as it stands at this moment.
                                    Intent intent = new Intent(getActivity(), FragmentPlaceActivity.class);
                                    intent.putExtra("fragment", "hospital_list");
                                    intent.putExtra("hospitals", Parcels.wrap(hospitalList));
                                    startActivity(intent);
                                }
                            }
                        }
                    });
        });
        btnUpdateHealthRecords = getView().findViewById(R.id.btnhealthrecords);
        btnUpdateHealthRecords.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), HealthRecordsActivity.class);
            // reportsArrayList is read at tap time, so the records screen receives whatever the
            // listener last delivered.
            intent.putExtra("reports", Parcels.wrap(reportsArrayList));
            startActivity(intent);

        });

        btnMedicalProfile = getView().findViewById(R.id.btnMedicalProfile);
        btnMedicalProfile.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), FragmentPlaceActivity.class);
            intent.putExtra("fragment", "health_profile");
            startActivity(intent);
        });
        progressBar = getView().findViewById(R.id.progressBar);
        rlconnect = getView().findViewById(R.id.rlconnect);
        llBanner = getView().findViewById(R.id.llbanner);
    }

    /**
     * The reports are read by the health-records button at tap time, so that screen gets whatever
     * the latest snapshot delivered. The listener is removed in onDestroyView.
     */
    private void fetchHealthDrive() {
        reportsRegistration = FirebaseFirestore.getInstance(QuareTro.firebaseApp)
                .collection("patients")
                .document(String.valueOf(QuareTro.getInstance().getUserId()))
                .collection("reports")
                .addSnapshotListener((snapshotQuery, e) -> {
                    // Each snapshot carries the full result set, so rebuild the list
                    if (snapshotQuery != null) {
                        // The list is cleared only when a snapshot arrives. A call that carries
                        // just an error leaves the previous reports in place.
                        reportsArrayList.clear();
                    }
                    if ((snapshotQuery != null) && (!snapshotQuery.isEmpty()) && (!Utils.isListNullOrEmpty(snapshotQuery.getDocuments()))) {
                        for (DocumentSnapshot document : snapshotQuery.getDocuments()) {
                            Reports reports = document.toObject(Reports.class);
                            reportsArrayList.add(reports);
                        }
                    }
                });
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
        // Logged on every view creation, so returning to this tab after its view was destroyed
        // logs the event again.
        AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("VIEW_CONNECTWITHDOCTOR_BENEFIT_SCREEN");
        fetchHealthDrive();
        // The hospital list arrives asynchronously and is refilled on every view creation. A
        // support tap before it lands opens the hospital picker with the list as it stands at
        // that moment.
        FirestoreHelper
                .getInstance()
                .getHospitalList(QuareTro.getInstance().getHospGroupId())
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    // Cleared before refilling, so a second success, such as after the view is
                    // recreated, replaces the list instead of appending duplicates.
                    hospitalList.clear();
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot hospitalDocumentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            Hospital hospital = hospitalDocumentSnapshot.toObject(Hospital.class);
                            hospitalList.add(hospital);
                        }
                    }
                });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            // Consumes the home/up press so it never reaches the superclass. Any other item falls
            // through to super.
            case android.R.id.home:
                return true;

            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * The branch order matters. The doctor id is tested before the accept status, so the reset
     * state left by a failed response (id 0, status 0) shows the no-doctor layout, not the pending
     * one. For example, doctor_id 42 with status 2 takes the rejected branch, and status 1 or any
     * other value falls to connected.
     */
    private void setDoctorLayout(GetCurrentDoctorResponse getCurrentDoctorResponse) {
        // The loader and banner are hidden first, and only the pending branch turns the banner
        // back on.
        progressBar.setVisibility(View.GONE);
        llBanner.setVisibility(View.GONE);
        QuareTro quareTro = QuareTro.getInstance();
        if (quareTro.getDoctorId() <= 0) {
            state = STATE_NO_DOCTOR;
            btnConnect.setEnabled(true);
            btnConnect.setText("Connect to Doctor");
            btnConnect.setVisibility(View.VISIBLE);
            btnRM.setVisibility(View.VISIBLE);
            rlconnect.setVisibility(View.VISIBLE);
            btnMedicalProfile.setVisibility(View.GONE);
            btnUpdateHealthRecords.setVisibility(View.GONE);
        } else if (quareTro.getDoctorAcceptStatus() == 0) {
            rlconnect.setVisibility(View.VISIBLE);
            state = STATE_ACCEPT_PENDING;
            btnConnect.setEnabled(false);
            btnConnect.setText("Chat Request Pending");
            btnMedicalProfile.setVisibility(View.VISIBLE);
            btnUpdateHealthRecords.setVisibility(View.VISIBLE);
            btnConnect.setVisibility(View.GONE);
            btnRM.setVisibility(View.GONE);
            llBanner.setVisibility(View.VISIBLE);
            FirstLaunchSuperProp firstLaunchSuperProp = new FirstLaunchSuperProp();
            firstLaunchSuperProp.doctor_connection_status = "requested";
            AnalyticsHelper.getInstance().setSuperProperties(firstLaunchSuperProp);
            AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("VIEW_REQUEST_PENDING_SCREEN");
        } else if (quareTro.getDoctorAcceptStatus() == 2) {
            rlconnect.setVisibility(View.VISIBLE);
            state = STATE_NO_DOCTOR;
            btnMedicalProfile.setVisibility(View.GONE);
            btnUpdateHealthRecords.setVisibility(View.GONE);
            btnConnect.setEnabled(true);
            btnConnect.setText("Connect to Doctor");
            btnConnect.setVisibility(View.VISIBLE);
            btnRM.setVisibility(View.VISIBLE);
            FirstLaunchSuperProp firstLaunchSuperProp = new FirstLaunchSuperProp();
            firstLaunchSuperProp.doctor_connection_status = "rejected";
            AnalyticsHelper.getInstance().setSuperProperties(firstLaunchSuperProp);
            sendConnectionRejected(getCurrentDoctorResponse);
        } else {
            state = STATE_CONNECTED;
            FirstLaunchSuperProp firstLaunchSuperProp = new FirstLaunchSuperProp();
            firstLaunchSuperProp.doctor_connection_status = "accepted";
            AnalyticsHelper.getInstance().setSuperProperties(firstLaunchSuperProp);
            AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("DOCTOR_CONNECTION_ACCEPTED");
            btnMedicalProfile.setVisibility(View.VISIBLE);
            btnUpdateHealthRecords.setVisibility(View.VISIBLE);
            btnConnect.setVisibility(View.GONE);
            btnRM.setVisibility(View.GONE);
            // Passes a null payload to the host, so the host can react to a completed connection
            // without receiving the doctor response.
            if (listener != null) {
                listener.showContent(null);
            }
        }
    }

    /**
     * A null response, as from showError, sends the event with only the cached doctor name.
     * Otherwise the first doctor's refer code is added as well.
     */
    private void sendConnectionRejected(GetCurrentDoctorResponse getCurrentDoctorResponse) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (getCurrentDoctorResponse != null) {
                jsonObject.put("requested_doctor_code", getCurrentDoctorResponse.doctors.get(0).refer_code);
            }
            jsonObject.put("requested_doctor_name", QuareTro.getInstance().getDoctorName());
            AnalyticsHelper.getInstance().sendEventData("DOCTOR_CONNECTION_REJECTED", jsonObject);
        } catch (JSONException e) {
            // A JSON failure is printed and the event is dropped. The layout change in the caller
            // has already happened.
            e.printStackTrace();
        }
    }

    @Override
    public void showContent(Object response) {
        // Hides the shared loader for any response type, even one that is not a
        // GetCurrentDoctorResponse, which changes nothing else.
        Utils.hideLoader();
        QuareTro quareTro = QuareTro.getInstance();
        if (response instanceof GetCurrentDoctorResponse) {
            GetCurrentDoctorResponse getCurrentDoctorResponse = (GetCurrentDoctorResponse) response;
            // The cached doctor fields are reset before setDoctorLayout because it reads from
            // QuareTro, not from the response. A doctor id of 0 then selects the no-doctor
            // branch.
            if (!getCurrentDoctorResponse.success) {
                quareTro.setDoctorName(null);
                quareTro.setDoctorAcceptStatus(0);
                quareTro.setDoctorId(0);
                quareTro.setDoctorChatId(null);
                quareTro.setDoctorProfilePic(null);
                setDoctorLayout(null);
            } else {
                // Only the first entry of doctors is used and cached. Hospital id and name are
                // updated only when the doctor has a hospital, so earlier values stay otherwise.
                quareTro.setDoctorName(getCurrentDoctorResponse.doctors.get(0).name);
                quareTro.setDoctorAcceptStatus(getCurrentDoctorResponse.doctors.get(0).doctor_accept_status);
                quareTro.setDoctorId(getCurrentDoctorResponse.doctors.get(0).doctor_id);
                quareTro.setDoctorProfilePic(getCurrentDoctorResponse.doctors.get(0).profile_pic_url);
                quareTro.setDoctorChatId(getCurrentDoctorResponse.doctors.get(0).patient_chat_id);
                if (getCurrentDoctorResponse.doctors.get(0).hospital != null) {
                    quareTro.setHospitalId(getCurrentDoctorResponse.doctors.get(0).hospital.hospital_id);
                    quareTro.setHospitalName(getCurrentDoctorResponse.doctors.get(0).hospital.name);

                }
                FirstLaunchSuperProp firstLaunchSuperProp = new FirstLaunchSuperProp();
                // The connected_* properties are filled only for accept status 1. The code joins
                // the refer code and the hospital short code, so refer "AB" with short code "12"
                // gives "AB12".
                if (getCurrentDoctorResponse.doctors.get(0).doctor_accept_status == 1) {
                    firstLaunchSuperProp.connected_doctor_name = getCurrentDoctorResponse.doctors.get(0).name;
                    if (getCurrentDoctorResponse.doctors.get(0).hospital != null) {
                        firstLaunchSuperProp.connected_hospital_id = "" + getCurrentDoctorResponse.doctors.get(0).hospital.hospital_id;
                        firstLaunchSuperProp.connected_hospital_name = getCurrentDoctorResponse.doctors.get(0).hospital.name;
                        firstLaunchSuperProp.connected_doctor_code = getCurrentDoctorResponse.doctors.get(0).refer_code + getCurrentDoctorResponse.doctors.get(0).hospital.short_code;
                    }
                }
                firstLaunchSuperProp.patient_full_name = QuareTro.getInstance().getUserAliasName();
                AnalyticsHelper.getInstance().setSuperProperties(firstLaunchSuperProp);
                setDoctorLayout(getCurrentDoctorResponse);

            }
        }
    }

    @Override
    public void showLoading(boolean value) {
    }

    @Override
    public void showError(Throwable error) {
        // Redraws from whatever doctor fields QuareTro already holds, so after an error the screen
        // reflects the last successful response or the reset state.
        setDoctorLayout(null);
        error.printStackTrace();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the listener started in fetchHealthDrive from onViewCreated, so each view
        // lifetime registers and removes exactly one listener.
        reportsRegistration.remove();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Detaches this fragment from the presenter so late results are not delivered after
        // destruction.
        chatListPresenter.unbindView(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Carries the cached doctor id, which is whatever the previous showContent stored. The
        // request repeats on every resume, so the layout is refreshed each time the tab comes
        // back.
        GetDoctorRequest getDoctorRequest = new GetDoctorRequest();
        getDoctorRequest.doctor_id = QuareTro.getInstance().getDoctorId();
        chatListPresenter.connectWithDoctor(getDoctorRequest);
    }

    @Override
    public void showSnackBar(String msg, int gravity) {
        // LENGTH_INDEFINITE keeps the bar on screen until something dismisses it, and the instance
        // is kept in a field so hideSnackbar can do that.
        snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE);

        View sbView = snackbar.getView();
        // The gravity change relies on the snackbar view's layout params being
        // FrameLayout.LayoutParams, which the cast assumes.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView.getLayoutParams();
        params.gravity = gravity;
        sbView.setLayoutParams(params);
        TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
        // Allows up to four lines so longer messages are not cut to the default height.
        textView.setMaxLines(4);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        snackbar.show();
    }

    private void hideSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves listener unchanged, so
        // setDoctorLayout skips the callback.
        if (context instanceof UIUpdateListener) {
            listener = (UIUpdateListener) context;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hidden and shown fragments keep their view, so onCreateView does not run again. The
        // title and colour that another tab may have changed are restored here.
        if (!hidden) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Chat");
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        }
    }
}
