/*
 * Shows each blood sugar reading as one row of a RecyclerView, reusing the weight log's row layout
 * and view holder: the date goes in the weight date view and the before/after meal pair in the
 * weight view. The list is held by reference, so its owner must notify or replace the adapter
 * after changing it.
 */
package com.quaretro.vitals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.models.BloodSugar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BloodSugarLogAdapter extends RecyclerView.Adapter<WeightLogAdapter.WeightsHolder> {

    private final Context context;
    private final ArrayList<BloodSugar> data;

    public BloodSugarLogAdapter(Context context, ArrayList<BloodSugar> data){
        this.context = context;
        this.data = data;
    }

    @Override
    public WeightLogAdapter.WeightsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_weight_log, parent, false);
        return new WeightLogAdapter.WeightsHolder(view);
    }

    @Override
    public void onBindViewHolder(WeightLogAdapter.WeightsHolder holder, int position) {
        BloodSugar vital = data.get(position);

        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
        // The timestamp is read as epoch milliseconds and shown as a date in the device's zone,
        // without time of day.
        holder.tvWeightdate.setText(sdf.format(new Date(vital.timestamp)));

        // For example, before_meal 95 and after_meal 140 show as 95/140.
        String readings = String.valueOf(vital.before_meal) + "/" + String.valueOf(vital.after_meal);
        holder.tvWeightlog.setText(readings);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
