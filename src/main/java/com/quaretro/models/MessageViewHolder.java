/*
 * Caches the views of one chat message row: message text and image, sender name, time and two
 * nested LinearLayouts. Each is looked up once in the constructor. The first four are found
 * through itemView and the layouts through v, which RecyclerView.ViewHolder stores as itemView, so
 * both lookups search the same row.
 */
package com.quaretro.models;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    public TextView messageTextView;
    public ImageView messageImageView;
    public TextView messengerTextView;
    public TextView messageTimeTextView;
    public LinearLayout outerLl;
    public LinearLayout innerLl;


    public MessageViewHolder(View v) {
        super(v);
        messageTextView = itemView.findViewById(R.id.messageTextView);
        messageImageView = itemView.findViewById(R.id.messageImageView);
        messengerTextView = itemView.findViewById(R.id.messengerTextView);
        messageTimeTextView = itemView.findViewById(R.id.messageTimeTextView);
        outerLl = v.findViewById(R.id.outer_ll);
        innerLl = v.findViewById(R.id.inner_ll);

    }
}
