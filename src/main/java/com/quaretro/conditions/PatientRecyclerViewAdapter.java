/*
 * Fills each row of a patient list from a List<Patient>: the name, a condition label derived from
 * condition_id, either a profile photo or the name's initial, and a radio button plus label colour
 * that follow the patient's selected flag. The adapter keeps the caller's list reference, so
 * getItemCount and every bind read whatever that list holds at the time. A tap on a row only
 * passes that row's Patient to OnPatientSelectedListener. The adapter never changes selected
 * itself, so the listener's side must update the flags and notify the adapter before the radio
 * buttons move.
 */
package com.quaretro.conditions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.bumptech.glide.Glide;
import com.quaretro.models.Patient;
import com.quaretro.util.StringUtils;
import com.quaretro.util.Utils;

import java.util.List;

public class PatientRecyclerViewAdapter extends RecyclerView.Adapter<PatientRecyclerViewAdapter.ViewHolder> {

    private final List<Patient> mValues;
    private final OnPatientSelectedListener mListener;
    private final Context mContext;

    public PatientRecyclerViewAdapter(List<Patient> items, OnPatientSelectedListener listener, Context context) {
        mValues = items;
        mListener = listener;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_patients, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the bound Patient, and the click lambda reads holder.mItem when the tap
        // happens, so a recycled view reports the item of its latest bind.
        holder.mItem = mValues.get(position);
        holder.tvName.setText(mValues.get(position).name);

        // Ids of 1 or less, including 0 and negatives, map to Pregnancy, and 2 and 3 have their
        // own labels; any id above 3 sets no text here and leaves the label as it was.
        if (mValues.get(position).condition_id <= 1) {
            holder.tvCondition.setText("Pregnancy");
        } else if (mValues.get(position).condition_id == 2) {
            holder.tvCondition.setText("Parenting");
        } else if (mValues.get(position).condition_id == 3) {
            holder.tvCondition.setText("Trying to Conceive");
        }
        // init user Image
        String initial = StringUtils.getInitial(mValues.get(position).name);
        holder.userInitial.setText(initial);

        // Both branches set the check state and the colour, because a recycled holder still
        // carries the previous row's state.
        if (holder.mItem.selected) {
            holder.radioButton.setChecked(true);
            holder.tvCondition.setTextColor(mContext.getResources().getColor(R.color.appColor));
        } else {
            holder.radioButton.setChecked(false);
            holder.tvCondition.setTextColor(mContext.getResources().getColor(R.color.black));
        }

        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // Notify the listener that this patient has been selected.
                mListener.onListFragmentInteraction(holder.mItem);
            }
        });

        //image set
        String imgUrl = mValues.get(position).profile_pic_url;
        // With no URL, the initial letter stands in for the photo; with one, Glide loads the URL
        // into the image view and the initial is hidden.
        if (Utils.isNullOrEmpty(imgUrl)) {
            holder.userInitial.setVisibility(View.VISIBLE);
            holder.userImage.setVisibility(View.GONE);
        } else {
            holder.userInitial.setVisibility(View.GONE);
            holder.userImage.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(imgUrl).into(holder.userImage);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView tvName;
        TextView tvCondition;
        AppCompatRadioButton radioButton;
        TextView userInitial;
        ImageView userImage;
        public Patient mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            userInitial = view.findViewById(R.id.patient_initial);
            tvName = view.findViewById(R.id.tvname);
            tvCondition = view.findViewById(R.id.tvCondition);
            userImage = view.findViewById(R.id.patient_image);
            radioButton = view.findViewById(R.id.rbSelectedPatient);
        }

        @Override
        public String toString() {
            // Appends the current name text so log output shows which row the holder is bound to.
            return super.toString() + " '" + tvName.getText() + "'";
        }
    }
}
