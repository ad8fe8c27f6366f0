/*
 * Caches the views of a file row: the file name label, the sender and time texts, and two nested
 * LinearLayouts. mView keeps the row root, the same view RecyclerView stores as itemView, and
 * every lookup runs once in the constructor.
 */
package com.quaretro.models;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

public class OtherFileViewHolder extends RecyclerView.ViewHolder {
    public TextView fileName;
    public TextView messengerTextView;
    public TextView messageTimeTextView;
    public LinearLayout outerLl;
    public LinearLayout innerLl;
    public View mView;

    public OtherFileViewHolder(View v) {
        super(v);
        this.mView = v;
        fileName = mView.findViewById(R.id.file_name);
        messengerTextView = mView.findViewById(R.id.messengerTextView);
        messageTimeTextView = mView.findViewById(R.id.messageTimeTextView);
        outerLl = mView.findViewById(R.id.outer_ll);
        innerLl = mView.findViewById(R.id.inner_ll);
    }
}
