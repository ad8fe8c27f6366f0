/*
 * Holds the single messageTextView of a notification row, looked up once in the constructor; it is
 * null if the inflated layout lacks that id.
 */
package com.quaretro.models;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

public class NotificationMessageViewHolder extends RecyclerView.ViewHolder {
    public TextView messageTextView;

    public NotificationMessageViewHolder(View v) {
        super(v);
        messageTextView = itemView.findViewById(R.id.messageTextView);

    }
}
