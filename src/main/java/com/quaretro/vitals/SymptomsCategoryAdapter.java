/*
 * Shows one row per symptom category, each with the category name and a flow of tappable symptom
 * tags, and keeps a map from symptom name to a present flag in step with what the user taps. Tags
 * start selected when the map handed in holds their name mapped to true. Every tag tap changes
 * that same map in place and hands the whole map, with the page's day, to the registered
 * OnSymptomSelectListener. setListener has to be called before the user taps a tag, because the
 * click handler calls the listener directly.
 */
package com.quaretro.vitals;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.QuareTro;
import com.quaretro.models.Symptom;
import com.quaretro.models.Symptoms;
import com.quaretro.views.slots.FlowLayout;
import com.quaretro.views.slots.TagAdapter;
import com.quaretro.views.slots.TagFlowLayout;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;

public class SymptomsCategoryAdapter extends RecyclerView.Adapter<SymptomsCategoryAdapter.SymptomsHolder> {

    private final Context context;
    private final ArrayList<Symptoms> data;
    private final ArrayList<String> allSymptoms = new ArrayList<>();
    private final ArrayList<String> selectedFromAll = new ArrayList<>();
    /**
     * The caller's own map object, not a copy, so changes made by tag taps are visible to whoever
     * built it.
     */
    private HashMap<String, Boolean> mapData;
    private final DocumentReference collectionRef;
    /**
     * The page's day as epoch milliseconds, passed unchanged to the listener with every change.
     */
    private final long day;
    private OnSymptomSelectListener listener;

    public SymptomsCategoryAdapter(Context context, ArrayList<Symptoms> data, long day, HashMap<String, Boolean> map) {
        this.context = context;
        this.data = data;
        this.day = day;
        mapData = map;
        long userId = QuareTro.getInstance().getUserId();
        FirebaseFirestore db = FirebaseFirestore.getInstance(QuareTro.firebaseApp);
        // The per-user symptom tracker document, at the same path SymptomsTrackerFragment reads
        // from.
        collectionRef = db.collection("patients").document(String.valueOf(userId)).collection("tracker").document("symptom");
        // Collects every symptom name of every category, in category order.
        for (Symptoms symptoms : data) {
            for (Symptom symptom : symptoms.symptoms) {
                allSymptoms.add(symptom.getSymptom());
            }
        }
    }

    public void setListener(OnSymptomSelectListener listener) {
        this.listener = listener;
    }


    @NonNull
    @Override
    public SymptomsCategoryAdapter.SymptomsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_symtoms, parent, false);
        return new SymptomsHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SymptomsCategoryAdapter.SymptomsHolder holder, int position) {
        // Each bind builds a new tag adapter, so the selection shown is whatever mapData holds at
        // bind time.
        Symptoms item = data.get(position);
        holder.tvSymptomCategory.setText(item.category);
        setSymptomTagsAdapter(holder.symptomsTags, item.symptoms);

    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * A tag is pre-selected only when mapData has its name mapped to true. A name that is missing
     * or mapped to false stays unselected, and a null mapData leaves every tag unselected.
     */
    private void setSymptomTagsAdapter(TagFlowLayout tagFlowLayout, ArrayList<Symptom> symptoms) {
        ArrayList<String> selectedTagList = new ArrayList<>();
        LayoutInflater mInflater = LayoutInflater.from(context);
        ArrayList<String> symtomsList = new ArrayList<>();
        selectedTagList.clear();
        for (Symptom mysymptom : symptoms) {
            symtomsList.add(mysymptom.getSymptom());
            if (mapData != null && mapData.containsKey(mysymptom.getSymptom())) {
                if (mapData.get(mysymptom.getSymptom())) {
                    selectedTagList.add(mysymptom.getSymptom());
                    selectedFromAll.add(mysymptom.getSymptom());
                }
            }
        }

        // Each tag is a TextView whose text is the symptom name. The click handler reads that text
        // back to find the symptom, so the text must stay equal to the name.
        TagAdapter<String> mTagAdapterMini = new TagAdapter<String>(symtomsList) {
            @Override
            public View getView(FlowLayout parent, int position, String o) {
                final TextView tvTags = (TextView) mInflater.inflate(R.layout.mh_tag_view,
                        tagFlowLayout, false);
                tvTags.setText(o);
                return tvTags;

            }
        };

        // Selection is given by symptom name, matching the strings in symtomsList.
        mTagAdapterMini.setSelectedList(selectedTagList);
        tagFlowLayout.setAdapter(mTagAdapterMini);

    }

    public class SymptomsHolder extends RecyclerView.ViewHolder {
        TextView tvSymptomCategory;
        TagFlowLayout symptomsTags;

        public SymptomsHolder(@NonNull View itemView) {
            super(itemView);
            tvSymptomCategory = itemView.findViewById(R.id.tvSymptomCategory);
            symptomsTags = itemView.findViewById(R.id.symptoms_tags);

            // The listener is set once per holder. It resolves the row at click time through
            // getAdapterPosition, so a recycled holder acts on the row it currently shows.
            symptomsTags.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                @Override
                public boolean onTagClick(View view, int position, FlowLayout parent, boolean isSelected) {
                    Symptoms symptoms = data.get(getAdapterPosition());
                    Log.e("SELECTED SECTION", symptoms.toString());
                    // The symptom is identified by the tag's text, not by its position within the
                    // row.
                    String symtomsTag = ((TextView) view).getText().toString();
                    Log.e("SELECTED", symtomsTag + ">>" + isSelected);
                    // Toggles the flag: true becomes false, false becomes true, and a name not yet
                    // in the map is added as true. For example, with {"Cough": true}, tapping
                    // Cough gives {"Cough": false}, and tapping Fever then adds "Fever": true.
                    if (mapData.containsKey(symtomsTag)) {
                        if (mapData.get(symtomsTag)) {
                            selectedFromAll.remove(symtomsTag);
                            mapData.put(symtomsTag, false);
                            listener.onSymptomSelected(mapData, day);
                        } else {
                            selectedFromAll.add(symtomsTag);
                            mapData.put(symtomsTag, true);
                            listener.onSymptomSelected(mapData, day);
                        }

                    } else {
                        selectedFromAll.add(symtomsTag);
                        mapData.put(symtomsTag, true);
                        listener.onSymptomSelected(mapData, day);
                    }


                    return false;
                }
            });

        }
    }

}
