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
 * Holds the views of one feed post row. A field stays null when the inflated layout has no view
 * with that id.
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
     * Every lookup runs once per holder, so binding a row does not repeat findViewById.
     */
    public FeedHolder(View itemView) {
        super(itemView);
        description = (TextView) itemView.findViewById(R.id.description);
        titlePost = (TextView) itemView.findViewById(R.id.titlePost);
        name = (TextView) itemView.findViewById(R.id.user_name);
        userInitial = (TextView) itemView.findViewById(R.id.user_initial);
        userImage = (ImageView) itemView.findViewById(R.id.user_image);
        date = (TextView) itemView.findViewById(R.id.date);
        image = (ImageView) itemView.findViewById(R.id.image);

        sendButton = (ImageButton) itemView.findViewById(R.id.sendButton);
        divider = itemView.findViewById(R.id.divider);
        cardView = (CardView) itemView.findViewById(R.id.cardViewPreview);
        llCardPost = (LinearLayout) itemView.findViewById(R.id.llCardPost);

        imagesRv = (RecyclerView) itemView.findViewById(R.id.images_rv);
        llimgSection = (LinearLayout) itemView.findViewById(R.id.llimgSection);

        //post footer
        rlFooter = (RelativeLayout) itemView.findViewById(R.id.rlFooter);
        outerCard = (CardView) itemView.findViewById(R.id.outer_card);

        // These video preview ids are the same ones ArticleDetailActivity.initUI looks up, so one
        // set of preview views serves both screens.
        thumbnailImage = (ImageView) itemView.findViewById(R.id.thumbnail_image);
        pbCardView = (CardView) itemView.findViewById(R.id.card_view);
        container = (RelativeLayout) itemView.findViewById(R.id.content_cardView);
        title = (TextView) itemView.findViewById(R.id.title);
        length = (TextView) itemView.findViewById(R.id.length);
        knowMore = (TextView) itemView.findViewById(R.id.knowmore);
        hashtag = (TextView) itemView.findViewById(R.id.hashtag);
    }

    /**
     * Each getter returns the same instance as its public field.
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
