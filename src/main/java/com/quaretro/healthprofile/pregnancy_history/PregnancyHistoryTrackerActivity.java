/*
 * Screen for adding or editing one pregnancy entry for a mother and saving it to Firestore.
 * onCreate reads the mother id, pregnancy number and an optional wrapped PregnancyHistory from the
 * intent. setUpUi then fills the three spinners, wires the date picker and copies any passed entry
 * into the form. Choosing an outcome switches between the birth and miscarriage field groups
 * through handleUIForTracking. On save, the pregnancyHistory object is stamped with the editor,
 * filled by buildPregnancyHistory and merged into the patient's Firestore collection under its
 * key, with a new key taken from the Realtime Database when it has none; the screen closes once
 * the write succeeds.
 */
package com.quaretro.healthprofile.pregnancy_history;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import quaretro.com.quaretro.R;

import com.quaretro.BaseActivity;
import com.quaretro.FirestoreHelper;
import com.quaretro.models.PregnancyHistory;
import com.quaretro.util.StringUtils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.SetOptions;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.parceler.Parcels;

public class PregnancyHistoryTrackerActivity extends BaseActivity {

    RelativeLayout rlOutcome, rlmodeConception, rlmodeDelivery, rlGestation, rlAge, rlWhen, rlWeight, rlKnownCauses, rlOther;
    LinearLayout llBirth, llMiscarriage;
    TextView ageTv, gestationTv, outcomeTv, modeconceptionTv, modedeliveryTv, whenTv, causesTv, otherTv, mTitle, save_button;
    TextView weightTv;

    EditText gestationEt, weightEt, ageEt, whenEt, causesEt, otherEt;

    MaterialSpinner outcomeSpinner, conceptionmodeSpinner, deliverymodeSpinner;

    /**
     * The index order in these arrays is relied on elsewhere. handleUIForTracking and
     * buildPregnancyHistory treat 0 as Live Birth and 1 as Miscarriage, and
     * updateFieldsForEditMode maps stored strings back to these positions.
     */
    final String[] outCome = {"Live Birth", "Miscarriage"};
    final String[] modeConception = {"Natural", "IVF"};
    final String[] modeDelivery = {"Normal", "C-section"};

    private Calendar myCalendar;

    private long motherId;
    private int pregnancy_num;

    Toolbar toolbar;

    /**
     * Null for a new entry until the first save creates it. An entry passed in the intent keeps
     * its key, so a save merges into the same document.
     */
    private PregnancyHistory pregnancyHistory;

    /**
     * Static, so every instance shares it; buildPregnancyHistory rebuilds it for the current
     * mother before each use.
     */
    private static String PREGNANCY_HISTORY_CHILD = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pregnancy_history_tracker);
        initUI();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The mother id defaults to 0 and the pregnancy number to 1 when the extras are missing.
        motherId = getIntent().getLongExtra("mother_id", 0);
        pregnancy_num = getIntent().getIntExtra("num_pregnancy", 1);
        // updateFieldsForEditMode and onSaveButtonClick treat a null result here as a new entry.
        pregnancyHistory = Parcels.unwrap(getIntent().getParcelableExtra("pregnancy_history"));
        mTitle.setText(StringUtils.getStringFromNumPregnancy(pregnancy_num));
        // Has to follow initUI, which binds the views it uses, and the intent reads, because
        // updateFieldsForEditMode reads pregnancyHistory.
        setUpUi();
        // Keeps the keyboard hidden when the screen opens; a field asks for it only when tapped,
        // through onEditTextClick.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(gestationEt.getWindowToken(), 0);
    }

    private void initUI() {
        toolbar = findViewById(R.id.toolbar);
        mTitle = findViewById(R.id.title_preg_dialog);
        save_button = findViewById(R.id.save_button);
        save_button.setOnClickListener(v -> {
            onSaveButtonClick(v);
        });

        rlOutcome = findViewById(R.id.rlOutcome);
        outcomeTv = findViewById(R.id.outcome_text);
        outcomeSpinner = findViewById(R.id.outcome_spinner);


        rlmodeConception = findViewById(R.id.rlmodeConception);
        modeconceptionTv = findViewById(R.id.modeconception_text);
        conceptionmodeSpinner = findViewById(R.id.conceptionmode_spinner);


        rlmodeDelivery = findViewById(R.id.rlmodeDelivery);
        modedeliveryTv = findViewById(R.id.modedelivery_text);
        deliverymodeSpinner = findViewById(R.id.deliverymode_spinner);

        rlGestation = findViewById(R.id.rlGestation);
        gestationTv = findViewById(R.id.gest_age_text);
        gestationEt = findViewById(R.id.gest_age_et);

        rlWeight = findViewById(R.id.rlWeight);
        weightTv = findViewById(R.id.baby_weight_text);
        weightEt = findViewById(R.id.baby_weight_et);

        rlAge = findViewById(R.id.rlAge);
        ageTv = findViewById(R.id.age_text);
        ageEt = findViewById(R.id.age_et);

        rlWhen = findViewById(R.id.rlWhen);
        whenTv = findViewById(R.id.when_text);
        whenEt = findViewById(R.id.when_et);

        rlKnownCauses = findViewById(R.id.rlKnownCauses);
        causesTv = findViewById(R.id.causes_text);
        causesEt = findViewById(R.id.causes_et);

        rlOther = findViewById(R.id.rlOther);
        otherTv = findViewById(R.id.other_text);
        otherEt = findViewById(R.id.other_et);

        llBirth = findViewById(R.id.llbirth);
        llMiscarriage = findViewById(R.id.llmiscarriage);

        // Tapping a text field focuses it, shows its cursor and asks for the keyboard.
        otherEt.setOnClickListener(v -> {
            onEditTextClick(v);
        });
        causesEt.setOnClickListener(v -> {
            onEditTextClick(v);
        });
        whenEt.setOnClickListener(v -> {
            onEditTextClick(v);
        });
        ageEt.setOnClickListener(v -> {
            onEditTextClick(v);
        });
        whenEt.setOnClickListener(v -> {
            onEditTextClick(v);
        });
        gestationEt.setOnClickListener(v -> {
            onEditTextClick(v);
        });

    }

    private void setUpUi() {

        ArrayAdapter<String> outcomeAdapter = new ArrayAdapter<String>(this, R.layout.my_custom_dropdown_hint_item_layout, outCome);
        outcomeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        outcomeSpinner.setAdapter(outcomeAdapter);
        // Each selection passes the new position to handleUIForTracking, which shows or hides the
        // field groups.
        outcomeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The guard stops a negative position from indexing outCome.
                if (outcomeSpinner.getSelectedItemPosition() >= 0)
                    Log.e("Selected:::>>", outCome[outcomeSpinner.getSelectedItemPosition()]);
                handleUIForTracking(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> modeConceptionAdapter = new ArrayAdapter<String>(this, R.layout.my_custom_dropdown_hint_item_layout, modeConception);
        modeConceptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        conceptionmodeSpinner.setAdapter(modeConceptionAdapter);

        ArrayAdapter<String> modeDeliveryAdapter = new ArrayAdapter<String>(this, R.layout.my_custom_dropdown_hint_item_layout, modeDelivery);
        modeDeliveryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deliverymodeSpinner.setAdapter(modeDeliveryAdapter);

        // The calendar starts at the current time, or at the stored date in edit mode. It seeds
        // the date picker and is saved as happened_at for a miscarriage, even if no date was
        // picked.
        myCalendar = Calendar.getInstance();
        // Picking a date writes year, month and day into myCalendar, keeps its time of day, and
        // refreshes the field text.
        DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear,
                                                   dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel(myCalendar);
        };

        // Replaces the focus listener set in initUI, so tapping the date field opens a picker
        // instead of the keyboard.
        whenEt.setOnClickListener(v -> {
            // The picker opens at the date myCalendar currently holds.
            new DatePickerDialog(PregnancyHistoryTrackerActivity.this, date, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        });

        // Runs last so the spinner adapters are in place before edit-mode selections are applied.
        updateFieldsForEditMode();

    }

    /**
     * Copies a passed-in entry into the form and does nothing for a new entry.
     */
    private void updateFieldsForEditMode() {
        if (pregnancyHistory != null) {
            if (!StringUtils.isNullOrEmpty(pregnancyHistory.getOutcome())) {
                // Any stored outcome other than miscarriage, in any letter case, selects Live
                // Birth; in the same way, an unknown conception mode selects IVF and an unknown
                // delivery mode selects C-section.
                if (pregnancyHistory.getOutcome().equalsIgnoreCase("miscarriage")) {
                    outcomeSpinner.setSelection(1);
                } else {
                    outcomeSpinner.setSelection(0);
                }
            }

            if (!StringUtils.isNullOrEmpty(pregnancyHistory.getMode_of_conception())) {
                if (pregnancyHistory.getMode_of_conception().equalsIgnoreCase("natural")) {
                    conceptionmodeSpinner.setSelection(0);
                } else {
                    conceptionmodeSpinner.setSelection(1);
                }
            }

            if (!StringUtils.isNullOrEmpty(pregnancyHistory.getMode_of_delivery())) {
                if (pregnancyHistory.getMode_of_delivery().equalsIgnoreCase("Normal")) {
                    deliverymodeSpinner.setSelection(0);
                } else {
                    deliverymodeSpinner.setSelection(1);
                }
            }
            // Numbers are turned into text by string concatenation, so the field shows the stored
            // value as it is, zero included.
            gestationEt.setText(pregnancyHistory.getGest_age() + "");
            weightEt.setText(pregnancyHistory.getBaby_wt() + "");
            ageEt.setText(pregnancyHistory.getAge_of_the_baby() + "");

            if (!StringUtils.isNullOrEmpty(pregnancyHistory.getOther())) {
                otherEt.setText(pregnancyHistory.getOther());
            }
            if (!StringUtils.isNullOrEmpty(pregnancyHistory.getKnown_causes())) {
                causesEt.setText(pregnancyHistory.getKnown_causes());
            }
            // A date of 0 or less counts as unset. Otherwise it fills the field and seeds
            // myCalendar, so both the picker and a later save keep it.
            if (pregnancyHistory.getHappened_at() > 0) {
                String myFormat = "dd//MM/yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                whenEt.setText(sdf.format(pregnancyHistory.getHappened_at()));
                myCalendar.setTimeInMillis(pregnancyHistory.getHappened_at());
            }


        }
    }

    /**
     * Writes the picked date into the when field using the same pattern as edit mode.
     */
    private void updateLabel(Calendar myCalendar) {
        String myFormat = "dd//MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);

        whenEt.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Position 0 shows the birth group with delivery mode, and 1 shows the miscarriage group
     * without it; gestation and other appear for both.
     */
    private void handleUIForTracking(int position) {

        // Positions outside -1 to 1 leave every visibility as it was.
        switch (position) {
            // INVALID_POSITION (-1) means no outcome is selected.
            case AdapterView.INVALID_POSITION:
                //Nothing selected
                llBirth.setVisibility(View.GONE);
                llMiscarriage.setVisibility(View.GONE);
                rlGestation.setVisibility(View.GONE);
                rlOther.setVisibility(View.GONE);
                break;
            case 0:
                //user selected birth
                llBirth.setVisibility(View.VISIBLE);
                llMiscarriage.setVisibility(View.GONE);
                rlmodeDelivery.setVisibility(View.VISIBLE);
                rlOther.setVisibility(View.VISIBLE);
                rlGestation.setVisibility(View.VISIBLE);
                break;
            case 1:
                //user selected misscarriage
                llBirth.setVisibility(View.GONE);
                llMiscarriage.setVisibility(View.VISIBLE);
                rlOther.setVisibility(View.VISIBLE);
                rlGestation.setVisibility(View.VISIBLE);
                rlmodeDelivery.setVisibility(View.GONE);
                rlOther.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Reuses the passed-in entry when there is one, so its key and any untouched fields carry into
     * the merge.
     */
    public void onSaveButtonClick(View view) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The editor is stamped on every save, new or edited, with the doctor the kit has stored.
        Long dId = com.quaretro.QuareTro.getInstance().getDoctorId();
        String dName = com.quaretro.QuareTro.getInstance().getDoctorName();
        if (pregnancyHistory == null) {
            pregnancyHistory = new PregnancyHistory();
        }
        pregnancyHistory.edited_by_id = dId;
        pregnancyHistory.edited_by_name = dName;
        // buildPregnancyHistory may stop without writing when no outcome is chosen, but the editor
        // stamp stays on the object in memory.
        buildPregnancyHistory(pregnancyHistory);
        // The keyboard is hidden whether or not the write was started.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(gestationEt.getWindowToken(), 0);
    }

    public void onEditTextClick(View view) {
        view.requestFocus();
        ((EditText) view).setCursorVisible(true);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only positions 0 and 1 build and write the entry; any other position shows a toast and
     * writes nothing. An empty numeric field, or a mode spinner with nothing selected, leaves the
     * value already on the object unchanged.
     * Fields that belong only to the other outcome are not cleared.
     */
    private void buildPregnancyHistory(PregnancyHistory pregnancyHistory) {

        if (outcomeSpinner.getSelectedItemPosition() == 0) {
            pregnancyHistory.setPregnancy_num(pregnancy_num);
            pregnancyHistory.setOutcome(outCome[outcomeSpinner.getSelectedItemPosition()]);
            // A negative position means no mode is chosen, so the stored mode is kept.
            if (conceptionmodeSpinner.getSelectedItemPosition() >= 0)
                pregnancyHistory.setMode_of_conception(modeConception[conceptionmodeSpinner.getSelectedItemPosition()]);
            if (deliverymodeSpinner.getSelectedItemPosition() >= 0)
                pregnancyHistory.setMode_of_delivery(modeDelivery[deliverymodeSpinner.getSelectedItemPosition()]);
            if (!StringUtils.isNullOrEmpty(gestationEt.getText().toString())) {
                // Integer.parseInt and Double.parseDouble throw on text that is not a number, for
                // example "7.5" in the gestation field.
                pregnancyHistory.setGest_age(Integer.parseInt(gestationEt.getText().toString()));
            }
            if (!StringUtils.isNullOrEmpty(weightEt.getText().toString())) {
                pregnancyHistory.setBaby_wt(Double.parseDouble(weightEt.getText().toString()));
            }
            if (!StringUtils.isNullOrEmpty(ageEt.getText().toString())) {
                pregnancyHistory.setAge_of_the_baby(Integer.parseInt(ageEt.getText().toString()));
            }
            // Other text is always overwritten, so clearing the field stores an empty string.
            pregnancyHistory.setOther(otherEt.getText().toString());
        } else if (outcomeSpinner.getSelectedItemPosition() == 1) {
            pregnancyHistory.setPregnancy_num(pregnancy_num);
            pregnancyHistory.setOutcome(outCome[outcomeSpinner.getSelectedItemPosition()]);
            if (conceptionmodeSpinner.getSelectedItemPosition() >= 0)
                pregnancyHistory.setMode_of_conception(modeConception[conceptionmodeSpinner.getSelectedItemPosition()]);
            if (!StringUtils.isNullOrEmpty(gestationEt.getText().toString())) {
                pregnancyHistory.setGest_age(Integer.parseInt(gestationEt.getText().toString()));
            }
            // Known causes are always overwritten, so clearing the field stores an empty string.
            pregnancyHistory.setKnown_causes(causesEt.getText().toString());
            // Taken from myCalendar, which holds the stored date in edit mode, else the moment the
            // screen was set up, unless a date was picked.
            pregnancyHistory.setHappened_at(myCalendar.getTimeInMillis());
            pregnancyHistory.setOther(otherEt.getText().toString());

        } else {
            Toast.makeText(this, "Select an Outcome", Toast.LENGTH_LONG).show();
            return;
        }
        String key = null;

        //Get the reference of firebase
        PREGNANCY_HISTORY_CHILD = "/patients/" + motherId + "/pregnancy_history/";
        // push() only creates a unique key on the client and writes nothing at that path; the
        // entry itself goes to Firestore under that key.
        if (pregnancyHistory != null && StringUtils.isNullOrEmpty(pregnancyHistory.getKey())) {
            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child(PREGNANCY_HISTORY_CHILD);
            key = databaseReference.push().getKey();
        } else {
            key = pregnancyHistory.getKey();
        }
        pregnancyHistory.setKey(key);
        // SetOptions.merge writes only the fields this object carries, so other fields already in
        // the document are kept.
        FirestoreHelper.getInstance().getPhForPatientFromFireStoreOrdered(motherId).document(key)
                .set(pregnancyHistory, SetOptions.merge())
                .addOnSuccessListener(aVoid -> {
                    showSnackBar("Patient's profile has been updated successfully.");
                    finish();
                })
                .addOnFailureListener(e -> {

                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the toolbar up arrow included, acts as the back button.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
