/*
 * Binds Firestore feed documents (FeedModel) to feed_item cards. onBindViewHolder passes each
 * non-null post to setPrimaryData, which fills text, avatar and date, then hands the video section
 * to initYoutubeVideos and the picture to imageSetUp before wiring taps. Taps open
 * ArticleDetailActivity with the parceled post, open ViewVideoActivity with a PbYouTubeVideo built
 * from the post, or open the dialer, and some of them log analytics events. The isService flag,
 * fixed at construction, decides the button label, the hashtag visibility, what the button does
 * and which analytics key holds the post id.
 */
package com.quaretro.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import quaretro.com.quaretro.R;

import com.bumptech.glide.Glide;
import com.quaretro.QuareTro;
import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.util.StringUtils;
import com.quaretro.util.Utils;
import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

@SuppressWarnings("ALL")
public final class PostAdapter extends FirestoreRecyclerAdapter<FeedModel, FeedHolder>
{
    private final Context context;
    private String TAG = PostAdapter.class.getSimpleName();
    private String FEED_REF = "";
    /**
     * True for service listings: "Book Now" dials the booking number. False for articles: "Read
     * More" opens the detail screen. Also forwarded to ArticleDetailActivity.
     */
    private final boolean isService;

    public PostAdapter(FirestoreRecyclerOptions<FeedModel> options, Context context, boolean isService)
    {
        super(options);
        this.context = context;
        this.isService = isService;
    }

    private void setPrimaryData(FeedHolder itemview, final FeedModel post)
    {
        // Html.fromHtml renders any markup stored in the description and title instead of showing
        // the tags.
        itemview.description.setText(Html.fromHtml(post.description));
        itemview.titlePost.setText(Html.fromHtml(post.title));
        itemview.name.setText(String.valueOf(post.user_name));

        // Without an image URL, the first letter of the name stands in as the avatar. When the
        // name is empty too, neither view's visibility is changed here.
        if (Utils.isNullOrEmpty(post.user_image))
        {
            if (!StringUtils.isNullOrEmpty(post.user_name))
            {
                // Concatenating with "" turns the char into a String, so "Asha" shows "A".
                itemview.userInitial.setText("" + post.user_name.charAt(0));
                itemview.userInitial.setVisibility(View.VISIBLE);
                itemview.userImage.setVisibility(View.GONE);
            }
        }
        else
        {
            Picasso.with(context).load(post.user_image).into(itemview.userImage);
            itemview.userInitial.setVisibility(View.GONE);
            itemview.userImage.setVisibility(View.VISIBLE);
        }

        // Date takes timestamp as epoch milliseconds. "dd MMMM" shows a two-digit day and the full
        // month name in the default locale, with no year.
        SimpleDateFormat df = new SimpleDateFormat("dd MMMM");
        Date date = new Date(post.timestamp);
        String dateString = df.format(date);
        itemview.date.setText(dateString);

        initYoutubeVideos(itemview, post);
        imageSetUp(itemview, post);

        // The card, description and hashtag all open the same detail screen.
        itemview.outerCard.setOnClickListener(view -> {
            loadMore(post);
        });
        itemview.description.setOnClickListener(view -> {
            loadMore(post);
        });
        itemview.hashtag.setOnClickListener(view -> {
            loadMore(post);
        });

        // This dialing listener stays only for services. For articles it is replaced below,
        // because a view keeps a single click listener. ACTION_DIAL only fills in the dialer, and
        // nothing happens when no booking number is set.
        itemview.knowMore.setOnClickListener(view -> {
            tapServiceBooking(post);
            String bookingContactNumber = QuareTro.getInstance().getBookingContactNumber();
            if (bookingContactNumber != null) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", bookingContactNumber, null));
                context.startActivity(dialIntent);
            }
        });

        if (!isService)
        {
            itemview.knowMore.setText("Read More");
            itemview.knowMore.setOnClickListener(view -> {
                loadMore(post);
            });
            itemview.hashtag.setVisibility(View.GONE);
        } else {
            itemview.knowMore.setText("Book Now");
            itemview.hashtag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the detail screen with the whole post wrapped by Parceler under "post", plus the
     * isService flag.
     */
    private void loadMore(final FeedModel post)
    {
        Intent intent = new Intent(context, ArticleDetailActivity.class);
        intent.putExtra("isService", isService);
        intent.putExtra("post", Parcels.wrap(post));
        context.startActivity(intent);
    }

    private void initYoutubeVideos(FeedHolder holder, final FeedModel post)
    {
        // Posts without a video URL hide the whole video card.
        if (StringUtils.isNullOrEmpty(post.video_url))
        {
            holder.pbCardView.setVisibility(View.GONE);
        }
        else
        {
            holder.pbCardView.setVisibility(View.VISIBLE);
            // extractYTId returns null when the URL has none of its recognized prefixes, and that
            // null is then passed on as youtube_id.
            final String video_id = extractYTId(post.video_url);
            holder.pbCardView.setTag(video_id);
            // Title and length are cleared because a reused holder would otherwise still show a
            // previous post's text.
            holder.title.setText("");

            holder.length.setText("");
            Picasso.with(context).load(post.video_thumb_url).into(holder.thumbnailImage);
            // A tap logs the play event, then builds a PbYouTubeVideo with start 0 so playback
            // begins at the start, and sends it under "video", the key ViewVideoActivity reads.
            holder.thumbnailImage.setOnClickListener(view -> {
                sendVideoPlayEvent(post);
                PbYouTubeVideo pbYouTubeVideo = new PbYouTubeVideo();
                pbYouTubeVideo.thumbnail_url = post.video_thumb_url;
                pbYouTubeVideo.title = "";
                pbYouTubeVideo.youtube_id = video_id;
                pbYouTubeVideo.start = 0;

                Intent intent = new Intent(context, ViewVideoActivity.class);
                intent.putExtra("fragment_type", "videos");
                intent.putExtra("video", Parcels.wrap(pbYouTubeVideo));
                context.startActivity(intent);
            });
        }
    }

    /**
     * Returns the text after "watch?v=", "/videos/", "embed/" or the short link's "youtu.be/", up to
     * the first '#', '&' or '?'. For example, ".../watch?v=abc123&t=5" and "https://youtu.be/abc123?t=5"
     * give "abc123". Returns null when no pattern matches;
     * a null ytUrl throws.
     */
    public static String extractYTId(String ytUrl)
    {
        // The lookbehind keeps the prefix out of the match, so group() is the ID alone. The match
        // may be empty: "watch?v=&x" gives "".
        Pattern pattern = Pattern.compile("(?<=watch\\?v=|/videos/|embed\\/|youtu\\.be\\/)[^#\\&\\?]*");
        Matcher matcher = pattern.matcher(ytUrl);
        if (matcher.find()){
            return matcher.group();
        }
        return null;
    }


    /**
     * With an image URL, llimgSection is hidden and the image is shown. Without one, only the
     * image view is hidden.
     */
    private void imageSetUp(FeedHolder holder, FeedModel postModel)
    {
        if (!Utils.isNullOrEmpty(postModel.image_url))
        {
            holder.llimgSection.setVisibility(View.GONE);
            showImageIfExists(holder, postModel);
        }
        else
        {
            holder.image.setVisibility(View.GONE);
        }
    }

    private void showImageIfExists(FeedHolder feedHolder, FeedModel postModel)
    {
        if (!Utils.isNullOrEmpty(postModel.image_url))
        {
            feedHolder.image.setVisibility(View.VISIBLE);

            // The default display's width in pixels becomes the target width.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            // A height of 0 lets Picasso keep the aspect ratio while scaling the image to the
            // screen width.
            Picasso.with(context).load(postModel.image_url).resize(width, 0).into(feedHolder.image);
            Glide.with(context).load(postModel.image_url).into(feedHolder.image);
        }
        else
        {
            feedHolder.image.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onBindViewHolder(FeedHolder holder, int position, FeedModel post)
    {
        // Only a non-null post is bound; the else branch just forces the row visible.
        if (post != null)
            setPrimaryData(holder, post);
        else
            holder.itemView.setVisibility(View.VISIBLE);
    }

    @Override
    public FeedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item is inflated against the parent so it gets that parent's layout params, and it
        // is not attached here because RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_item, parent, false);
        return new FeedHolder(view);
    }

    /**
     * Logs a booking tap with the post id. JSONException can only come from put, and it is printed
     * while the event is not sent.
     */
    private void tapServiceBooking(FeedModel model) {
        try {
            JSONObject props = new JSONObject();
            props.put("service_ID", model.id);
            AnalyticsHelper.getInstance().getMixPanel(context).track("TAP_SERVICE_CALLTOBOOK", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same id goes under "service_ID" or "article_ID" depending on isService.
     */
    private void sendVideoPlayEvent(FeedModel model) {
        try {
            JSONObject props = new JSONObject();
            if (this.isService) {
                props.put("service_ID", model.id);
            } else {
                props.put("article_ID", model.id);
            }
            AnalyticsHelper.getInstance().getMixPanel(context).track("TAP_VIDEOPLAY", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
