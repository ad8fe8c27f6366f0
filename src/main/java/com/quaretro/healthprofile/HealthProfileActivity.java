/*
 * Shows and edits the signed-in user's medical profile: basic details, due and last-period dates,
 * medical and family history tags, pregnancy history, gynaecological cycle data and a profile
 * photo. On view creation it binds the layout, asks the presenter for the tag catalogue (which
 * comes back through showContent), loads the patient document from Firestore and attaches
 * debounced text listeners. Those listeners record edits into shared maps and dirty flags and
 * reveal the save button; nothing is written until then. onSaveTagsClick writes every flagged part
 * to Firestore, and each write callback calls checkForSuccessfulPosting, which hides the save
 * button once all flags are clear. A locally stored patient list under the key "patients" is read
 * and rewritten alongside the remote writes so the condition summary stays in step.
 */
package com.quaretro.healthprofile;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.bumptech.glide.Glide;
import com.quaretro.AppConstants;
import com.quaretro.QuareTro;
import com.quaretro.FirestoreHelper;
import com.quaretro.chat.BaseFragment;
import com.quaretro.chat.UIUpdateListener;
import com.quaretro.healthprofile.pregnancy_history.PregnancyHistoryAdapter;
import com.quaretro.healthprofile.pregnancy_history.PregnancyHistoryTrackerActivity;
import com.quaretro.models.Condition;
import com.quaretro.models.ConditionType;
import com.quaretro.models.EditProfileRequest;
import com.quaretro.models.EditProfileResponse;
import com.quaretro.models.MedicalHistory;
import com.quaretro.models.Patient;
import com.quaretro.models.PatientProfileListResponse;
import com.quaretro.models.PregnancyHistory;
import com.quaretro.timeline.DatePickerFragment;
import com.quaretro.util.AppUtils;
import com.quaretro.util.DateUtils;
import com.quaretro.util.ImageUtils;
import com.quaretro.util.NetworkUtil;
import com.quaretro.util.StringUtils;
import com.quaretro.util.Utils;
import com.quaretro.views.slots.FlowLayout;
import com.quaretro.views.slots.TagAdapter;
import com.quaretro.views.slots.TagFlowLayout;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.parceler.Parcels;

/**
 * Fragment that builds the profile view; it acts as the presenter's view through UIUpdateListener
 * and handles taps on pregnancy history items through OnPhClickListener.
 */
public class HealthProfileActivity extends BaseFragment implements UIUpdateListener, PregnancyHistoryAdapter.OnPhClickListener {

    /**
     * Request code for the image picker; onActivityResult passes it on unchanged to
     * onConfirmShare.
     */
    private static final int REQUEST_IMAGE = 0;
    /**
     * Storage and database path prefix for profile images. It is static and rebuilt in onCreate
     * from the current user id, so user 42 gives patient_profileImages/42/ with a trailing slash.
     */
    private static String PATH_UPLOAD = "";
    TextInputEditText dobEt;
    TextInputEditText lmpEt;
    TextInputEditText eddEt;
    /**
     * Dirty flags set by the listeners and cleared in the save callbacks;
     * checkForSuccessfulPosting hides the save button only when all of them, and the ones declared
     * further down, are false.
     */
    boolean hasMhChanged = false;
    boolean hasFhChanged = false;
    boolean hasProfilePicChanged = false;
    boolean hasGhChanged = false;
    boolean hasCpcChanged = false;
    /**
     * One-element arrays so lambdas and the anonymous date listener can overwrite the picked due
     * date: edd holds seconds since the epoch and eddStr holds the slash-separated form sent in
     * editProfileRequest.
     */
    Long edd[] = new Long[1];
    String eddStr[] = new String[1];
    private ImageView ivAbout, ivMh, ivFh, ivPh, ivGh;
    private LinearLayout llAbout;
    private LinearLayout llGynaec, llEDD, llLMP, llPregnancyConditions;
    private FrameLayout user_image_initial;
    private ExpandableLinearLayout llMedicalExpand, llFamilyExpand, llPregnancyExpand, llBasicExpand, llGynaecExpand;
    private RecyclerView phRv;
    /**
     * Single angle shared by all five section arrows; rotateArrow keeps it at 0 or 180.
     */
    private int rotationAngle = 0;
    private RelativeLayout llMedicalHistory, llfamilHistory, llPregnancyHistory, llGynaecHistory;
    private TagFlowLayout mMhTags, mFhTags;
    private RadioButton regRadioButton, irregRadioButton;
    private ProfilePresenter profilePresenter;
    private PregnancyHistoryAdapter adapter;
    private TextInputEditText bloodgroupEt, genderEt, heightEt, mIntervalEt, ttcEt, period_length_et;
    private TextView add_button, btnSaveTags, condition, phMessageTv, patient_name, patient_initial;
    /**
     * selectedSlots collects pending medical history records; medSlots and fhSlots are the full
     * medical and family catalogues from the presenter, searched by name when a tag is clicked.
     */
    private ArrayList<MedicalHistory> selectedSlots, medSlots, fhSlots;
    private Uri downloadUrl;
    private ArrayList<MedicalHistory> selectedSlotsFamilyhistory;
    /**
     * basicInfoData holds edited profile fields that are merged into the patient document;
     * gynaecData holds the pending gynaecological entry, which is added as a new document.
     */
    private HashMap<String, Object> basicInfoData, gynaecData;
    /**
     * Medical condition map written under the medical_condition key. The date-of-birth,
     * last-period and interval listeners each rebuild it, so whichever of them fired last decides
     * its content.
     */
    private HashMap<Object, Object> hashMapMedical;
    /**
     * Sent to the presenter on every online save; the listeners fill name, last_period_date and
     * due_date, and the upload fills profile_pic_url.
     */
    private EditProfileRequest editProfileRequest = new EditProfileRequest();
    /**
     * Newest family and medical history record per tag id, rebuilt on each Firestore snapshot.
     */
    HashMap<Integer, MedicalHistory> selectedFhMap, selectedMhMap;
    private RadioGroup cyclesRadioGroup;
    private TextInputEditText nameEt;
    private boolean hasNameChanged, hasGenderChanged, hasBloodgroupChanged, hasHeightChanged, hasdobChanged, haseddChanged, hasLmpChanged;
    private ProgressBar loaderfc, loadermh;
    /**
     * Subscriptions to debounced text changes; disposable is reassigned by each basic-info and
     * interval listener in turn.
     */
    private Disposable disposable, disposableTTC, disposablePL;
    /**
     * Patient document loaded in updateInformation; the save callbacks and the interval listener
     * read it and update it.
     */
    private Patient patient;
    private ImageView patient_image;
    private LayoutInflater mInflater;

    /**
     * Sets the per-user upload path and binds the presenter to this view before any view exists,
     * so presenter calls made in onViewCreated can report back through showContent.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PATH_UPLOAD = "patient_profileImages/" + QuareTro.getInstance().getUserId() + "/";

        profilePresenter = new ProfilePresenter();
        profilePresenter.bindView(this);
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflates the profile layout and sets the action bar title and colour. The host activity
        // must be an AppCompatActivity with a support action bar, because the cast and the calls
        // depend on it.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_health_profile, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Medical Profile");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));

        return view;
    }

    /**
     * initUI must run first because every later call reads the views it looks up. The tag
     * catalogue, the patient document, the pregnancy history and the local patient list are then
     * loaded side by side, and each fills its own section when its callback arrives.
     */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
        profilePresenter.fetchPatientTagsList();
        updateInformation();
        setPhFromFirebase();
        getPatientsProfile();

    }

    /**
     * With no locally stored patients, a default one is built; otherwise each patient marked
     * selected has its condition refreshed from Firestore.
     */
    private void getPatientsProfile() {
        ArrayList<Patient> patients = QuareTro.getInstance().readPatientList(getActivity(), "patients");
        if (Utils.isListNullOrEmpty(patients)) {
            migratePatientToFamily();
        } else {
            for (Patient patient : patients) {
                if (patient.selected) {
                    fetchMedicalCondition(patient);
                }
            }
        }
    }

    /**
     * Sets the condition summary text. Only for the signed-in user's own patient does it also
     * toggle date and section visibility by condition_id, and ids other than 1, 2 or 3 leave
     * visibility as it was. Exceptions are printed and swallowed so a bad record cannot stop the
     * screen from loading.
     */
    private void updatePatientSnippet(Patient patient) {
        try {
            String conditionInformation = StringUtils.getConditionInformation(patient, getActivity());
            condition.setText(conditionInformation);
            if (patient != null && patient.user_id == QuareTro.getInstance().getUserId()) {
                switch (patient.condition_id) {
                    // Condition 1, named Pregnancy where migratePatientToFamily builds it, shows
                    // the due date and pregnancy conditions.
                    case 1:
                        llEDD.setVisibility(View.VISIBLE);
                        llLMP.setVisibility(View.GONE);
                        llPregnancyConditions.setVisibility(View.VISIBLE);
                        llGynaec.setVisibility(View.GONE);
                        break;
                    // Condition 2 hides all four date and history sections.
                    case 2:
                        llEDD.setVisibility(View.GONE);
                        llLMP.setVisibility(View.GONE);
                        llPregnancyConditions.setVisibility(View.GONE);
                        llGynaec.setVisibility(View.GONE);
                        break;
                    // Condition 3 shows the last period date, the pregnancy conditions and the
                    // gynaecological section.
                    case 3:
                        llEDD.setVisibility(View.GONE);
                        llLMP.setVisibility(View.VISIBLE);
                        llPregnancyConditions.setVisibility(View.VISIBLE);
                        llGynaec.setVisibility(View.VISIBLE);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the patient documents for the current user. Each document with a medical condition
     * copies its photo URL and condition into the given local patient and refreshes the summary.
     * An empty result, a document without a condition, or any exception while mapping falls back
     * to migratePatientToFamily. The failure of the read itself has no listener here.
     */
    private void fetchMedicalCondition(final Patient patient) {
        FirestoreHelper.getInstance().getPatientInfo(QuareTro.getInstance().getUserId()).get().addOnSuccessListener(
                queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        List<DocumentSnapshot> documentSnapshots = queryDocumentSnapshots.getDocuments();
                        try {
                            for (DocumentSnapshot documentSnapshot : documentSnapshots) {
                                Patient storedPatient = documentSnapshot.toObject(Patient.class);
                                Log.e("Condition", storedPatient.medical_condition.toString());
                                if (storedPatient.medical_condition != null) {
                                    patient.profile_pic_url = storedPatient.profile_pic_url;
                                    patient.medical_condition = storedPatient.medical_condition;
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
     * Ensures a local patient list exists and every condition-1 patient carries a
     * medical_condition. With no list, it builds one selected pregnancy patient from the session's
     * name, token, user id and last period date and saves it. Otherwise it fills missing
     * conditions in place from each patient's own last_period_date, refreshes the summary for
     * selected patients and writes the whole list back.
     */
    private void migratePatientToFamily() {
        ArrayList<Patient> list = QuareTro.getInstance().readPatientList(getActivity(), "patients");
        if (Utils.isListNullOrEmpty(list)) {
            ArrayList<Patient> patients = new ArrayList<>();
            Patient patient = new Patient();
            ConditionType conditionType = new ConditionType();
            conditionType.condition_id = 1;
            conditionType.name = "Pregnancy";
            Condition condition = new Condition();
            condition.last_period_date = QuareTro.getInstance().getLastPeriodDate();
            condition.conditionType = conditionType;
            condition.condition_id = 1;
            // Marked selected so that getPatientsProfile later picks this patient for the
            // Firestore refresh.
            patient.selected = true;
            patient.condition_id = 1;
            patient.medical_condition = condition;
            patient.name = QuareTro.getInstance().getUserName();
            patient.token = QuareTro.getInstance().getAccessToken();
            patient.user_id = QuareTro.getInstance().getUserId();
            patient.last_period_date = QuareTro.getInstance().getLastPeriodDate();
            patients.add(patient);
            QuareTro.getInstance().writePatientList(getActivity(), "patients", patients);

            updatePatientSnippet(patient);

        } else {
            for (Patient patient : list) {
                // Only condition-1 patients get a built condition; patients with other ids and no
                // condition stay without one.
                if (patient.medical_condition == null) {
                    if (patient.condition_id == 1) {
                        ConditionType conditionType = new ConditionType();
                        conditionType.condition_id = 1;
                        conditionType.name = "Pregnancy";
                        Condition condition = new Condition();
                        condition.last_period_date = patient.last_period_date;
                        condition.conditionType = conditionType;
                        condition.condition_id = 1;
                        patient.medical_condition = condition;
                    }
                }
                if (patient.selected) {
                    updatePatientSnippet(patient);
                }
            }
            // The list is written back even when no entry was filled, so the stored copy matches
            // what was just shown.
            QuareTro.getInstance().writePatientList(getActivity(), "patients", list);
        }
    }

    /**
     * Wires the basic-info fields for the loaded patient. Each text field is observed with a 1.5
     * second debounce and skipInitialValue, so only edits made after setup are recorded; the
     * handler stores the value, sets its dirty flag and shows the save button. Date fields open
     * pickers whose result is written back into the field as text, which then flows through the
     * same debounced path.
     */
    private void setUpBasicInfo(final Patient patientLegacy) {

        basicInfoData = new HashMap<>();

        disposable = RxTextView.textChanges(nameEt)
                .skipInitialValue()
                .debounce(1500, TimeUnit.MILLISECONDS)
                .map(charSequence -> charSequence.toString())
                .subscribe(name -> {
                    // Empty text is stored as an empty string, so clearing a field is still saved
                    // as a cleared value.
                    if (StringUtils.isNullOrEmpty(name)) {
                        name = "";
                    }
                    basicInfoData.put("name", name);
                    // Only the name also goes into editProfileRequest; blood group, gender and
                    // height travel solely through basicInfoData.
                    editProfileRequest.name = name;
                    hasNameChanged = true;
                    // The debounced value arrives off the main thread, so the button is shown
                    // through runOnUiThread.
                    getActivity().runOnUiThread(() -> btnSaveTags.setVisibility(View.VISIBLE));
                });


        // Tapping opens a fixed list instead of typing; the chosen value is set as text and picked
        // up by the listener below.
        bloodgroupEt.setOnClickListener(v -> {
            AppUtils.hideKeyboard(getActivity(), v.getWindowToken());
            showBloodGroupList();
        });

        disposable = RxTextView.textChanges(bloodgroupEt)
                .skipInitialValue()
                .debounce(1500, TimeUnit.MILLISECONDS)
                .map(charSequence -> charSequence.toString())
                .subscribe(blood_group -> {
                    if (StringUtils.isNullOrEmpty(blood_group)) {
                        blood_group = "";
                    }
                    basicInfoData.put("blood_group", blood_group);
                    hasBloodgroupChanged = true;
                    getActivity().runOnUiThread(() -> btnSaveTags.setVisibility(View.VISIBLE));

                });

        genderEt.setOnClickListener(v -> {
            AppUtils.hideKeyboard(getActivity(), v.getWindowToken());
            showGenderList();
        });

        disposable = RxTextView.textChanges(genderEt)
                .skipInitialValue()
                .debounce(1500, TimeUnit.MILLISECONDS)
                .map(charSequence -> charSequence.toString())
                .subscribe(gender -> {
                    if (StringUtils.isNullOrEmpty(gender)) {
                        gender = "";
                    }
                    basicInfoData.put("gender", gender);
                    hasGenderChanged = true;
                    getActivity().runOnUiThread(() -> btnSaveTags.setVisibility(View.VISIBLE));

                });

        disposable = RxTextView.textChanges(heightEt)
                .skipInitialValue()
                .debounce(1500, TimeUnit.MILLISECONDS)
                .map(charSequence -> charSequence.toString())
                .subscribe(height -> {
                    if (StringUtils.isNullOrEmpty(height)) {
                        height = "";
                    }
                    basicInfoData.put("height", height);
                    hasHeightChanged = true;
                    getActivity().runOnUiThread(() -> btnSaveTags.setVisibility(View.VISIBLE));

                });

        dobEt.setOnClickListener(v -> {

            AppUtils.hideKeyboard(getActivity(), v.getWindowToken());
            Calendar calendar_dob = Calendar.getInstance();
            // The picker opens on today's date; the chosen date is written as year-month-day text
            // built with DatePickerFragment's month and day helpers.
            int year = calendar_dob.get(Calendar.YEAR), month = calendar_dob.get(Calendar.MONTH), day = calendar_dob.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.datepicker, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                    dobEt.setText(year + "-" + DatePickerFragment.getMonth(month) + "-" + DatePickerFragment.getDay(day));

                }
            }, year, month, day) {
            };
            datePickerDialog.show();
        });
        disposable = RxTextView.textChanges(dobEt)
                .skipInitialValue()
                .debounce(1500, TimeUnit.MILLISECONDS)
                .map(charSequence -> charSequence.toString())
                .subscribe(date_of_birth -> {
                    if (StringUtils.isNullOrEmpty(date_of_birth)) {
                        date_of_birth = "";

                    }
                    // Stored before the change test, so the date is merged on save even when
                    // hasdobChanged stays false and another flag triggers the write.
                    basicInfoData.put("date_of_birth", date_of_birth);
                    // The test below uses patientLegacy, the patient passed in, for each stored
                    // entry; with an empty local list nothing below runs.
                    ArrayList<Patient> list = QuareTro.getInstance().readPatientList(getActivity(), "patients");
                    for (Patient patient : list) {
                        if (patientLegacy.user_id == QuareTro.getInstance().getUserId()) {
                            if (patientLegacy.medical_condition != null) {
                                // hashMapMedical is rebuilt from the loaded condition: condition 3
                                // adds its cycle length, and condition 2 takes this date as its
                                // last_period_date, matching updateInformation, which shows that
                                // key in this field for condition 2.
                                hashMapMedical = new HashMap<>();
                                hashMapMedical.put("condition_id", patientLegacy.medical_condition.condition_id);

                                if (patientLegacy.medical_condition.condition_id == 3) {
                                    hashMapMedical.put("cycle_length", patientLegacy.medical_condition.cycle_length);
                                }
                                if (patientLegacy.medical_condition.condition_id == 2) {
                                    hashMapMedical.put("last_period_date", date_of_birth);
                                }

                                // A change is flagged only when a stored date of birth exists and
                                // differs ignoring case; with no stored date and a non-null
                                // condition, the edit stays in basicInfoData but is not flagged.
                                if (!Utils.isNullOrEmpty(patientLegacy.date_of_birth)) {
                                    if (!patientLegacy.date_of_birth.equalsIgnoreCase(date_of_birth)) {
                                        hasdobChanged = true;
                                        getActivity().runOnUiThread(() -> btnSaveTags.setVisibility(View.VISIBLE));

                                    }
                                }
                            } else {
                                // Without a medical condition, any date edit is flagged.
                                hasdobChanged = true;
                                getActivity().runOnUiThread(() -> btnSaveTags.setVisibility(View.VISIBLE));
                            }
                        }
                    }

                });

        // One-element arrays let the picker callback hand the dash and slash forms of the chosen
        // date to the listener below.
        final String[] lastPeriodDate = {""};
        final String[] lpdSlash = {""};

        lmpEt.setOnClickListener(v -> {

            AppUtils.hideKeyboard(getActivity(), v.getWindowToken());
            Calendar calendar_lmp = Calendar.getInstance();
            int year = calendar_lmp.get(Calendar.YEAR), month = calendar_lmp.get(Calendar.MONTH), day = calendar_lmp.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.datepicker, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                    // The dash form goes to the field and to hashMapMedical; the slash form goes
                    // to editProfileRequest.
                    lastPeriodDate[0] = year + "-" + DatePickerFragment.getMonth(month) + "-" + DatePickerFragment.getDay(day);
                    lpdSlash[0] = year + "/" + DatePickerFragment.getMonth(month) + "/" + DatePickerFragment.getDay(day);
                    lmpEt.setText(lastPeriodDate[0]);

                }
            }, year, month, day) {
            };
            datePickerDialog.show();
        });

        disposable = RxTextView.textChanges(lmpEt)
                .skipInitialValue()
                .debounce(1500, TimeUnit.MILLISECONDS)
                .map(charSequence -> charSequence.toString())
                .subscribe(last_period_date -> {
                    if (StringUtils.isNullOrEmpty(last_period_date)) {
                        last_period_date = "";

                    }
                    ArrayList<Patient> list = QuareTro.getInstance().readPatientList(getActivity(), "patients");
                    for (Patient patient : list) {
                        if (patientLegacy.user_id == QuareTro.getInstance().getUserId()) {
                            if (patientLegacy.medical_condition != null) {
                                hashMapMedical = new HashMap<>();
                                hashMapMedical.put("condition_id", patientLegacy.medical_condition.condition_id);

                                // For condition 3 the picked date is stored both as
                                // updated_period_date and as last_period_date, alongside the
                                // existing cycle length.
                                if (patientLegacy.medical_condition.condition_id == 3) {
                                    hashMapMedical.put("cycle_length", patientLegacy.medical_condition.cycle_length);
                                    hashMapMedical.put("updated_period_date", lastPeriodDate[0]);
                                }
                                // Uses the date chosen in the picker, not the field text, so only
                                // a picked date reaches hashMapMedical.
                                hashMapMedical.put("last_period_date", lastPeriodDate[0]);

                                // Flagged only when a stored last period date exists and differs
                                // from the field text; then the slash form is put in
                                // editProfileRequest.
                                if (!Utils.isNullOrEmpty(patientLegacy.medical_condition.last_period_date)) {
                                    if (!patientLegacy.medical_condition.last_period_date.equalsIgnoreCase(last_period_date)) {
                                        hasLmpChanged = true;
                                        editProfileRequest.last_period_date = lpdSlash[0];
                                        getActivity().runOnUiThread(() -> btnSaveTags.setVisibility(View.VISIBLE));
                                    }
                                }
                            }
                        }
                    }

                });


        eddEt.setOnClickListener(v -> {

            AppUtils.hideKeyboard(getActivity(), v.getWindowToken());
            Calendar calendar_edd = Calendar.getInstance();
            int year = calendar_edd.get(Calendar.YEAR), month = calendar_edd.get(Calendar.MONTH), day = calendar_edd.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.datepicker, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                    // Builds a Calendar at the picked date with the current time of day and
                    // divides its milliseconds by 1000, so edd[0] is in seconds; for example
                    // 1,234,567,000 ms becomes 1,234,567 s.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(DatePickerFragment.getDay(day)));
                    edd[0] = cal.getTime().getTime() / 1000L;
                    eddEt.setText(year + "-" + DatePickerFragment.getMonth(month) + "-" + DatePickerFragment.getDay(day));
                    eddStr[0] = year + "/" + DatePickerFragment.getMonth(month) + "/" + DatePickerFragment.getDay(day);

                }
            }, year, month, day) {
            };
            datePickerDialog.show();
        });
        disposable = RxTextView.textChanges(eddEt)
                .skipInitialValue()
                .debounce(1500, TimeUnit.MILLISECONDS)
                .map(charSequence -> charSequence.toString())
                .subscribe(due_date -> {
                    if (StringUtils.isNullOrEmpty(due_date)) {
                        due_date = "";
                    }
                    // Compares the stored due date with edd[0], the seconds value from the picker
                    // or from updateInformation; the field text itself is not compared. On a
                    // difference the seconds go into basicInfoData and the slash form goes into
                    // editProfileRequest.
                    if (patientLegacy.due_date != edd[0]) {
                        basicInfoData.put("due_date", edd[0]);
                        haseddChanged = true;
                        editProfileRequest.due_date = eddStr[0];
                        getActivity().runOnUiThread(() -> btnSaveTags.setVisibility(View.VISIBLE));

                    }

                });


    }

    /**
     * Shows a blocking loader, reads the patient documents for the current user, fills the header
     * and every basic field from each one and then wires setUpBasicInfo with it. The loader is
     * hidden on success or failure. With several documents, each one overwrites the fields and
     * wires the listeners again, so the last document wins.
     */
    private void updateInformation() {
        Utils.showLoader(true, getActivity(), "Fetching information, please wait...");

        FirestoreHelper.getInstance().getPatientInfo(QuareTro.getInstance().getUserId()).get().addOnSuccessListener(
                queryDocumentSnapshots -> {
                    if (queryDocumentSnapshots != null && !queryDocumentSnapshots.isEmpty() && !Utils.isListNullOrEmpty(queryDocumentSnapshots.getDocuments())) {
                        List<DocumentSnapshot> documentSnapshots = queryDocumentSnapshots.getDocuments();
                        for (DocumentSnapshot documentSnapshot : documentSnapshots) {
                            // Kept in the field so the save callbacks and the interval listener
                            // can read the loaded patient.
                            patient = documentSnapshot.toObject(Patient.class);
                            patient_initial.setText(StringUtils.getInitial(patient.name));
                            patient_name.setText(patient.name);
                            nameEt.setText(patient.name);
                            genderEt.setText(patient.gender);
                            bloodgroupEt.setText(patient.blood_group);
                            heightEt.setText(patient.height);

                            if (patient.medical_condition != null) {
                                lmpEt.setText(patient.medical_condition.last_period_date);

                                ArrayList<Patient> list = QuareTro.getInstance().readPatientList(getActivity(), "patients");
                                // The summary is set once per locally stored patient, always from
                                // the loaded document, so an empty local list leaves it unchanged.
                                for (Patient patient2 : list) {
                                    condition.setText(StringUtils.getConditionInformation(patient, getActivity()));
                                }
                                if (!Utils.isNullOrEmpty(patient.date_of_birth)) {
                                    dobEt.setText(patient.date_of_birth);
                                } else {
                                    // With no date of birth, condition 2 shows its
                                    // last_period_date in the birth-date field; the date-of-birth
                                    // listener writes an edited value back to that same key.
                                    if (patient.medical_condition.condition_id == 2) {
                                        dobEt.setText(patient.medical_condition.last_period_date);
                                    }
                                }
                            } else {
                                if (!Utils.isNullOrEmpty(patient.date_of_birth)) {
                                    dobEt.setText(patient.date_of_birth);
                                }
                            }

                            // due_date is stored in seconds and multiplied by 1000 for DateUtils;
                            // for example 1,234,567 becomes 1,234,567,000 ms, formatted as
                            // yyyy-MM-dd.
                            String due_date = DateUtils.getDueDate(patient.due_date * 1000, "yyyy-MM-dd");
                            eddEt.setText(due_date);

                            // edd[0] is the baseline that the due-date listener compares with; a
                            // stored value that is not positive is treated as 0.
                            if (patient.due_date > 0) {
                                edd[0] = patient.due_date;

                            } else {
                                edd[0] = 0L;

                            }
                            // A stored photo URL replaces the initial badge with the image loaded
                            // by Glide; otherwise the initial stays visible.
                            if (!StringUtils.isNullOrEmpty(patient.profile_pic_url)) {
                                patient_initial.setVisibility(View.GONE);
                                patient_image.setVisibility(View.VISIBLE);

                                Glide.with(this)
                                        .load(patient.profile_pic_url)
                                        .into(patient_image);


                            } else {
                                patient_initial.setVisibility(View.VISIBLE);
                                patient_image.setVisibility(View.GONE);

                            }
                            // Listeners are wired only after the fields are filled, so
                            // skipInitialValue keeps the loaded values from being taken as edits.
                            setUpBasicInfo(patient);


                        }

                    }
                    Utils.hideLoader();
                }).addOnFailureListener(e -> {
            Utils.hideLoader();
            e.printStackTrace();

        });

    }

    /**
     * Looks up every view from the inflated layout and wires the photo picker, the save button and
     * the five collapsible sections. It reads getView(), so it can only run after onCreateView has
     * returned a view.
     */
    private void initUI() {
        patient_initial = getView().findViewById(R.id.patient_initial);
        user_image_initial = getView().findViewById(R.id.user_image_initial);
        // Opens a chooser for any openable image; the result comes back in onActivityResult.
        user_image_initial.setOnClickListener(v -> {
            Intent open_file = new Intent(Intent.ACTION_GET_CONTENT);
            open_file.addCategory(Intent.CATEGORY_OPENABLE);
            open_file.setType("image/*");
            // onConfirmShare checks REQUEST_IMAGE before uploading.
            startActivityForResult(open_file, REQUEST_IMAGE);
        });
        ivAbout = getView().findViewById(R.id.ivAbout);
        ivMh = getView().findViewById(R.id.ivMh);
        ivFh = getView().findViewById(R.id.ivFh);
        ivPh = getView().findViewById(R.id.ivPh);
        ivGh = getView().findViewById(R.id.ivGh);
        patient_name = getView().findViewById(R.id.patient_name);
        condition = getView().findViewById(R.id.condition);
        patient_image = getView().findViewById(R.id.patient_image);
        llAbout = getView().findViewById(R.id.llBasicInfo);
        llBasicExpand = getView().findViewById(R.id.llexpandBasic);
        phMessageTv = getView().findViewById(R.id.phmessage);
        btnSaveTags = getView().findViewById(R.id.save_tags);
        btnSaveTags.setOnClickListener(v -> onSaveTagsClick(v));
        add_button = getView().findViewById(R.id.add_button);
        // Each header rotates its arrow and toggles its expandable section.
        llAbout.setOnClickListener((View v) -> {
            rotateArrow(ivAbout);
            if (llBasicExpand.isExpanded()) {
                llBasicExpand.collapse();
            } else {
                llBasicExpand.expand();
            }

        });
        llMedicalHistory = getView().findViewById(R.id.llMedicalHistory);
        llMedicalExpand = getView().findViewById(R.id.llMedicalExpand);
        llMedicalHistory.setOnClickListener((View v) -> {
            rotateArrow(ivMh);
            if (llMedicalExpand.isExpanded()) {
                llMedicalExpand.collapse();
            } else {
                llMedicalExpand.expand();
            }

        });
        llfamilHistory = getView().findViewById(R.id.llfamilHistory);
        llFamilyExpand = getView().findViewById(R.id.llfamilyExpand);
        llfamilHistory.setOnClickListener((View v) -> {
            rotateArrow(ivFh);
            if (llFamilyExpand.isExpanded()) {
                llFamilyExpand.collapse();
            } else {
                llFamilyExpand.expand();
            }
        });
        llPregnancyHistory = getView().findViewById(R.id.llPregnancyHistory);
        llPregnancyExpand = getView().findViewById(R.id.llPregnancyExpand);
        // Expanding the pregnancy section reloads the pregnancy history and rebuilds its adapter.
        llPregnancyHistory.setOnClickListener((View v) -> {
            rotateArrow(ivPh);
            if (llPregnancyExpand.isExpanded()) {
                llPregnancyExpand.collapse();

            } else {
                llPregnancyExpand.expand();
                setPhFromFirebase();
            }

        });
        llGynaecHistory = getView().findViewById(R.id.llGynaecHistory);
        llGynaecExpand = getView().findViewById(R.id.llGynaecExpand);
        llGynaecHistory.setOnClickListener((View v) -> {
            rotateArrow(ivGh);
            if (llGynaecExpand.isExpanded()) {
                llGynaecExpand.collapse();

            } else {
                llGynaecExpand.expand();
            }

        });

        mMhTags = getView().findViewById(R.id.mh_tags);
        mFhTags = getView().findViewById(R.id.fh_tags);
        loaderfc = getView().findViewById(R.id.loaderfc);
        loadermh = getView().findViewById(R.id.loadermh);
        phRv = getView().findViewById(R.id.ph_rv);
        mIntervalEt = getView().findViewById(R.id.interval_et);
        ttcEt = getView().findViewById(R.id.ttc_et);
        period_length_et = getView().findViewById(R.id.period_length_et);
        cyclesRadioGroup = getView().findViewById(R.id.radio_cycles);
        irregRadioButton = getView().findViewById(R.id.radioIrreg);
        regRadioButton = getView().findViewById(R.id.radioReg);

        nameEt = getView().findViewById(R.id.name_et);
        dobEt = getView().findViewById(R.id.dob_et);
        genderEt = getView().findViewById(R.id.tvGender);
        bloodgroupEt = getView().findViewById(R.id.tvBloodGroup);
        heightEt = getView().findViewById(R.id.tvheight);
        eddEt = getView().findViewById(R.id.tvEdd);
        lmpEt = getView().findViewById(R.id.tvlmp);

        llEDD = getView().findViewById(R.id.llEDD);
        llLMP = getView().findViewById(R.id.llLMP);
        llPregnancyConditions = getView().findViewById(R.id.llPregnancyConditions);
        llGynaec = getView().findViewById(R.id.llGynaec);

    }

    /**
     * Animates from rotationAngle+180 to rotationAngle over 500 ms, then advances the shared angle
     * by 180 modulo 360. From 0 it runs 180 to 0 and stores 180; the next call runs 360 to 180 and
     * stores 0. Because the angle is shared, the direction alternates across all arrows together,
     * not for each arrow separately.
     */
    private void rotateArrow(View v) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "rotation", rotationAngle + 180, rotationAngle);
        animator.setDuration(500);
        animator.start();
        rotationAngle += 180;
        rotationAngle %= 360;
    }

    /**
     * Each resume reloads the pregnancy history and the gynaecological data, which also recreates
     * gynaecData and the cycle listeners.
     */
    @Override
    public void onResume() {
        super.onResume();
        setPhFromFirebase();
        setGynaecHistory();
    }

    /**
     * Counts existing pregnancy histories with the ordered query so the add button knows the next
     * pregnancy number. It then rebuilds the live list adapter and calls onStart so the new
     * adapter starts listening. The add button gets its listener only once that count query
     * succeeds.
     */
    private void setPhFromFirebase() {
        ArrayList<PregnancyHistory> pregnancyHistories = new ArrayList<>();
        pregnancyHistories.clear();
        Query query = FirestoreHelper.getInstance().getPhForPatientFromFireStoreOrdered(QuareTro.getInstance().getUserId());

        query.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                for (DocumentSnapshot document : task.getResult().getDocuments()) {
                    PregnancyHistory history = document.toObject(PregnancyHistory.class);
                    pregnancyHistories.add(history);
                }
                setAddButtonOnClickListener(pregnancyHistories);
            }
        });

        setPhAdapter();
        onStart();
    }

    /**
     * Builds a horizontal FirestoreRecyclerOptions adapter on the unordered pregnancy-history
     * query. A separate one-shot read of the same query swaps the empty message for the list when
     * at least one document exists. Each call replaces adapter, so onStart and onStop act on the
     * newest one.
     */
    private void setPhAdapter() {

        // Create a new layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        // Set up FirestoreRecyclerOptions object
        Query query = FirestoreHelper.getInstance().getPhForPatientFromFireStore(QuareTro.getInstance().getUserId());
        FirestoreRecyclerOptions<PregnancyHistory> options = new FirestoreRecyclerOptions.Builder<PregnancyHistory>()
                .setQuery(query, PregnancyHistory.class)
                .build();

        query.get().addOnCompleteListener(task -> {

            if (task.isSuccessful() && !task.getResult().isEmpty()) {
                phMessageTv.setVisibility(View.GONE);
                phRv.setVisibility(View.VISIBLE);
            }

        });

        adapter = new PregnancyHistoryAdapter(PregnancyHistory.class, R.layout.ph_list_item, options, this);

        phRv.setLayoutManager(layoutManager);
        phRv.setAdapter(adapter);
    }

    /**
     * The list captured here is the one filled by setPhFromFirebase's query; its size plus one
     * becomes num_pregnancy, so two stored histories open the tracker for pregnancy 3. Offline
     * taps only give haptic feedback.
     */
    private void setAddButtonOnClickListener(ArrayList<PregnancyHistory> pregnancyHistories) {
        add_button.setOnClickListener(view -> {
            if (NetworkUtil.getConnectivityStatus(getActivity()) == AppConstants.NO_INTERNET_CONNECTED_STATE) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            } else {

                Intent intent = new Intent(getActivity(), PregnancyHistoryTrackerActivity.class);
                intent.putExtra("mother_id", QuareTro.getInstance().getUserId());
                intent.putExtra("num_pregnancy", pregnancyHistories.size() + 1);
                startActivity(intent);
            }
        });
    }

    /**
     * Attaches a live snapshot listener on the user's medical history ordered by date_modified.
     * Each snapshot reduces the records to the newest per id, collects the names whose value is
     * true and rebuilds the tag view with those names preselected. tagslist is the full catalogue
     * shown as tags.
     */
    private void setMhTagsAdapter(ArrayList<String> tagslist) {


        selectedSlots = new ArrayList<>();
        final ArrayList<String> tags = new ArrayList<>();
        tags.clear();

        ArrayList<MedicalHistory> selected_history = new ArrayList<>();

        Query query = FirestoreHelper.getInstance().getMhForPatientFromFireStore(QuareTro.getInstance().getUserId()).orderBy("date_modified");

        query.addSnapshotListener((queryDocumentSnapshots, e) -> {
            for (DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()) {
                if (doc.exists()) {
                    // The fields are cast directly, so each document must hold value, id, name and
                    // date_modified with these types.
                    boolean value = (boolean) doc.get("value");
                    long id = (long) doc.get("id");
                    String name = (String) doc.get("name");
                    long date_modified = (long) doc.get("date_modified");
                    MedicalHistory history = getMedicalHistory(value, id, name, date_modified);
                    // Only records whose edited_by_id equals the current user id are kept.
                    if (history.edited_by_id == QuareTro.getInstance().getUserId()) {
                        selected_history.add(history);
                    }
                }
            }
            tags.clear();
            selectedMhMap = new HashMap<>();


            // Records arrive sorted by date_modified, so for a repeated id the later put replaces
            // the earlier one and the map ends with the newest record per id; for example id 5
            // saved true and then false leaves false, and that tag is not selected.
            for (MedicalHistory history : selected_history) {
                if (selectedMhMap.get(history.id) != null) {
                    if (selectedMhMap.get(history.id).getDate_modified() < history.getDate_modified()) {
                        selectedMhMap.put((int) history.id, history);
                    }
                } else {
                    selectedMhMap.put((int) history.id, history);
                }
            }

            for (Map.Entry<Integer, MedicalHistory> entry : selectedMhMap.entrySet()) {
                if (entry.getValue() != null) {
                    MedicalHistory history = entry.getValue();
                    if (history.isValue()) {
                        tags.add(history.name);
                    }
                }
            }

            setMhAdapter(tagslist, tags);

        });

        // Hidden as soon as the listener is attached, before the first snapshot arrives.
        loadermh.setVisibility(View.GONE);
    }

    /**
     * Builds an in-memory record from raw document fields; the edited_by fields are left unset.
     */
    private MedicalHistory getMedicalHistory(boolean value, long id, String name, long date_modified) {
        MedicalHistory history = new MedicalHistory(name, id);
        history.setDate_modified(date_modified);
        history.setValue(value);
        return history;
    }

    /**
     * Creates a fresh TagAdapter over the catalogue on each call, inflating mh_tag_view for each
     * tag, and marks the given names as selected.
     */
    private void setMhAdapter(ArrayList<String> tagslist, final ArrayList<String> tags) {

        final TagAdapter<String> tagAdapter = new TagAdapter<String>(tagslist) {
            @Override
            public View getView(FlowLayout parent, int position, String saved_tags) {
                TextView tv = (TextView) mInflater.inflate(R.layout.mh_tag_view, mMhTags, false);
                tv.setText(saved_tags);
                return tv;
            }
        };

        mMhTags.setAdapter(tagAdapter);
        // Each click appends a new record for every catalogue entry whose name matches ignoring
        // case, carrying the new state and the current time. Nothing is changed in place, so
        // history is append-only and the load path picks the newest record per id.
        mMhTags.setOnTagClickListener((view, position, parent, isSelected) -> {
            String selected = tagAdapter.getItem(position);
            for (MedicalHistory history : medSlots) {

                if (history.name.equalsIgnoreCase(selected)) {
                    MedicalHistory new_history = new MedicalHistory(history.name, history.id);
                    if (isSelected) {
                        new_history.setValue(true);
                    } else {
                        new_history.setValue(false);
                    }
                    new_history.setDate_modified(new Date().getTime());
                    selectedSlots.add(new_history);
                    btnSaveTags.setVisibility(View.VISIBLE);

                    hasMhChanged = true;
                }
            }
            return false;
        });
        // reset selected list
        tagAdapter.setSelectedList(tags);
    }

    /**
     * Same flow as setMhTagsAdapter but for family history; here the loader is hidden in
     * setFhAdapter once a snapshot has been handled.
     */
    private void setFhTagsAdapter(ArrayList<String> fhList) {

        selectedSlotsFamilyhistory = new ArrayList<>();
        final ArrayList<String> selected = new ArrayList<>();
        selected.clear();
        ArrayList<MedicalHistory> selected_history = new ArrayList<>();
        Query query = FirestoreHelper.getInstance().getFhForPatientFromFireStore(QuareTro.getInstance().getUserId()).orderBy("date_modified");

        query.addSnapshotListener((queryDocumentSnapshots, e) -> {
            for (DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()) {
                if (doc.exists()) {
                    boolean value = (boolean) doc.get("value");
                    long id = (long) doc.get("id");
                    String name = (String) doc.get("name");
                    long date_modified = (long) doc.get("date_modified");
                    MedicalHistory history = getMedicalHistory(value, id, name, date_modified);
                    if (history.edited_by_id == QuareTro.getInstance().getUserId()) {
                        selected_history.add(history);
                    }
                }

            }
            selected.clear();

            selectedFhMap = new HashMap<>();

            for (MedicalHistory history : selected_history) {
                if (selectedFhMap.get(history.id) != null) {
                    if (selectedFhMap.get(history.id).getDate_modified() < history.getDate_modified()) {
                        selectedFhMap.put((int) history.id, history);
                    }
                } else {
                    selectedFhMap.put((int) history.id, history);
                }
            }

            for (Map.Entry<Integer, MedicalHistory> entry : selectedFhMap.entrySet()) {
                if (entry.getValue() != null) {
                    MedicalHistory history = entry.getValue();
                    if (history.isValue()) {
                        selected.add(history.name);
                    }
                }
            }

            setFhAdapter(fhList, selected);

        });


    }

    /**
     * Like setMhAdapter, but clicks are handled by connectivity: offline, a click records nothing
     * and calls setTagClickable(false); online, it calls setTagClickable(true) and records the
     * change.
     */
    private void setFhAdapter(ArrayList<String> fhList, final ArrayList<String> tags) {

        final TagAdapter<String> tagAdapter = new TagAdapter<String>(fhList) {
            @Override
            public View getView(FlowLayout parent, int position, String saved_tags) {
                TextView tv = (TextView) mInflater.inflate(R.layout.mh_tag_view, mFhTags, false);
                tv.setText(saved_tags);
                return tv;
            }
        };

        mFhTags.setAdapter(tagAdapter);
        mFhTags.setOnTagClickListener((view, position, parent, isSelected) -> {

            if (NetworkUtil.getConnectivityStatus(getActivity()) == AppConstants.NO_INTERNET_CONNECTED_STATE) {
                mFhTags.setTagClickable(false);
            } else {
                mFhTags.setTagClickable(true);
                String selected = tagAdapter.getItem(position);
                for (MedicalHistory history : fhSlots) {

                    if (history.name.equalsIgnoreCase(selected)) {
                        MedicalHistory new_history = new MedicalHistory(history.name, history.id);
                        if (isSelected) {
                            new_history.setValue(true);
                        } else {
                            new_history.setValue(false);
                        }
                        new_history.setDate_modified(new Date().getTime());
                        selectedSlotsFamilyhistory.add(new_history);
                        btnSaveTags.setVisibility(View.VISIBLE);

                        hasFhChanged = true;

                    }
                }
            }
            return false;
        });
        tagAdapter.setSelectedList(tags);
        loaderfc.setVisibility(View.GONE);
    }

    @Override
    public void showLoading(boolean isRefreshing) {

    }

    /**
     * Receives the presenter's tag catalogue: names from family_history and medical_history become
     * tag labels and start the live listeners. Both lists are iterated directly, so both must be
     * non-null. An EditProfileResponse is accepted with no action.
     */
    @Override
    public void showContent(Object data) {
        if (data instanceof PatientProfileListResponse) {


            PatientProfileListResponse patientProfileListResponse = (PatientProfileListResponse) data;

            fhSlots = patientProfileListResponse.family_history;
            medSlots = patientProfileListResponse.medical_history;
            ArrayList<String> tagsList = new ArrayList<>();
            for (MedicalHistory history : medSlots) {
                tagsList.add(history.name);
            }
            ArrayList<String> fhSelected = new ArrayList<>();
            for (MedicalHistory history : fhSlots) {
                fhSelected.add(history.name);
            }
            setFhTagsAdapter(fhSelected);
            setMhTagsAdapter(tagsList);

        } else if (data instanceof EditProfileResponse) {

        }
    }

    @Override
    public void showError(Throwable e) {

    }

    /**
     * Saves every flagged change. Offline it only gives haptic feedback. Online it always sends
     * editProfileRequest through the presenter, then starts one Firestore write per flagged part;
     * each success clears its flag and calls checkForSuccessfulPosting.
     */
    public void onSaveTagsClick(View view) {

        if (NetworkUtil.getConnectivityStatus(getActivity()) == AppConstants.NO_INTERNET_CONNECTED_STATE) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        } else {
            profilePresenter.editPatient(editProfileRequest);

            if (hasFhChanged) {
                if (!Utils.isListNullOrEmpty(selectedSlotsFamilyhistory)) {
                    // History entries are added as new documents and never updated, matching the
                    // newest-per-id read in setFhTagsAdapter.
                    CollectionReference familyHistoryReference = (CollectionReference) FirestoreHelper.getInstance().getFhForPatientFromFireStore(QuareTro.getInstance().getUserId());
                    for (MedicalHistory history : selectedSlotsFamilyhistory) {
                        history.edited_by_id = QuareTro.getInstance().getUserId();
                        history.edited_by_name = QuareTro.getInstance().getUserName();
                        familyHistoryReference.add(history).addOnSuccessListener(documentReference -> {
                            // Whichever add succeeds first clears the flag and hides the button.
                            hasFhChanged = false;
                            btnSaveTags.setVisibility(View.GONE);
                            checkForSuccessfulPosting();


                        }).addOnFailureListener(e -> {
                            checkForSuccessfulPosting();

                        });
                    }

                }

            }

            if (hasGhChanged) {
                // gynaecData is created in setGynaecHistory, which onResume runs; the button is
                // hidden at once, while updateGynaecHistory clears the flag later.
                if (!gynaecData.isEmpty()) {
                    CollectionReference gynaecReference = (CollectionReference) FirestoreHelper.getInstance().getGhForPatientFromFireStore(QuareTro.getInstance().getUserId());
                    updateGynaecHistory(gynaecReference, gynaecData);
                    btnSaveTags.setVisibility(View.GONE);

                }
            }

            if (hasMhChanged) {
                if (!Utils.isListNullOrEmpty(selectedSlots)) {
                    CollectionReference medicalHistoryReference = (CollectionReference) FirestoreHelper.getInstance().getMhForPatientFromFireStore(QuareTro.getInstance().getUserId());
                    for (MedicalHistory history : selectedSlots) {
                        history.edited_by_id = QuareTro.getInstance().getUserId();
                        history.edited_by_name = QuareTro.getInstance().getUserName();

                        medicalHistoryReference.add(history).addOnSuccessListener(documentReference -> {
                            hasMhChanged = false;
                            checkForSuccessfulPosting();

                        }).addOnFailureListener(e -> {
                            checkForSuccessfulPosting();

                        });
                    }

                }

            }
            // Only the URL is written here; the image itself was uploaded in getImageData, which
            // set downloadUrl and this flag.
            if (hasProfilePicChanged) {
                if (downloadUrl != null) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("profile_pic_url", downloadUrl.toString());

                    // SetOptions.merge writes only the given keys into patients/{userId} and
                    // leaves the document's other fields as they are.
                    FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);

                    DocumentReference ref = db.collection("patients")
                            .document(String.valueOf(QuareTro.getInstance().getUserId()));

                    ref.set(data, SetOptions.merge()).addOnSuccessListener(unused -> {
                        hasProfilePicChanged = false;
                        // On success the URL is also stored through QuareTro.setProfilePic.
                        QuareTro.getInstance().setProfilePic(downloadUrl.toString());

                        checkForSuccessfulPosting();
                    });

                }
            }
            // The name, blood group, gender, height, date-of-birth and due-date branches each
            // merge the whole basicInfoData map into the patient document, so with several flags
            // set the same fields are written once per flag.
            if (hasNameChanged) {
                if (!basicInfoData.isEmpty()) {
                    FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);

                    DocumentReference ref = db.collection("patients")
                            .document(String.valueOf(QuareTro.getInstance().getUserId()));

                    ref.set(basicInfoData, SetOptions.merge()).addOnSuccessListener(unused -> {
                        // After the write, the session name, the header and the stored local
                        // patient list take the new name.
                        QuareTro.getInstance().setUserName((String) basicInfoData.get("name"));
                        patient_name.setText(QuareTro.getInstance().getUserName());
                        ArrayList<Patient> list = QuareTro.getInstance().readPatientList(getActivity(), "patients");
                        for (Patient patientLegacy : list) {
                            if (patientLegacy.user_id == QuareTro.getInstance().getUserId()) {
                                patientLegacy.name = (String) basicInfoData.get("name");
                            }
                        }
                        QuareTro.getInstance().writePatientList(getActivity(), "patients", list);

                        hasNameChanged = false;

                        checkForSuccessfulPosting();

                    });

                }
            }
            if (hasBloodgroupChanged) {
                if (!basicInfoData.isEmpty()) {
                    FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);

                    DocumentReference ref = db.collection("patients")
                            .document(String.valueOf(QuareTro.getInstance().getUserId()));

                    ref.set(basicInfoData, SetOptions.merge()).addOnSuccessListener(unused -> {
                        hasBloodgroupChanged = false;
                        checkForSuccessfulPosting();

                    });

                }
            }
            if (hasGenderChanged) {
                if (!basicInfoData.isEmpty()) {
                    FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);

                    DocumentReference ref = db.collection("patients")
                            .document(String.valueOf(QuareTro.getInstance().getUserId()));

                    ref.set(basicInfoData, SetOptions.merge()).addOnSuccessListener(unused -> {
                        hasGenderChanged = false;
                        checkForSuccessfulPosting();

                    });

                }
            }
            if (hasHeightChanged) {
                if (!basicInfoData.isEmpty()) {
                    FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);

                    DocumentReference ref = db.collection("patients")
                            .document(String.valueOf(QuareTro.getInstance().getUserId()));

                    ref.set(basicInfoData, SetOptions.merge()).addOnSuccessListener(unused -> {
                        hasHeightChanged = false;
                        checkForSuccessfulPosting();

                    });

                }
            }
            // This if has no braces; the if block below is its entire body.
            if (hasdobChanged)
                if (!basicInfoData.isEmpty()) {
                    FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);

                    DocumentReference ref = db.collection("patients")
                            .document(String.valueOf(QuareTro.getInstance().getUserId()));

                    ref.set(basicInfoData, SetOptions.merge()).addOnSuccessListener(unused -> {
                        hasdobChanged = false;
                        checkForSuccessfulPosting();
                        // For condition 2 a second merge writes hashMapMedical, whose
                        // last_period_date is the edited birth date, then mirrors it into the
                        // loaded patient and the stored list.
                        if (patient.medical_condition != null) {
                            if (patient.medical_condition.condition_id == 2) {
                                HashMap<String, Object> data = new HashMap<>();
                                data.put("medical_condition", hashMapMedical);

                                FirebaseFirestore db2 = FirebaseFirestore.getInstance(QuareTro.firebaseApp);

                                DocumentReference ref2 = db2.collection("patients")
                                        .document(String.valueOf(QuareTro.getInstance().getUserId()));
                                ref2.set(data, SetOptions.merge()).addOnSuccessListener(unused1 -> {
                                    hasdobChanged = false;
                                    ArrayList<Patient> list = QuareTro.getInstance().readPatientList(getActivity(), "patients");
                                    for (Patient patient : list) {
                                        if (patient.user_id == QuareTro.getInstance().getUserId()) {

                                            this.patient.medical_condition.last_period_date = (String) hashMapMedical.get("last_period_date");
                                            patient.last_period_date = (String) hashMapMedical.get("last_period_date");
                                            condition.setText(StringUtils.getConditionInformation(this.patient, getActivity()));
                                        }
                                    }
                                    QuareTro.getInstance().writePatientList(getActivity(), "patients", list);
                                    checkForSuccessfulPosting();


                                }).addOnFailureListener(e -> Log.e("fail", "patient data write failed"));

                            }
                        }

                    });

                }
            if (haseddChanged) {
                if (!basicInfoData.isEmpty()) {
                    FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);

                    DocumentReference ref = db.collection("patients")
                            .document(String.valueOf(QuareTro.getInstance().getUserId()));

                    ref.set(basicInfoData, SetOptions.merge()).addOnSuccessListener(unused -> {
                        haseddChanged = false;
                        checkForSuccessfulPosting();

                        // The due date comes back from basicInfoData in seconds. A missing
                        // condition is filled as condition 1 with the patient's last period date;
                        // then the current week and day are recomputed through Utils from the
                        // patient's last period date, or from the session's one when that is
                        // empty.
                        patient.due_date = (Long) basicInfoData.get("due_date");
                        if (patient.medical_condition == null) {
                            Condition condition = new Condition();
                            condition.condition_id = 1;
                            condition.last_period_date = patient.last_period_date;
                            patient.medical_condition = condition;
                        }
                        if (!Utils.isNullOrEmpty(patient.last_period_date)) {
                            QuareTro.getInstance().setCurrentWeek(Utils.getCurrentWeek(Utils.getDueDate(patient.last_period_date, 0, getActivity()), getActivity()));
                            QuareTro.getInstance().setCurrentDay(Utils.getDays(Utils.getDueDate(patient.last_period_date, 0, getActivity()), getActivity()));
                        } else if (!Utils.isNullOrEmpty(QuareTro.getInstance().getLastPeriodDate())) {
                            QuareTro.getInstance().setCurrentWeek(Utils.getCurrentWeek(Utils.getDueDate(QuareTro.getInstance().getLastPeriodDate(), 0, getActivity()), getActivity()));
                            QuareTro.getInstance().setCurrentDay(Utils.getDays(Utils.getDueDate(QuareTro.getInstance().getLastPeriodDate(), 0, getActivity()), getActivity()));

                        }
                        condition.setText(StringUtils.getConditionInformation(patient, getActivity()));
                    });

                }
            }
            if (hasLmpChanged) {
                // hashMapMedical is created only by the date and interval listeners; here it is
                // written under medical_condition.
                if (!hashMapMedical.isEmpty()) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("medical_condition", hashMapMedical);

                    FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);

                    DocumentReference ref = db.collection("patients")
                            .document(String.valueOf(QuareTro.getInstance().getUserId()));

                    ref.set(data, SetOptions.merge()).addOnSuccessListener(unused -> {
                        hasLmpChanged = false;
                        checkForSuccessfulPosting();

                        ArrayList<Patient> list = QuareTro.getInstance().readPatientList(getActivity(), "patients");
                        for (Patient patient : list) {
                            if (patient.user_id == QuareTro.getInstance().getUserId()) {
                                // Only updated_period_date is copied into the loaded patient,
                                // while the stored list gets last_period_date; for conditions
                                // other than 3 the map has no updated_period_date, so null is
                                // copied.
                                this.patient.medical_condition.updated_period_date = (String) hashMapMedical.get("updated_period_date");
                                patient.last_period_date = (String) hashMapMedical.get("last_period_date");
                                condition.setText(StringUtils.getConditionInformation(this.patient, getActivity()));
                            }
                        }
                        QuareTro.getInstance().writePatientList(getActivity(), "patients", list);


                    }).addOnFailureListener(e -> Log.e("fail", "patient data write failed"));

                }
            }
            // Hidden, and the loader shown, after all writes have been started; their callbacks
            // run later on the main thread and hide the loader again.
            btnSaveTags.setVisibility(View.GONE);
            Utils.showLoader(true, getActivity(), "Updating profile, please wait...");
        }

    }

    /**
     * Called from each write callback. It always hides the loader, and it hides the save button
     * only when every dirty flag is false, so a part whose write failed keeps the button visible
     * for another try.
     */
    private void checkForSuccessfulPosting() {
        Utils.hideLoader();
        if (!(hasGhChanged || hasMhChanged || hasFhChanged || hasNameChanged || hasProfilePicChanged || hasLmpChanged || haseddChanged || hasdobChanged || hasHeightChanged || hasGenderChanged || hasBloodgroupChanged)) {
            btnSaveTags.setVisibility(View.GONE);

        }

    }

    /**
     * Opens the tracker for an existing entry, passing its number and the parcel-wrapped history;
     * offline the click does nothing.
     */
    @Override
    public void onPhClick(PregnancyHistory history) {

        if (NetworkUtil.getConnectivityStatus(getActivity()) != AppConstants.NO_INTERNET_CONNECTED_STATE) {
            Intent intent = new Intent(getActivity(), PregnancyHistoryTrackerActivity.class);
            intent.putExtra("mother_id", QuareTro.getInstance().getUserId());
            intent.putExtra("num_pregnancy", history.getPregnancy_num());
            intent.putExtra("pregnancy_history", Parcels.wrap(history));
            startActivity(intent);
        }


    }

    /**
     * Loads the first existing gynaecological entry from the ordered query into the fields and
     * keeps its values in one-element arrays as baselines. The radio and debounced text listeners
     * then fill gynaecData and set hasGhChanged only when a value differs from its baseline. The
     * listeners are attached right away, before the read completes.
     */
    private void setGynaecHistory() {
        Query query = FirestoreHelper.getInstance().getGhForPatientFromFireStoreOrdered(QuareTro.getInstance().getUserId());
        final long interval[] = {0}, trying_to_conceive[] = {0}, period_length[] = {0};
        final boolean[] cycle_regular = {false};
        query.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Only the first existing entry is applied
                for (DocumentSnapshot document : task.getResult().getDocuments()) {
                    if (document.exists()) {
                        HashMap<String, Object> data = (HashMap<String, Object>) document.getData();
                        // Returning from the lambda also ends the loop.
                        if (data == null) return;

                        if (data.containsKey("interval")) {
                            // Each baseline is set before its field text, so the debounced echo of
                            // the loaded text equals the baseline and is not flagged; for example
                            // a stored interval of 28 sets interval[0] to 28, then the field shows
                            // 28, and 28 equals 28.
                            interval[0] = (long) data.get("interval");
                            mIntervalEt.setText(String.valueOf(interval[0]));
                        }
                        if (data.containsKey("trying_to_conceive")) {
                            trying_to_conceive[0] = (long) data.get("trying_to_conceive");
                            ttcEt.setText(String.valueOf(trying_to_conceive[0]));
                        }
                        if (data.containsKey("period_length")) {
                            period_length[0] = (long) data.get("period_length");
                            period_length_et.setText(String.valueOf(period_length[0]));
                        }
                        if (data.containsKey("cycle_regular")) {
                            cycle_regular[0] = (boolean) data.get("cycle_regular");
                            if (cycle_regular[0]) {
                                if (cyclesRadioGroup.getCheckedRadioButtonId() != regRadioButton.getId()) {
                                    cyclesRadioGroup.check(regRadioButton.getId());
                                }
                                // A regular cycle ends the callback here; the break below is
                                // reached only for an irregular cycle or when the cycle key is
                                // absent.
                                return;
                            }

                            if (cyclesRadioGroup.getCheckedRadioButtonId() != irregRadioButton.getId()) {
                                cyclesRadioGroup.check(irregRadioButton.getId());
                            }
                        }
                        break;
                    }

                }
            }
        });

        // Recreated on each call, so gynaecological edits not yet saved are dropped on resume.
        gynaecData = new HashMap<>();
        cyclesRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // Both radio branches stamp date_modified and the editor, but the flag is set only
            // when the choice differs from the loaded baseline, so the check() calls made while
            // loading do not mark a change.
            if (checkedId == regRadioButton.getId()) {
                gynaecData.put("cycle_regular", true);
                gynaecData.put("date_modified", new Date().getTime());
                gynaecData.put("edited_by_id", QuareTro.getInstance().getUserId());
                gynaecData.put("edited_by_name", QuareTro.getInstance().getUserName());

                if (!cycle_regular[0]) {
                    hasGhChanged = true;
                    btnSaveTags.setVisibility(View.VISIBLE);
                }

            }

            if (checkedId == irregRadioButton.getId()) {
                gynaecData.put("cycle_regular", false);
                gynaecData.put("date_modified", new Date().getTime());
                gynaecData.put("edited_by_id", QuareTro.getInstance().getUserId());
                gynaecData.put("edited_by_name", QuareTro.getInstance().getUserName());

                if (cycle_regular[0]) {
                    hasGhChanged = true;
                    btnSaveTags.setVisibility(View.VISIBLE);
                }
            }
        });

        // Unlike the basic-info listeners, these do not skip the initial value, so each one emits
        // the current text after 1.5 seconds; empty text is read as 0 and matches the default
        // baseline of 0.
        disposable = RxTextView.textChanges(mIntervalEt)
                .debounce(1500, TimeUnit.MILLISECONDS)
                .map(charSequence -> charSequence.toString())

                .subscribe(intervalText -> {
                    if (StringUtils.isNullOrEmpty(intervalText)) {
                        intervalText = "0";
                    }
                    gynaecData.put("interval", Long.parseLong(intervalText));
                    gynaecData.put("date_modified", new Date().getTime());
                    gynaecData.put("edited_by_id", QuareTro.getInstance().getUserId());
                    gynaecData.put("edited_by_name", QuareTro.getInstance().getUserName());

                    // A changed interval also rebuilds hashMapMedical, with the interval as
                    // cycle_length for condition 3 and the current last period date, which
                    // updateGynaecHistory then merges into the patient document.
                    if (interval[0] != Long.parseLong(intervalText)) {
                        hasGhChanged = true;
                        getActivity().runOnUiThread(() -> btnSaveTags.setVisibility(View.VISIBLE));

                        ArrayList<Patient> list = QuareTro.getInstance().readPatientList(getActivity(), "patients");
                        for (Patient patient : list) {
                            // Without a loaded patient or medical condition there is nothing to
                            // carry the cycle length, and hashMapMedical is left as it is.
                            if (this.patient != null && this.patient.user_id == QuareTro.getInstance().getUserId() && this.patient.medical_condition != null) {
                                hashMapMedical = new HashMap<>();
                                hashMapMedical.put("condition_id", this.patient.medical_condition.condition_id);

                                if (this.patient.medical_condition.condition_id == 3) {
                                    hashMapMedical.put("cycle_length", Long.parseLong(intervalText));
                                }

                                hashMapMedical.put("last_period_date", this.patient.medical_condition.last_period_date);

                            }
                        }
                    }
                });
        disposableTTC = RxTextView.textChanges(ttcEt)
                .debounce(1500, TimeUnit.MILLISECONDS)
                .map(charSequence -> charSequence.toString())
                .subscribe(ttcText -> {
                    if (StringUtils.isNullOrEmpty(ttcText)) {
                        ttcText = "0";
                    }
                    gynaecData.put("trying_to_conceive", Long.parseLong(ttcText));
                    gynaecData.put("date_modified", new Date().getTime());
                    gynaecData.put("edited_by_id", QuareTro.getInstance().getUserId());
                    gynaecData.put("edited_by_name", QuareTro.getInstance().getUserName());

                    if (trying_to_conceive[0] != Long.parseLong(ttcText)) {
                        hasGhChanged = true;
                        getActivity().runOnUiThread(() -> btnSaveTags.setVisibility(View.VISIBLE));
                    }
                });
        disposablePL = RxTextView.textChanges(period_length_et)
                .debounce(1500, TimeUnit.MILLISECONDS)
                .map(charSequence -> charSequence.toString())
                .subscribe(periodLengthText -> {
                    if (StringUtils.isNullOrEmpty(periodLengthText)) {
                        periodLengthText = "0";
                    }
                    gynaecData.put("period_length", Long.parseLong(periodLengthText));
                    gynaecData.put("date_modified", new Date().getTime());
                    gynaecData.put("edited_by_id", QuareTro.getInstance().getUserId());
                    gynaecData.put("edited_by_name", QuareTro.getInstance().getUserName());
                    if (period_length[0] != Long.parseLong(periodLengthText)) {
                        hasGhChanged = true;
                        getActivity().runOnUiThread(() -> btnSaveTags.setVisibility(View.VISIBLE));
                    }

                });
    }

    /**
     * Adds gynaecData as a new document. On success, if an interval was part of it, it also merges
     * hashMapMedical into the patient document. hasGhChanged is cleared only by that second write.
     */
    private void updateGynaecHistory(CollectionReference gynaecReference, Map<String, Object> gynaecData) {
        if (!gynaecData.isEmpty()) {
            gynaecReference.add(gynaecData).addOnSuccessListener(documentReference -> {
                Log.w("Preg-FireStore", "successfully updating document");
                checkForSuccessfulPosting();

                if (gynaecData.containsKey("interval")) {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("medical_condition", hashMapMedical);

                    FirebaseFirestore db2 = FirebaseFirestore.getInstance(QuareTro.firebaseApp);

                    DocumentReference ref2 = db2.collection("patients")
                            .document(String.valueOf(QuareTro.getInstance().getUserId()));

                    ref2.set(data, SetOptions.merge()).addOnSuccessListener(unused1 -> {
                        hasGhChanged = false;

                        checkForSuccessfulPosting();


                    }).addOnFailureListener(e -> Log.e("fail", "patient data write failed"));
                }


            }).addOnFailureListener(e -> {
                checkForSuccessfulPosting();

                Log.w("Preg-FireStore", "Error updating document", e);
            });
        }
    }

    @Override
    public void onStart() {
        // The adapter is null until setPhAdapter runs, so listening starts only once it exists;
        // setPhFromFirebase also calls this method directly.
        super.onStart();
        if (adapter != null)
            adapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null)
            adapter.stopListening();
    }

    /**
     * For any OK result with data, reads the picked file's display name and size from the content
     * resolver and, when the size is within the limit, asks for confirmation before onConfirmShare
     * uploads it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d("ADD/EDIT", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        if (resultCode == Activity.RESULT_OK) {

            if (data != null) {
                Uri uri = data.getData();
                // Get the cursor
                Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                /*
                 * Get the column indexes of the data in the Cursor, move to the first row in
                 * the Cursor, get the data, and display it.
                 */
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();

                String fileName = cursor.getString(nameIndex);
                long fileSize = cursor.getLong(sizeIndex);


                // 25 * 1024 * 1024 is 26,214,400 bytes; larger files are refused with a toast.
                if (fileSize > (25 * 1024 * 1024)) {

                    Toast.makeText(getActivity(), "File size cannot be greater than 3 MB", Toast.LENGTH_LONG).show();

                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Confirm Upload");
                    builder.setMessage("Are you sure you want to upload?");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Yes", (dialogInterface, i) -> {
                        onConfirmShare(uri, requestCode, fileName);
                    });
                    builder.setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());

                    AlertDialog alert = builder.create();
                    alert.show();

                }
            }
        }

    }

    /**
     * Shows the loader, gets a fresh key from push() on a realtime database node under the upload
     * path and uploads the image to storage under that key; push().getKey() only generates the
     * key, and no data is written to that node.
     */
    private void onConfirmShare(Uri uri, int requestCode, String fileName) {


        if (requestCode == REQUEST_IMAGE) {
            // get a ref to the db

            Utils.showLoader(true, getActivity(), "Updating profile, please wait...");

            DatabaseReference messagesRef = FirebaseDatabase.getInstance().getReference().child(PATH_UPLOAD).child("messages");
            StorageReference uploadReference = FirebaseStorage.getInstance().getReference(PATH_UPLOAD);
            // get a key for where the message will go in firebase
            String key = messagesRef.push().getKey();
            // create a ref to where you want to store the image in storage
            StorageReference imageReference = uploadReference.child(key);
            // do the actual puts to storage


            putImageInStorage(imageReference, uri, key);

        }
    }

    /**
     * Decodes the picked image, passes it to ImageUtils.resize with 800 by 800, and uploads it as
     * JPEG at quality 80, named after the URI's last path segment.
     */
    private void putImageInStorage(StorageReference storageReference, Uri uri, final String key) {

        try {
            Bitmap bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            Bitmap resized = ImageUtils.resize(bmp, 800, 800);

            getImageData(resized, 80, storageReference, false, uri.getLastPathSegment(), key);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Compresses the bitmap to JPEG bytes and uploads them to storageReference/fileName. On
     * success it fetches the download URL, shows the image, records the URL in editProfileRequest
     * and in downloadUrl, and sets hasProfilePicChanged so the next save writes it to the patient
     * document.
     */
    public void getImageData(Bitmap resized, int quality, StorageReference storageReference, boolean isDelimited, String fileName, final String key) {

        // Compress the bitmap to JPEG bytes
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        byte[] data = baos.toByteArray();

        StorageReference imageRef = storageReference.child(fileName);
        UploadTask uploadTask = imageRef.putBytes(data);

        uploadTask.addOnFailureListener(e -> {

            Log.w("upload", "Image upload task was not successful.");
            e.printStackTrace();
            Utils.hideLoader();

        }).addOnSuccessListener(taskSnapshot -> {

            imageRef.getDownloadUrl().addOnSuccessListener(url -> {


                downloadUrl = url;
                if (!StringUtils.isNullOrEmpty(downloadUrl.toString())) {

                    patient_initial.setVisibility(View.GONE);
                    patient_image.setVisibility(View.VISIBLE);

                    Glide.with(this)
                            .load(downloadUrl.toString())
                            .into(patient_image);

                } else {
                    patient_initial.setVisibility(View.VISIBLE);
                    patient_image.setVisibility(View.GONE);

                }
                editProfileRequest.profile_pic_url = downloadUrl.toString();
                hasProfilePicChanged = true;
                btnSaveTags.setVisibility(View.VISIBLE);
            });

            // The loader is hidden as soon as the upload succeeds, before the download URL
            // arrives.
            Utils.hideLoader();
        }).addOnFailureListener(e -> {
            e.printStackTrace();
            Utils.hideLoader();
        });

    }

    /**
     * Offers two fixed options; the chosen one is set as the field text and reaches basicInfoData
     * through the debounced gender listener.
     */
    public void showGenderList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle("Choose a Gender");
        final String genders[] = {"Female", "Male",};
        builder.setItems(genders,
                (dialog, which) -> {
                    switch (which) {
                        case 0:
                            genderEt.setText(genders[which]);
                            break;
                        case 1:
                            genderEt.setText(genders[which]);
                            break;
                        default:
                            break;
                    }


                });
        builder.create().show();
    }

    /**
     * Offers eight fixed blood groups; each case sets the chosen label as text, which the
     * debounced listener then records.
     */
    public void showBloodGroupList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle("Choose a Blood Group");
        final String bloodGroups[] = {"A+", "A-", "B+","B-", "O+","O-", "AB+","AB-", };
        builder.setItems(bloodGroups,
                (dialog, which) -> {
                    switch (which) {
                        case 0:
                            bloodgroupEt.setText(bloodGroups[which]);
                            break;
                        case 1:
                            bloodgroupEt.setText(bloodGroups[which]);
                            break;
                        case 2:
                            bloodgroupEt.setText(bloodGroups[which]);
                            break;
                        case 3:
                            bloodgroupEt.setText(bloodGroups[which]);
                            break;
                        case 4:
                            bloodgroupEt.setText(bloodGroups[which]);
                            break;
                        case 5:
                            bloodgroupEt.setText(bloodGroups[which]);
                            break;
                        case 6:
                            bloodgroupEt.setText(bloodGroups[which]);
                            break;
                        case 7:
                            bloodgroupEt.setText(bloodGroups[which]);
                            break;
                        default:
                            break;
                    }


                });
        builder.create().show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reapplies this screen's title and colour each time it is shown again, the same way
        // onCreateView sets them.
        if(!hidden){
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Medical Profile");
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));

        }
    }
}
