/*
 * Shows one feed post, either an article or a bookable service, from a FeedModel passed in the
 * intent as a Parceler-wrapped "post" extra with an "isService" flag. onCreate must set up the
 * toolbar and look up the views before two later steps run. setUpPost fills the text, author
 * avatar, date, video card and image. updateServiceLayout then retitles the bar for services,
 * shows the price and the booking strip, and logs the screen view. Tapping the video thumbnail
 * opens ViewVideoActivity with the extracted YouTube id, and tapping the booking strip opens the
 * phone dialer. Both taps, like the screen view, send Mixpanel events keyed by the post id.
 */
package com.quaretro.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.bumptech.glide.Glide;
import com.quaretro.BaseActivity;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.util.StringUtils;
import com.quaretro.util.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class ArticleDetailActivity extends BaseActivity {

    public RecyclerView imagesRv;
    public LinearLayout llimgSection;
    public ImageView thumbnailImage;
    public CardView pbCardView;
    public RelativeLayout container;
    public TextView title;
    public TextView length;
    public TextView knowMore;
    public TextView hashtag;
    public LinearLayout llCardPost;
    public CardView cardView;
    private RelativeLayout serviceLayout;
    public View divider;
    public TextView description;
    public TextView titlePost;
    public TextView name;
    public TextView userInitial;
    public ImageView userImage;
    public TextView date;
    public ImageView image;
    public ImageButton sendButton;
    /**
     * Read from the intent in onCreate. It picks the screen title, whether the booking strip
     * shows, and whether analytics events use service_ID or article_ID.
     */
    private boolean isService=false;
    private FeedModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);
        setUpToolbar();
        setUpFab();
        initUI();

        // The "post" extra must hold a FeedModel wrapped with Parcels.wrap; setUpPost does nothing
        // when it unwraps to null.
        model = Parcels.unwrap(getIntent().getParcelableExtra("post"));
        isService = getIntent().getBooleanExtra("isService",false);
        setUpPost();
        updateServiceLayout(isService);
    }

    /**
     * Runs after setUpToolbar, so for services its title replaces the default Article Details.
     */
    private void updateServiceLayout(boolean isService){
        if(isService){
            getSupportActionBar().setTitle("Service Details");
            serviceLayout.setVisibility(View.VISIBLE);
            // A price above zero is shown with the Rs. prefix, so 500 becomes Rs.500; zero or a
            // negative price clears the label.
            if(model.service_price >0){
                hashtag.setText("Rs."+model.service_price);
            }else{
                hashtag.setText("");
            }
            viewService();
        }
        else {
            serviceLayout.setVisibility(View.GONE);
            viewArticle();
        }

        // The listener is attached in both cases, but for articles the strip is gone, so only
        // service screens can fire it.
        serviceLayout.setOnClickListener(v -> {
            tapServiceBooking();
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user; with no number configured, only the analytics event is sent.
            String phNumber = QuareTro.getInstance().getBookingContactNumber();
            if (phNumber != null) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phNumber, null)));
            }
        });
    }

    private void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Article Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
    }

    private void initUI() {
        serviceLayout = findViewById(R.id.servicelayout);
        description = findViewById(R.id.description);
        titlePost = findViewById(R.id.titlePost);
        name = findViewById(R.id.user_name);
        userInitial = findViewById(R.id.user_initial);
        userImage = findViewById(R.id.user_image);
        date = findViewById(R.id.date);
        image = findViewById(R.id.image);
        divider = findViewById(R.id.divider);

        cardView = findViewById(R.id.cardViewPreview);
        llCardPost = findViewById(R.id.llCardPost);

        imagesRv = findViewById(R.id.images_rv);
        llimgSection = findViewById(R.id.llimgSection);

        thumbnailImage = findViewById(R.id.thumbnail_image);
        pbCardView = findViewById(R.id.card_view);
        container = findViewById(R.id.content_cardView);
        title = findViewById(R.id.title);
        length = findViewById(R.id.length);
        knowMore = findViewById(R.id.knowmore);
        hashtag = findViewById(R.id.hashtag);
    }

    private void setUpPost() {
        if (model != null) {
            description.setText(Html.fromHtml(model.description));
            titlePost.setText(Html.fromHtml(model.title));
            name.setText(String.valueOf(model.user_name));
            // When there is no avatar URL and the name is null or empty, neither view changes, so
            // both keep the visibility the layout gave them.
            if (Utils.isNullOrEmpty(model.user_image)) {
                if (!StringUtils.isNullOrEmpty(model.user_name)) {
                    userInitial.setText(model.user_name.charAt(0) + "");
                    userInitial.setVisibility(View.VISIBLE);
                    userImage.setVisibility(View.GONE);
                }
            } else {
                Picasso.with(this).load(model.user_image).into(userImage);
                userInitial.setVisibility(View.GONE);
                userImage.setVisibility(View.VISIBLE);
            }
            // new Date(long) reads the timestamp as milliseconds since the epoch. The output is
            // the two-digit day and the full month name, with no year, in the device's default
            // locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");
            Date resultdate = new Date(model.timestamp);
            date.setText(dateFormat.format(resultdate));

            initYoutubeVideos(model);
            imageSetUp(model);
        }
    }

    private void setUpFab() {
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back button; the super call still runs and its result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * With no video URL the whole video card is hidden. Otherwise the card is tagged with the
     * extracted id, and the thumbnail becomes the play trigger.
     */
    private void initYoutubeVideos(FeedModel feedModel) {

        if (StringUtils.isNullOrEmpty(feedModel.video_url)) {
            pbCardView.setVisibility(View.GONE);
        } else {
            pbCardView.setVisibility(View.VISIBLE);
            // This can be null when the URL matches none of the recognised forms, and the null id
            // is still passed on to the player screen.
            String vId = extractYTId(feedModel.video_url);
            pbCardView.setTag(vId);
            title.setText("");
            length.setText("");
            Picasso.with(this).load(feedModel.video_thumb_url).into(thumbnailImage);
            thumbnailImage.setOnClickListener(view -> {
                // The event is sent before the player activity starts, with the same service or
                // article key choice as the other events.
                sendVideoPlayEvent(feedModel);
                PbYouTubeVideo pbVideo = new PbYouTubeVideo();
                pbVideo.thumbnail_url = feedModel.video_thumb_url;
                pbVideo.title = "";
                pbVideo.youtube_id = vId;
                pbVideo.start = 0;
                Intent intent = new Intent(ArticleDetailActivity.this, ViewVideoActivity.class);
                intent.putExtra("fragment_type", "videos");
                intent.putExtra("video",  Parcels.wrap(pbVideo));
                startActivity(intent);
            });
        }
    }

    private void sendVideoPlayEvent(FeedModel feedModel) {
        try {
            JSONObject props = new JSONObject();
            if (isService) {
                props.put("service_ID", feedModel.id);
            } else {
                props.put("article_ID", feedModel.id);
            }
            AnalyticsHelper.getInstance().getMixPanel(this).track("TAP_VIDEOPLAY", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The lookbehind needs watch?v=, /videos/, embed/ or youtu.be/ right before the id, and the id
     * runs until the first #, & or ?. For example, watch?v=xyz&list=L gives xyz and embed/abc123#t
     * gives abc123. It returns null when no form matches.
     */
    public static String extractYTId(String ytUrl) {
        String vId = null;
        Pattern pattern = Pattern.compile("(?<=watch\\?v=|/videos/|embed\\/|youtu\\.be\\/)[^#\\&\\?]*");
        Matcher matcher = pattern.matcher(ytUrl);
        if (matcher.find()) {
            vId = matcher.group();
        }
        return vId;
    }

    /**
     * With an image URL, the image section layout is hidden and the single image view is shown;
     * without one, only the image view is hidden.
     */
    private void imageSetUp(FeedModel feedModel) {
        if (!Utils.isNullOrEmpty(feedModel.image_url)) {
            llimgSection.setVisibility(View.GONE);
            showImageIfExists(feedModel);
        } else {
            image.setVisibility(View.GONE);
        }
    }

    private void showImageIfExists(FeedModel feedModel) {
        if (!Utils.isNullOrEmpty(feedModel.image_url)) {
            image.setVisibility(View.VISIBLE);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            // A target height of 0 tells Picasso to scale the height so the image keeps its aspect
            // ratio at full screen width.
            Picasso.with(this).load(feedModel.image_url).resize(width, 0).into(image);

            Glide.with(this).load(feedModel.image_url).into(image);
        } else {
            image.setVisibility(View.GONE);
        }
    }

    /**
     * Logs the booking tap with the post id; if building the properties throws a JSONException,
     * the trace is printed and the event is dropped.
     */
    private void tapServiceBooking() {
        try {
            JSONObject props = new JSONObject();
            props.put("service_ID", model.id);
            AnalyticsHelper.getInstance().getMixPanel(this).track("TAP_SERVICE_CALLTOBOOK", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per onCreate for articles only; viewService covers service screens.
     */
    private void viewArticle() {
        try {
            JSONObject props = new JSONObject();
            props.put("article_ID", model.id);
            AnalyticsHelper.getInstance().getMixPanel(this).track("VIEW_ARTICLE_DETAILED_SCREEN", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void viewService() {
        try {
            JSONObject props = new JSONObject();

            props.put("service_ID", model.id);
            AnalyticsHelper.getInstance().getMixPanel(this).track("VIEW_SERVICE_DETAILED_SCREEN", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
