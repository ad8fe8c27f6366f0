/*
 * Dialog that collects one pregnancy entry and writes it to the Firebase Realtime Database.
 * newInstance stores the mother id and pregnancy number in the arguments, and onViewCreated binds
 * the views, fills the outcome spinner from items and reads those arguments back, so it has to run
 * before either button is used. onSaveClicked builds a PregnancyHistory from the fields and writes
 * it at a node keyed by doctor id, mother id and pregnancy number, then hides the keyboard and
 * dismisses. onCloseClicked only hides the keyboard and dismisses.
 */
package com.quaretro.healthprofile.pregnancy_history;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import quaretro.com.quaretro.R;

import com.quaretro.models.PregnancyHistory;
import com.quaretro.util.AppUtils;
import com.quaretro.util.StringUtils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import fr.ganfra.materialspinner.MaterialSpinner;

public class PregnancyHistoryDialog extends DialogFragment {

    private long motherId;
    TextView mTitle;
    EditText gestAgeEt;
    EditText babyWeightEt;

    EditText otherEt;

    private int pregnancy_num;

    /**
     * Outcome labels; on save the spinner position indexes this array directly.
     */
    final String[] items = {"Natural", "C-section", "Miscarriage", "Abortion"};

    MaterialSpinner outcomeSpinner;

    /**
     * Create through this factory so the values live in the fragment arguments, which are kept
     * when the fragment is re-created; onViewCreated reads them back with defaults of 0 and 1.
     */
    public static PregnancyHistoryDialog newInstance(long id, int numPregnancy) {

        PregnancyHistoryDialog f = new PregnancyHistoryDialog();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putLong("mother_id", id);
        args.putInt("num_pregnancy", numPregnancy);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.dialog_preg_history, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle = view.findViewById(R.id.title_preg_dialog);
        gestAgeEt = view.findViewById(R.id.gest_age_et);
        babyWeightEt = view.findViewById(R.id.baby_weight_et);
        otherEt = view.findViewById(R.id.other_et);
        outcomeSpinner = view.findViewById(R.id.outcome_spinner);
        view.findViewById(R.id.close_btn).setOnClickListener(this::onCloseClicked);
        view.findViewById(R.id.save_button).setOnClickListener(this::onSaveClicked);

        // getDialog() is used for the context, so the fragment has to be shown as a dialog.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getDialog().getContext(), R.layout.my_custom_dropdown_hint_item_layout, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        outcomeSpinner.setAdapter(adapter);
        //This removes the padding added for hint not required.
        outcomeSpinner.setPaddingSafe(0, 0, 0, 0);
        motherId = getArguments().getLong("mother_id", 0);
        pregnancy_num = getArguments().getInt("num_pregnancy", 1);
        mTitle.setText(StringUtils.getStringFromNumPregnancy(pregnancy_num));
        // Asks for the soft keyboard to be shown when the dialog opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    public void onCloseClicked(View v){
        AppUtils.hideKeyboard(getActivity(),gestAgeEt.getWindowToken());
        this.dismiss();
    }

    public void onSaveClicked(View v){

        // The toast is shown before the write is issued and does not wait for its result.
        Toast.makeText(getDialog().getContext(), "Saved", Toast.LENGTH_LONG).show();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getDialog().getContext());
        // A missing doctor_id preference falls back to 0, which then becomes part of the path.
        Long dId = pref.getLong("doctor_id", 0);
        PregnancyHistory pg = new PregnancyHistory();
        // An empty field is left unset; other text must be a number, or Integer.parseInt and
        // Float.parseFloat throw.
        if (!StringUtils.isNullOrEmpty(gestAgeEt.getText().toString())) {
            pg.setGest_age(Integer.parseInt(gestAgeEt.getText().toString()));
        }
        if (!StringUtils.isNullOrEmpty(babyWeightEt.getText().toString())) {
            pg.setBaby_wt(Float.parseFloat(babyWeightEt.getText().toString()));
        }
        pg.setPregnancy_num(pregnancy_num);
        pg.setOther(otherEt.getText().toString());
        // The selected position indexes items directly, so position 2 stores "Miscarriage".
        pg.setOutcome(items[outcomeSpinner.getSelectedItemPosition()]);

        //Get the reference of firebase
        DatabaseReference databaseReference;
        // Example: doctor 7, mother 42 and pregnancy 3 give
        // patient_history_data/pregnancy_history/7/42/3; the slash in the child string adds two
        // levels.
        databaseReference = FirebaseDatabase.getInstance().getReference("patient_history_data").child("pregnancy_history").child(dId + "/" + motherId).child(String.valueOf(pregnancy_num));
        // setValue replaces the whole node, so saving the same pregnancy number again overwrites
        // the earlier entry.
        databaseReference.setValue(pg);
        AppUtils.hideKeyboard(getActivity(),gestAgeEt.getWindowToken());
        this.dismiss();
    }
}
