/*
 * Binds a list of Hospital models to a RecyclerView. Each row is inflated from item_hospital and
 * shows the hospital's name, and a click on the row passes that row's Hospital to the listener
 * given at construction.
 */
package com.quaretro.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.content.HospitalListFragment.OnListFragmentInteractionListener;
import com.quaretro.models.Hospital;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per hospital branch; a tap hands the hospital to the host's listener. A null list shows
 * no rows.
 */
public class HospitalRecyclerViewAdapter extends RecyclerView.Adapter<HospitalRecyclerViewAdapter.ViewHolder> {

    private final List<Hospital> mValues;
    private final OnListFragmentInteractionListener mListener;

    public HospitalRecyclerViewAdapter(ArrayList<Hospital> items, OnListFragmentInteractionListener listener) {
        // An empty list stands in for null, so getItemCount and onBindViewHolder need no null
        // checks. A non-null list is kept by reference, so later changes to it appear only after
        // the adapter is notified.
        mValues = items != null ? items : new ArrayList<>();
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so that the layout params in item_hospital apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hospital, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The bound Hospital is stored on the holder so the click lambda reads the item current at
        // tap time, since a recycled holder is rebound to other positions.
        holder.mItem = mValues.get(position);
        holder.mName.setText(holder.mItem.name);
        holder.itemView.setOnClickListener(v -> {
            // The listener is cleared when the fragment detaches.
            if (null != mListener) {
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView mName;
        public Hospital mItem;

        public ViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.hospital_name);
        }
    }
}
