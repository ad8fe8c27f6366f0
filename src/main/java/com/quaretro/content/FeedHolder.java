/*
 * Holds the views of one feed card, looked up once when the row is inflated. Binding code then
 * reaches them through public fields or getters with no repeated findViewById calls. It uses the
 * view ids that ArticleDetailActivity looks up for its detail screen, plus the send button, the
 * footer and the outer card.
 */
package com.quaretro.content;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

/**
 * Final, so no subclass can add views: a new view needs both a field and a lookup in this
 * constructor.
 */
public final class FeedHolder extends RecyclerView.ViewHolder {

    public RelativeLayout container;
    public TextView title;
    public TextView length;
    public TextView knowMore;
    public TextView hashtag;

    public ImageView thumbnailImage;

    public RelativeLayout rlFooter;
    public CardView pbCardView;
    public View divider;
    public CardView cardView;
    public RecyclerView imagesRv;
    public CardView outerCard;
    public LinearLayout llimgSection;
    public ImageButton ibOverflow;
    public LinearLayout llCounts;
    public TextView description;
    public TextView name;
    public TextView titlePost;
    public TextView userInitial;
    public ImageView userImage;
    public LinearLayout llCardPost;
    /**
     * numWeeks, numLikes, numComments, likeBtn, commentBtn, shareBtn, ibOverflow and llCounts are
     * never assigned in this class. They and their getters stay null unless a caller sets the
     * public field.
     */
    public TextView numWeeks;
    public TextView date;
    public ImageView image;
    public TextView numLikes;
    public TextView numComments;
    public View likeBtn;
    public ImageButton sendButton;
    public TextView commentBtn;
    public TextView shareBtn;

    /**
     * findViewById returns null for any id the inflated layout lacks, so a row layout without,
     * say, the video card leaves pbCardView null, and callers must check before use.
     */
    public FeedHolder(View itemView) {
        super(itemView);
        description = itemView.findViewById(R.id.description);
        titlePost = itemView.findViewById(R.id.titlePost);
        name = itemView.findViewById(R.id.user_name);
        userInitial = itemView.findViewById(R.id.user_initial);
        userImage = itemView.findViewById(R.id.user_image);
        date = itemView.findViewById(R.id.date);
        image = itemView.findViewById(R.id.image);

        sendButton = itemView.findViewById(R.id.sendButton);
        divider = itemView.findViewById(R.id.divider);
        cardView = itemView.findViewById(R.id.cardViewPreview);
        llCardPost = itemView.findViewById(R.id.llCardPost);

        imagesRv = itemView.findViewById(R.id.images_rv);
        llimgSection = itemView.findViewById(R.id.llimgSection);

        //post footer
        rlFooter = itemView.findViewById(R.id.rlFooter);
        outerCard = itemView.findViewById(R.id.outer_card);

        thumbnailImage = itemView.findViewById(R.id.thumbnail_image);
        pbCardView = itemView.findViewById(R.id.card_view);
        container = itemView.findViewById(R.id.content_cardView);
        title = itemView.findViewById(R.id.title);
        length = itemView.findViewById(R.id.length);
        knowMore = itemView.findViewById(R.id.knowmore);
        hashtag = itemView.findViewById(R.id.hashtag);
    }

    /**
     * Each getter returns the same view object as the matching public field.
     */
    public TextView getDescription() {
        return description;
    }

    public TextView getName() {
        return name;
    }

    public TextView getUserInitial() {
        return userInitial;
    }

    public TextView getNumWeeks() {
        return numWeeks;
    }

    public TextView getDate() {
        return date;
    }

    public ImageView getImage() {
        return image;
    }

    public TextView getNumLikes() {
        return numLikes;
    }

    public TextView getNumComments() {
        return numComments;
    }

    public View getLikeBtn() {
        return likeBtn;
    }

    public TextView getCommentBtn() {
        return commentBtn;
    }

    public TextView getShareBtn() {
        return shareBtn;
    }
}
