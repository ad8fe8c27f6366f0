/*
 * One page of the symptom tracker, covering a single day. newInstance stores the symptom
 * categories, wrapped with Parceler, and the day's timestamp as arguments, and onCreate unpacks
 * them. Once the view exists, the fragment reads the user's symptom tracker document from
 * Firestore and takes the entry keyed by that day. It turns that entry into a map from symptom
 * name to present flag, which SymptomsCategoryAdapter displays and edits. The list gets its
 * adapter only after a successful read, so it stays empty until then, and stays empty for good if
 * the read fails.
 */
package com.quaretro.vitals;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.QuareTro;
import com.quaretro.models.Symptom;
import com.quaretro.models.Symptoms;
import com.quaretro.util.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

public class SymptomsTrackerFragment extends Fragment {

    private ArrayList<Symptoms> symptomsArrayList;
    private SymptomsCategoryAdapter symptomsCategoryAdapter;
    private long day;
    RecyclerView rvSymptoms;
    private ArrayList<String> mSymptomList = new ArrayList<>();


    public SymptomsTrackerFragment() {
        // Required empty public constructor
    }

    private static final String ARG_SYMPTOMS = "symptoms";
    private static final String ARG_DAY = "day";

    /**
     * day is the page's date in epoch milliseconds, as built by SymptomsTrackerAdapter.
     */
    public static SymptomsTrackerFragment newInstance(List<Symptoms> symptoms, long day) {
        SymptomsTrackerFragment fragment = new SymptomsTrackerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SYMPTOMS, Parcels.wrap(symptoms));
        args.putLong(ARG_DAY, day);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Stays null when no arguments were set, and fetchSelectedSymptoms iterates over it,
            // so the fragment has to be created through newInstance.
            symptomsArrayList = Parcels.unwrap(getArguments().getParcelable(ARG_SYMPTOMS));
            day = getArguments().getLong(ARG_DAY);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_symptoms_tracker, container, false);
        // Inflate the layout for this fragment
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI must run before rvSymptoms is used below. It works here because getView() returns
        // the view once onCreateView has returned.
        initUI();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvSymptoms.setLayoutManager(linearLayoutManager);
        rvSymptoms.setHasFixedSize(true);
        fetchSelectedSymptoms();

    }

    private void initUI() {
        rvSymptoms = getView().findViewById(R.id.rvSymptoms);
    }

    private void fetchSelectedSymptoms() {
        long userId = QuareTro.getInstance().getUserId();
        // The document stores each day under this value written as a decimal string, which is the
        // key matched below.
        long timeStamp = Utils.getDateTimeStampFromDate(new Date(day));
        SimpleDateFormat df = new SimpleDateFormat("MMM d yyyy");
        String sdate = df.format(new Date(day));
        Log.e("DATE", sdate);
        HashMap<String, Boolean> mapData = new HashMap<>();
        for (Symptoms symptoms : symptomsArrayList) {
            for (Symptom symptom : symptoms.symptoms) {
                mSymptomList.add(symptom.getSymptom());
            }
        }
        FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);
        DocumentReference docRef = db.collection("patients").document(String.valueOf(userId)).collection("tracker").document("symptom");
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        for (Map.Entry<String, Object> entry : document.getData().entrySet()) {
                            // Only the field whose name equals this day's timestamp string is
                            // used, and all other days are skipped.
                            if (entry.getKey().equalsIgnoreCase(String.valueOf(timeStamp))) {
                                // A day value that is not a map is ignored, leaving mapData empty.
                                if (entry.getValue() instanceof HashMap) {
                                    HashMap<String, Object> daySymptoms = (HashMap<String, Object>) entry.getValue();
                                    // Stored keys are matched to known symptom names without
                                    // regard to case, and mapData is keyed by the known spelling.
                                    // A stored "cough": true becomes "Cough": true, and stored
                                    // keys that match no known name are dropped.
                                    for (String symtomTag : mSymptomList) {
                                        for (Map.Entry<String, Object> m : daySymptoms.entrySet()) {
                                            if (symtomTag.equalsIgnoreCase(m.getKey())) {
                                                if (!mapData.containsKey(symtomTag)) {
                                                    // On the first match, the stored value is used only
                                                    // if it is a Boolean. Any other type leaves the name
                                                    // out of the map.
                                                    if (m.getValue() instanceof Boolean) {
                                                        Symptom symptomVal = new Symptom();
                                                        symptomVal.setPresent((Boolean) m.getValue());
                                                        mapData.put(symtomTag, symptomVal.isPresent());
                                                    }
                                                } else {
                                                    // When a second stored key matches the same name,
                                                    // for example both "Cough" and "cough", the name is
                                                    // set to false whatever the stored values are.
                                                    Symptom symptomVal = new Symptom();
                                                    symptomVal.setPresent(false);
                                                    mapData.put(symtomTag, symptomVal.isPresent());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }

                    // Runs even when the document or the day's entry is missing. In that case
                    // mapData is empty and no tag starts selected.
                    symptomsCategoryAdapter = new SymptomsCategoryAdapter(getActivity(), symptomsArrayList, day, mapData);
                    // The host activity has to implement OnSymptomSelectListener, or this cast
                    // throws.
                    symptomsCategoryAdapter.setListener((OnSymptomSelectListener) getActivity());
                    rvSymptoms.setAdapter(symptomsCategoryAdapter);
                }
            }
        });
    }
}
