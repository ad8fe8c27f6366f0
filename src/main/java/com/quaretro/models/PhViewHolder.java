/*
 * Holds the text views of one pregnancy-history row in a RecyclerView list, looking each one up by
 * id once when the row view is created. bind is called for each record shown in the row and routes
 * a tap anywhere on the row to the adapter's click listener, passing the record most recently
 * bound.
 */
package com.quaretro.models;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.healthprofile.pregnancy_history.PregnancyHistoryAdapter;

public class PhViewHolder extends RecyclerView.ViewHolder {

    public TextView outcomeTv, numPregnancyTv, babyWeightTv, gestAgeTv, ageTv, knownCausesTv, otherTv, conceptionModeTv, deliveryModeTv;
    public TextView whenTv;

    /**
     * The lookups run once per row view, and the holder is then reused for other records, so these
     * fields must keep pointing at views inside itemView.
     */
    public PhViewHolder(View itemView){
        super(itemView);
        outcomeTv = itemView.findViewById(R.id.outcome);
        numPregnancyTv = itemView.findViewById(R.id.pregnancy_num);
        babyWeightTv = itemView.findViewById(R.id.baby_weight);
        gestAgeTv = itemView.findViewById(R.id.gest_age);
        otherTv = itemView.findViewById(R.id.other);
        conceptionModeTv = itemView.findViewById(R.id.modeconception_text);
        deliveryModeTv = itemView.findViewById(R.id.modedelivery_text);
        ageTv = itemView.findViewById(R.id.age_text);
        knownCausesTv = itemView.findViewById(R.id.knownCauses);
        whenTv = itemView.findViewById(R.id.when_tv);

    }

    /**
     * Each call replaces the row's previous click handler, so after recycling a tap reports the
     * latest bound record; the listener is only dereferenced when a tap happens, so a null
     * listener throws then, not here.
     */
    public void bind(final PregnancyHistory ph, final PregnancyHistoryAdapter.OnPhClickListener listener){
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPhClick(ph);
            }
        });
    }



}
