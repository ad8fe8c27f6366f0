/*
 * Lists weight log entries with one row each: the entry's timestamp, in epoch milliseconds, is
 * shown as a date with the pattern "MMM d, yyyy", and the weight is shown as text.
 */
package com.quaretro.vitals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.models.WeightLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WeightLogAdapter extends RecyclerView.Adapter<WeightLogAdapter.WeightsHolder> {

    private final Context context;
    private final ArrayList<WeightLog> data;

    public WeightLogAdapter(Context context, ArrayList<WeightLog> data) {
        this.context = context;
        this.data = data;
    }


    @NonNull
    @Override
    public WeightsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_weight_log, parent, false);
        return new WeightsHolder(view);
    }

    @Override
    public void onBindViewHolder(WeightsHolder holder, int position) {
        WeightLog weightLog = data.get(position);
        // The pattern uses the device's default locale and time zone, so the shown day follows the
        // device settings.
        SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy");
        holder.tvWeightdate.setText(df.format(new Date(weightLog.timestamp)));
        // Appending "" turns the numeric weight into its default string form for setText.
        holder.tvWeightlog.setText(weightLog.weight+"");

    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * Static, because it only caches the two text views of a row and needs nothing from the
     * adapter.
     */
    public static class WeightsHolder extends RecyclerView.ViewHolder {
        TextView tvWeightdate;
        TextView tvWeightlog;

        public WeightsHolder(@NonNull View itemView) {
            super(itemView);
            tvWeightdate = itemView.findViewById(R.id.logDate);
            tvWeightlog = itemView.findViewById(R.id.logWt);
        }
    }

}
