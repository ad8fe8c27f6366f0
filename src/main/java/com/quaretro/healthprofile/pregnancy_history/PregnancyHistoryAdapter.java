/*
 * Binds pregnancy history entries from Firestore query options into list rows.
 * FirestoreRecyclerAdapter supplies each model with its position, onCreateViewHolder inflates
 * ph_list_item into a PhViewHolder, and onBindViewHolder fills that holder's text views and hides
 * the optional rows that have no data. The click listener given to the constructor is passed to
 * every holder through bind.
 */
package com.quaretro.healthprofile.pregnancy_history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import quaretro.com.quaretro.R;

import com.quaretro.models.PhViewHolder;
import com.quaretro.models.PregnancyHistory;
import com.quaretro.util.StringUtils;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;

public class PregnancyHistoryAdapter extends FirestoreRecyclerAdapter<PregnancyHistory, PhViewHolder> {

    private final Class<PregnancyHistory> modelClass;
    private final int modelLayout;
    private final FirestoreRecyclerOptions<PregnancyHistory> option;
    private OnPhClickListener listener;

    public PregnancyHistoryAdapter(Class<PregnancyHistory> modelClass, int modelLayout, FirestoreRecyclerOptions<PregnancyHistory> option, OnPhClickListener listener) {
        super(option);
        this.modelClass = modelClass;
        this.modelLayout = modelLayout;
        this.option = option;
        this.listener = listener;
    }

    @Override
    public PhViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ph_list_item, parent, false);
        return new PhViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(PhViewHolder holder, int position, PregnancyHistory model) {

        holder.numPregnancyTv.setText(StringUtils.getStringFromNumPregnancy(model.getPregnancy_num()));

        // Zero or a negative value counts as not recorded and hides the row. Each branch sets
        // visibility both ways because a recycled holder keeps whatever the previous item left.
        if(model.getGest_age() > 0) {
            holder.gestAgeTv.setVisibility(View.VISIBLE);
            // For example, a gestational age of 8 shows "Gestation Age: 8 months".
            holder.gestAgeTv.setText("Gestation Age: "+model.getGest_age()+ " months");
        } else {
            holder.gestAgeTv.setVisibility(View.GONE);
        }
        if(model.getBaby_wt() > 0) {
            holder.babyWeightTv.setVisibility(View.VISIBLE);
            holder.babyWeightTv.setText("Baby Weight: "+model.getBaby_wt()+ " kgs");
        } else {
            holder.babyWeightTv.setVisibility(View.GONE);
        }

        // The outcome row has no visibility branch, so it stays as the layout defines it.
        holder.outcomeTv.setText(model.getOutcome());

        // Null and empty text both hide the row; the label prefix is added only when text is
        // shown.
        if (!StringUtils.isNullOrEmpty(model.getOther())) {
            holder.otherTv.setVisibility(View.VISIBLE);
            holder.otherTv.setText("Other: "+model.getOther());
        } else {
            holder.otherTv.setVisibility(View.GONE);
        }

        if (!StringUtils.isNullOrEmpty(model.getMode_of_conception())) {
            holder.conceptionModeTv.setVisibility(View.VISIBLE);
            holder.conceptionModeTv.setText("Conception: "+model.getMode_of_conception());
        } else {
            holder.conceptionModeTv.setVisibility(View.GONE);
        }

        if (!StringUtils.isNullOrEmpty(model.getMode_of_delivery())) {
            holder.deliveryModeTv.setVisibility(View.VISIBLE);
            holder.deliveryModeTv.setText("Delivery: "+model.getMode_of_delivery());
        } else {
            holder.deliveryModeTv.setVisibility(View.GONE);
        }

        // The holder gets this row's model with the listener so a tap can report this entry.
        holder.bind(model,listener);
    }

    /**
     * Callback through which the PregnancyHistory of a tapped row is reported.
     */
    public interface OnPhClickListener {
        void onPhClick(PregnancyHistory model);
    }
}
