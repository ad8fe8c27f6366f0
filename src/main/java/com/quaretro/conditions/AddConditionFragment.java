/*
 * First step of adding a patient: it asks for a name and a health condition, then opens
 * AddConditionDetailFragment for the rest. Each time the view is created, it fetches the
 * conditions from Firestore and saves them locally under "conditions". The condition dialog and
 * the detail screen both read that saved copy. A condition chosen in the dialog is stored in
 * selectedCondition, and the create button needs both a name and a condition before moving on.
 */
package com.quaretro.conditions;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import quaretro.com.quaretro.R;

import com.quaretro.QuareTro;
import com.quaretro.FirestoreHelper;
import com.quaretro.chat.BaseFragment;
import com.quaretro.models.ConditionType;
import com.quaretro.util.Utils;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AddConditionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddConditionFragment extends BaseFragment {

    private OnFragmentInteractionListener mListener;
    private long user_id;
    EditText patient_name;
    TextView healthCondition;
    Button addPatient;
    private ConditionType selectedCondition;

    /**
     * Filled only by the Firestore fetch. The dialog reads the saved copy instead of this list.
     */
    private List<ConditionType> conditionTypes = new ArrayList<>();

    public AddConditionFragment() {
        // Required empty public constructor
    }

    /**
     * The user_id is passed on unchanged to AddConditionDetailFragment, which adds it to the
     * request only when it is positive.
     */
    public static AddConditionFragment newInstance(long user_id) {
        AddConditionFragment fragment = new AddConditionFragment();
        Bundle args = new Bundle();
        args.putLong("user_id", user_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.user_id = getArguments().getLong("user_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_condition, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Add Patient Details");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
        initUI();
        // The fetch runs after initUI, so the button listeners already exist. A tap on the
        // condition field before the fetch finishes uses whatever list was saved earlier.
        FirestoreHelper.getInstance().getConditions().get().addOnSuccessListener(queryDocumentSnapshots -> {
            conditionTypes.clear();
            // When the query returns no documents, the local list is cleared, but the saved
            // "conditions" copy is not rewritten.
            if (!queryDocumentSnapshots.isEmpty() && !Utils.isListNullOrEmpty(queryDocumentSnapshots.getDocuments())) {
                for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                    ConditionType conditionType = documentSnapshot.toObject(ConditionType.class);
                    conditionTypes.add(conditionType);

                }

                Log.e("Conditions", conditionTypes.toString());
                // The list is saved before the detail screen opens. AddConditionDetailFragment
                // reads this copy to find follow-up conditions.
                QuareTro.getInstance().writeConditionTypeList(getActivity(), "conditions", (ArrayList<ConditionType>) conditionTypes);
                Log.e("Conditions Stored", QuareTro.getInstance().readConditionTypeList(getActivity(), "conditions").toString());
            }
        }).addOnFailureListener(e -> {
            e.printStackTrace();
            Log.e("Error", "could not fetch conditions");
        });
    }

    private void initUI() {
        patient_name = getView().findViewById(R.id.name);
        healthCondition = getView().findViewById(R.id.condition);
        addPatient = getView().findViewById(R.id.createPatient);
        // Opens the detail step in non-home mode (source_home false), with the typed name and the
        // chosen condition.
        addPatient.setOnClickListener(v -> {
            if (isValidated()) {
                attachFragment(AddConditionDetailFragment.newInstance(selectedCondition, patient_name.getText().toString(), user_id, false), "AddConditionDetailFragment");
            }
        });
        // The dialog opens only if a saved condition list exists and is not empty. Otherwise the
        // tap does nothing.
        healthCondition.setOnClickListener(v -> {
            if (!Utils.isListNullOrEmpty(QuareTro.getInstance().readConditionTypeList(getActivity(), "conditions")))
                showConditionListDialog(QuareTro.getInstance().readConditionTypeList(getActivity(), "conditions"));

        });
    }

    /**
     * Checks the name before the condition, so only the first problem found is shown in the
     * snackbar.
     */
    private boolean isValidated() {
        if (Utils.isNullOrEmpty(patient_name.getText().toString())) {
            showSnackbar("Patient name cannot be empty");
            return false;
        }
        if (selectedCondition == null) {
            showSnackbar("Please select a condition");
            return false;
        }
        return true;
    }

    /**
     * Lists the conditions by name in their saved order, so a dialog index maps directly to
     * arrayList.
     */
    private void showConditionListDialog(ArrayList<ConditionType> arrayList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose a Health Condition");
        if (!Utils.isListNullOrEmpty(arrayList)) {
            String[] conditionStringArray = new String[arrayList.size()];
            for (int i = 0; i < arrayList.size(); i++) {
                conditionStringArray[i] = arrayList.get(i).name;
            }

            // The selection is kept in a one-element array so the lambdas can change it. A value
            // of -1 means nothing is preselected.
            final int[] checkedItem = {-1};
            builder.setSingleChoiceItems(conditionStringArray, checkedItem[0], (dialog, which) -> {
                checkedItem[0] = which;
                Log.e("Selected Condition --", conditionStringArray[checkedItem[0]]);

            });
            // Pressing Select with no item chosen closes the dialog and keeps the previous
            // condition.
            builder.setPositiveButton("Select", (dialog, which) -> {
                if (checkedItem[0] != -1) {
                    Log.e("Selected Condition --", conditionStringArray[checkedItem[0]]);
                    selectCondition(arrayList.get(checkedItem[0]));
                }
            });

            builder.setNegativeButton("Dismiss", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }

    }

    /**
     * The chosen condition is stored and its name shown in the field. isValidated depends on this
     * being set.
     */
    private void selectCondition(ConditionType conditionType) {
        selectedCondition = conditionType;
        healthCondition.setText(selectedCondition.name);
    }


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
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Replaces the host's fragment container and adds the change to the back stack under the same
     * tag. Pressing back returns to this form with its fields kept.
     */
    private void attachFragment(Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }
}
