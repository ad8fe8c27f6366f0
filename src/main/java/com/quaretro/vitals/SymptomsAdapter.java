/*
 * Lists symptom names in a RecyclerView and toggles each one when its row is tapped. After each
 * tap the whole selection map is written to the patient's Firestore document
 * patients/<userId>/tracker/symptom, under the field for Utils.getDateTimeStamp(). The map passed
 * to the constructor is shared with the caller and changed in place. A true entry means the
 * symptom is selected. onBindViewHolder and onClick both draw the check button from that map
 * through setCheckedStatus, so the screen follows the map rather than the write result.
 */
package com.quaretro.vitals;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.QuareTro;
import com.quaretro.util.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SymptomsAdapter extends RecyclerView.Adapter  {
	private ArrayList<String> mSymptomList;
	private Activity                    activity;

	/**
	 * Maps symptom name to selected. A missing key counts the same as false.
	 */
	private HashMap<String, Boolean> mData;
	private FirebaseDatabase database;
	Map<String, ArrayList<String>> map = new HashMap<>();
	private ArrayList<String> symptomList = new ArrayList<>();
	private String CHILD_REF;
	private long                   userId;
	private final DocumentReference collectionRef;

	public SymptomsAdapter(Activity activity, ArrayList<String> symptomList, HashMap<String, Boolean> symptomMap) {
		database = FirebaseDatabase.getInstance(QuareTro.firebaseApp);
        this.activity = activity;
        this.mSymptomList = symptomList;
        this.mData = symptomMap;
        userId = QuareTro.getInstance().getUserId();
        CHILD_REF = "patients" + "/" + userId + "/" + "tracker" + "/" + "symptom" + "/" + Utils.getDateTimeStamp();
		// The same document SymptomsActivity saves to.
		collectionRef = FirebaseFirestore.getInstance(QuareTro.firebaseApp).collection("patients")
				.document(String.valueOf(userId)).collection("tracker").document("symptom");

	}


    private class SymptomsViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        TextView symptom;
        ImageView yesBtn;

        SymptomsViewHolder(View itemView) {
            super(itemView);
            yesBtn = itemView.findViewById(R.id.yes_btn);
            symptom = itemView.findViewById(R.id.symptom);
            // The whole row toggles, not just the check button.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The row's current position picks the symptom name from the displayed list.
            String symptom = mSymptomList.get(getLayoutPosition());
            ImageView yesButton = view.findViewById(R.id.yes_btn);

            // Deselect branch: applies only when the key exists and is true. Any other case falls
            // to the select branch.
            if (mData.containsKey(symptom) && mData.get(symptom)) {
                symptomList.remove(symptom);
                mData.put(symptom, false);
				HashMap<String, Map<String, Boolean>> map = new HashMap<>();
				// Reads first because update needs an existing document. If the read fails,
				// nothing is written, but the local map and button keep the new state.
				collectionRef.get()
						.addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
							@Override
							public void onComplete(@NonNull Task<DocumentSnapshot> task) {
								if (task.isSuccessful()) {
									if (task.getResult().exists()) {
										Log.d("FIRESTORE", task.getResult().getData().toString());
										// Writes the full map, including false entries, over
										// today's field on every tap.
										collectionRef.update(String.valueOf(Utils.getDateTimeStamp()), mData)
												.addOnSuccessListener(new OnSuccessListener<Void>() {
													@Override
													public void onSuccess(Void v) {
														Log.e("FIRESTORE", "On Success");
													}
												})
												.addOnFailureListener(new OnFailureListener() {
													@Override
													public void onFailure(@NonNull Exception e) {
														e.printStackTrace();
													}
												});
									} else {

										// No document exists yet, so set creates one whose only
										// field is today's.
										map.put(String.valueOf(Utils.getDateTimeStamp()),mData);
										collectionRef.set(map)
												.addOnSuccessListener(new OnSuccessListener<Void>() {
													@Override
													public void onSuccess(Void v) {
														Log.e("FIRESTORE", "On Success");
													}
												})
												.addOnFailureListener(new OnFailureListener() {
													@Override
													public void onFailure(@NonNull Exception e) {
														e.printStackTrace();
													}
												});
									}
								}
							}
						});

				// Redraws right away from the already changed map without waiting for the write.
				setCheckedStatus(symptom, yesButton);

            } else {
                // Marks the symptom true even if it had no entry before.
                symptomList.add(symptom);
                mData.put(symptom, true);
				HashMap<String, Map<String, Boolean>> map = new HashMap<>();
				collectionRef.get()
						.addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
							@Override
							public void onComplete(@NonNull Task<DocumentSnapshot> task) {
								if (task.isSuccessful()) {
									if (task.getResult().exists()) {
										Log.d("FIRESTORE", task.getResult().getData().toString());
										collectionRef.update(String.valueOf(Utils.getDateTimeStamp()), mData)
												.addOnSuccessListener(new OnSuccessListener<Void>() {
													@Override
													public void onSuccess(Void v) {
														Log.e("FIRESTORE", "On Success");
													}
												})
												.addOnFailureListener(new OnFailureListener() {
													@Override
													public void onFailure(@NonNull Exception e) {
														e.printStackTrace();
													}
												});
									} else {

										map.put(String.valueOf(Utils.getDateTimeStamp()),mData);
										collectionRef.set(map)
												.addOnSuccessListener(new OnSuccessListener<Void>() {
													@Override
													public void onSuccess(Void v) {
														Log.e("FIRESTORE", "On Success");
													}
												})
												.addOnFailureListener(new OnFailureListener() {
													@Override
													public void onFailure(@NonNull Exception e) {
														e.printStackTrace();
													}
												});
									}
								}
							}
						});

                setCheckedStatus(symptom, yesButton);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        // attachToRoot is false because the RecyclerView attaches item views itself.
        View desktopView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.symptom_list_item, parent,
                        false);
        SymptomsViewHolder viewHolder = new SymptomsViewHolder(
                desktopView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 int position) {
        SymptomsViewHolder symptomsViewHolder = (SymptomsViewHolder) holder;
        String symptom = mSymptomList.get(position);
        symptomsViewHolder.symptom.setText(symptom);
        // Recycled rows are redrawn from the map, so a reused view does not keep another row's
        // check state.
        setCheckedStatus(symptom, symptomsViewHolder.yesBtn);

    }

    /**
     * Selected symptoms get a white check on a filled circle, and the rest get an app-colour check
     * on an outlined circle. A selected symptom is also appended to symptomList.
     */
    private void setCheckedStatus(String symptom, ImageView yesButton) {
        if (mData.containsKey(symptom) && mData.get(symptom)) {
            symptomList.add(symptom);
            yesButton.setImageResource(R.drawable.ic_check_white);
            yesButton.setBackgroundResource(R.drawable.circular_app_color_padding);
        } else {
            yesButton.setImageResource(R.drawable.ic_check_app_color);
            yesButton.setBackgroundResource(R.drawable.circular_border_app_color);
        }
    }

    @Override
    public int getItemCount() {
        // One row per name in the list given to the constructor.
        return mSymptomList.size();
    }
}
