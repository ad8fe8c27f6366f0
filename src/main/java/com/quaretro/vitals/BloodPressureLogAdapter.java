/*
 * Binds blood pressure readings to a RecyclerView by reusing the weight log's row layout and view
 * holder, so each row shows a date and a reading. The activity passes in its own list, and
 * getItemCount and onBindViewHolder read that list directly, so the adapter reflects whatever the
 * list holds when the view asks.
 */
package com.quaretro.vitals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.models.BloodPressure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BloodPressureLogAdapter extends RecyclerView.Adapter<WeightLogAdapter.WeightsHolder> {

    private final ArrayList<BloodPressure> data;
    private final Context context;

    public BloodPressureLogAdapter(Context context, ArrayList<BloodPressure> data) {
        super();
        this.context = context;
        this.data = data;
    }

    @Override
    public WeightLogAdapter.WeightsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_item_weight_log, parent, false);
        return new WeightLogAdapter.WeightsHolder(view);
    }

    @Override
    public void onBindViewHolder(WeightLogAdapter.WeightsHolder holder, final int position) {

        BloodPressure object = data.get(position);

        // Formats in the device's default locale and time zone as abbreviated month, day and
        // four-digit year, and a new formatter is built for every bound row.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");

        // Set item views based on your views and data model
        holder.tvWeightdate.setText(sdf.format(new Date(object.timestamp)));

        // The weight text view carries the reading as systolic over diastolic, so 120 and 80 show
        // as "120/80".
        holder.tvWeightlog.setText(object.systolic + "/" + object.diastolic);
    }


    @Override
    public int getItemCount() {
        return data.size();
    }
}
