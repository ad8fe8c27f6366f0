/*
 * RecyclerView holder that looks up two nested layouts and a message text view once, when the
 * holder is built.
 */
package com.quaretro.models;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public TextView messageTextView;
    public LinearLayout innerLl;
    public LinearLayout outerLl;

    /**
     * findViewById returns null for any id not present in the item layout, so each field can be
     * null.
     */
    public EmptyViewHolder(View itemView) {
        super(itemView);

        outerLl = itemView.findViewById(R.id.outer_ll);
        innerLl = itemView.findViewById(R.id.inner_ll);
        messageTextView = itemView.findViewById(R.id.messageTextView);
    }
}
