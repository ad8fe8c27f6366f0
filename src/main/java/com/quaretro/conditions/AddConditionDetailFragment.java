/*
 * Second step of adding a patient: it collects a reference date, plus a cycle length for condition
 * 3, and then creates the patient. On view creation, initUI sets labels from the condition's id.
 * When opened from home, it swaps the condition for a follow-up one taken from the locally stored
 * condition list. A tap on create account first refreshes the FCM token, then shows a loader and
 * sends an AddPatientRequest through ChatListPresenter. The answer arrives in showContent, which
 * stores the session data and the family list, then merges the medical condition into the
 * patient's Firestore document before hiding the loader.
 */
package com.quaretro.conditions;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import quaretro.com.quaretro.R;

import com.quaretro.QuareTro;
import com.quaretro.chat.ChatListPresenter;
import com.quaretro.chat.UIUpdateListener;
import com.quaretro.misc.FragmentPlaceActivity;
import com.quaretro.models.AddPatientRequest;
import com.quaretro.models.AddPatientResponse;
import com.quaretro.models.ConditionType;
import com.quaretro.timeline.DatePickerFragment;
import com.quaretro.util.LoginUpdateListener;
import com.quaretro.util.Utils;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.parceler.Parcels;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AddConditionDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddConditionDetailFragment extends Fragment implements UIUpdateListener, DatePickerDialog.OnDateSetListener {

    private OnFragmentInteractionListener mListener;
    private ChatListPresenter chatListPresenter;
    TextView title, subtitle;
    LinearLayout preText;
    LoginUpdateListener loginUpdateListener;
    private String patient_name;
    /**
     * Starts as the condition passed in. In home mode initUI may replace it, and every later
     * request and Firestore write uses the replacement.
     */
    private ConditionType selectedCondition;
    private long user_id;
    /**
     * Holds the date text typed at submit time. showContent overwrites it with the server's date
     * only when the response carries a token, and writePatientDatatoFireStore stores whichever
     * value is current.
     */
    private String last_period_date;
    /**
     * True when opened from home. The condition AddConditionFragment supplies passes false, which
     * hides preText.
     */
    private boolean source_home;
    TextView refDate, refDateHeader;
    EditText cycleLength;
    LinearLayout llCycle;
    Button createAccount;

    public AddConditionDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps every value in the arguments bundle, with the condition wrapped by Parceler, so
     * onCreate can read the values back when the fragment is recreated.
     */
    public static AddConditionDetailFragment newInstance(ConditionType selectedCondition, String patient_name, long user_id, boolean source_home) {
        AddConditionDetailFragment fragment = new AddConditionDetailFragment();
        Bundle args = new Bundle();
        args.putString("patient_name", patient_name);
        args.putParcelable("condition", Parcels.wrap(selectedCondition));
        args.putLong("user_id", user_id);
        args.putBoolean("source_home", source_home);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.patient_name = getArguments().getString("patient_name");
            this.selectedCondition = Parcels.unwrap(getArguments().getParcelable("condition"));
            this.user_id = getArguments().getLong("user_id");
            this.source_home = getArguments().getBoolean("source_home");
        }
        // The presenter is bound to this fragment, so addPatient results come back through
        // showContent and showError.
        chatListPresenter = new ChatListPresenter();
        chatListPresenter.bindView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_condition_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Add Patient Details");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        initUI();
    }

    /**
     * Must run after the view exists, because every lookup uses getView(). The order matters: the
     * condition-id defaults are applied first, and the home-mode block may then overwrite the
     * header, hint, button text and cycle row.
     */
    private void initUI() {
        refDate = getView().findViewById(R.id.refDate);
        refDateHeader = getView().findViewById(R.id.refdateheader);
        title = getView().findViewById(R.id.title);
        subtitle = getView().findViewById(R.id.subtitle);
        preText = getView().findViewById(R.id.preText);
        refDate.setOnClickListener(v -> {
            final Calendar calendar = Calendar.getInstance();
            // The picker opens on today, and setMaxDate stops a future date from being chosen.
            // onDateSet receives the chosen date.
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setMaxDate(calendar);
            datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
        });
        cycleLength = getView().findViewById(R.id.cycle);
        llCycle = getView().findViewById(R.id.llCycle);
        createAccount = getView().findViewById(R.id.createAccount);
        createAccount.setOnClickListener(v -> onCreateAccount());
        // The cycle length field is shown only for condition 3, and only for that condition does
        // isValidated require it.
        if (selectedCondition.condition_id == 3) {
            llCycle.setVisibility(View.VISIBLE);
        } else {
            llCycle.setVisibility(View.GONE);
        }
        // Ids other than 1, 2 and 3 keep the header text from the layout.
        switch (selectedCondition.condition_id) {
            case 1:
                refDateHeader.setText("Last Menstrual Period*");
                break;
            case 2:
                refDateHeader.setText("Date of Birth*");
                break;
            case 3:
                refDateHeader.setText("Last Menstrual Period*");

                break;
        }
        // Reads the list AddConditionFragment saved under "conditions". If no entry with the
        // target id is found, the condition and texts stay unchanged.
        ArrayList<ConditionType> conditionTypes = QuareTro.getInstance().readConditionTypeList(getActivity(), "conditions");
        if (source_home) {
            // From home, condition 1 becomes condition 2 ("Did you deliver?"), and the date asked
            // for becomes the child's birth date.
            if (selectedCondition.condition_id == 1) {
                for (ConditionType conditionType : conditionTypes) {
                    if (conditionType.condition_id == 2) {
                        this.selectedCondition = conditionType;
                        title.setText("Did you deliver?");
                        subtitle.setText(getString(R.string.subtext_didyou_deliver));
                        refDateHeader.setText("Child's Date of Birth");
                        refDate.setHint("Child's Date of Birth");
                        createAccount.setText("Yes, I am a Parent");
                        break;
                    }
                }
            } else if (selectedCondition.condition_id == 3) {
                for (ConditionType conditionType : conditionTypes) {
                    if (conditionType.condition_id == 1) {
                        this.selectedCondition = conditionType;
                        title.setText("Did you conceive?");
                        subtitle.setText(getString(R.string.subtext_didyou_conceive));
                        refDateHeader.setText("Last Menstrual Period Date");
                        refDate.setHint("Last Menstrual Period Date");
                        createAccount.setText("Yes, I am Pregnant");
                        llCycle.setVisibility(View.GONE);
                        break;
                    }
                }

            }
        } else {
            preText.setVisibility(View.GONE);
        }
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    /**
     * Does nothing when validation fails, since isValidated shows no message. The request is sent
     * only inside the token success listener, so the loader and the call both depend on that token
     * fetch succeeding.
     */
    private void onCreateAccount() {
        if (isValidated()) {
            AddPatientRequest addPatientRequest = new AddPatientRequest();
            // A user_id of zero or less is left off the request. For example, a call from
            // AddConditionFragment with user_id 0 omits it.
            if (user_id > 0) {
                addPatientRequest.user_id = user_id;
            }
            addPatientRequest.name = this.patient_name;
            addPatientRequest.condition_id = selectedCondition.condition_id;
            addPatientRequest.last_period_date = refDate.getText().toString();
            last_period_date = refDate.getText().toString();
            // Reads the cycle length only for condition 3, matching the field that initUI shows.
            if (selectedCondition.condition_id == 3) {
                addPatientRequest.cycle_length = Integer.parseInt(cycleLength.getText().toString());
            }
            addPatientRequest.locale = "en";
            addPatientRequest.device_fcm_token = QuareTro.getInstance().getFcmToken();
            addPatientRequest.device_os = "android";
            addPatientRequest.device_uid = QuareTro.getInstance().getDeviceId();
            // The cached FCM token is replaced by a freshly fetched one before sending, and the
            // new token is also saved through setFcmToken.
            FirebaseInstanceId.getInstance(QuareTro.firebaseApp).getInstanceId().addOnSuccessListener(instanceIdResult -> {
                addPatientRequest.device_fcm_token = instanceIdResult.getToken();
                QuareTro.getInstance().setFcmToken(instanceIdResult.getToken());
                // This loader is hidden in writePatientDatatoFireStore once the Firestore write
                // ends, or in showContent / showError when the request brings no patient.
                Utils.showLoader(true, getActivity(), "Adding patient, Please wait...");
                chatListPresenter.addPatient(addPatientRequest);
            });
        }
    }

    /**
     * The date counts as missing when it is empty or still equals the date_hint string, whatever
     * its case. For example, untouched hint text fails validation.
     */
    private boolean isValidated() {
        if (Utils.isNullOrEmpty(refDate.getText().toString()) || String.valueOf(refDate.getText()).equalsIgnoreCase(getString(R.string.date_hint))) {
            return false;

        }
        if (selectedCondition.condition_id == 3) {
            if (Utils.isNullOrEmpty(cycleLength.getText().toString())) {
                return false;
            }
        }
        return true;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Left empty. addPatient does not call it, and onCreateAccount shows its own loader.
     */
    @Override
    public void showLoading(boolean pullToRefresh) {

    }

    @Override
    public void showContent(Object content) {
        // Only an AddPatientResponse with a positive user_id is acted on; without one the loader is
        // hidden. Any other content is ignored.
        if (content instanceof AddPatientResponse) {
            AddPatientResponse addPatientResponse = (AddPatientResponse) content;
            // A response with user_id zero or less counts as a failure, and only the loader is
            // hidden. Session values are saved only when a token is also present.
            if (addPatientResponse.user_id > 0) {
                if (addPatientResponse != null && addPatientResponse.token != null) {
                    QuareTro.getInstance().setAccessToken(addPatientResponse.token);
                    QuareTro.getInstance().setUserName(addPatientResponse.name);
                    QuareTro.getInstance().setLoggedIn(true);
                    QuareTro.getInstance().setUserId(addPatientResponse.user_id);
                    QuareTro.getInstance().setLastPeriodDate(addPatientResponse.last_period_date);
                    last_period_date = addPatientResponse.last_period_date;
                    QuareTro.getInstance().setCurrentWeek(addPatientResponse.week);
                    QuareTro.getInstance().setCurrentDay(addPatientResponse.day);
                    // The contact number is taken from the username split on single spaces. "a"
                    // gives "a", "a b" gives "b", and three or more parts set nothing.
                    if (!Utils.isNullOrEmpty(addPatientResponse.username)) {
                        String[] usernameSplit = addPatientResponse.username.split(" ");
                        if (usernameSplit.length == 1) {
                            QuareTro.getInstance().setContactNo(usernameSplit[0]);
                        }
                        if (usernameSplit.length == 2) {
                            QuareTro.getInstance().setContactNo(usernameSplit[1]);
                        }

                    }
                }

                // The last family member is marked selected before the list is saved under
                // "patients", so that entry becomes the selected patient.
                if (!Utils.isListNullOrEmpty(addPatientResponse.family)) {
                    addPatientResponse.family.get(addPatientResponse.family.size() - 1).selected = true;
                    QuareTro.getInstance().writePatientList(getActivity(), "patients", addPatientResponse.family);
                }
                writePatientDatatoFireStore(addPatientResponse.user_id);


            } else {
                Utils.hideLoader();
            }
        }
    }

    /**
     * Builds {medical_condition: {condition_id, cycle_length for condition 3 only,
     * last_period_date}} for the patients/{user_id} document.
     */
    private void writePatientDatatoFireStore(long user_id) {
        HashMap<String, Object> medicalConditionData = new HashMap<>();
        medicalConditionData.put("condition_id", selectedCondition.condition_id);
        if (selectedCondition.condition_id == 3)
            medicalConditionData.put("cycle_length", Integer.parseInt(cycleLength.getText().toString()));
        medicalConditionData.put("last_period_date", last_period_date);

        HashMap<String, Object> patientData = new HashMap<>();
        patientData.put("medical_condition", medicalConditionData);
        // SetOptions.merge() writes only these fields and keeps any other fields already in the
        // document. On success the loader is hidden, and a FragmentPlaceActivity host is
        // refreshed.
        FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients").document(String.valueOf(user_id)).set(patientData, SetOptions.merge()).addOnSuccessListener(aVoid -> {
            Utils.hideLoader();
            if (getActivity() instanceof FragmentPlaceActivity) {
                ((FragmentPlaceActivity) getActivity()).refresh();
            }
        }).addOnFailureListener(e -> {
            // A failed write is logged and the loader hidden.
            Log.e("fail", "patient data write failed");
            Utils.hideLoader();
        });
    }


    @Override
    public void showError(Throwable e) {
        // Any request failure only hides the loader that onCreateAccount showed. The form stays
        // filled so the user can try again.
        Utils.hideLoader();
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The date is built year first, joined with slashes, using DatePickerFragment's month and
        // day helpers. The result is the text that isValidated checks and the request sends.
        String date = year + "/" + DatePickerFragment.getMonth(monthOfYear) + "/" + DatePickerFragment.getDay(dayOfMonth);
        refDate.setText(date);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (item.getItemId() == android.R.id.home) {
                // With a single back-stack entry, the activity handles back itself. Otherwise only
                // this fragment's entry is popped, which returns to AddConditionFragment.
                if (getFragmentManager().getBackStackEntryCount() == 1) {
                    getActivity().onBackPressed();
                } else {
                    getFragmentManager().popBackStack();
                }
            }

        }
        // The super result is returned even when the home press was handled here.
        return super.onOptionsItemSelected(item);

    }
}
