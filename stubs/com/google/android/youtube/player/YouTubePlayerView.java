/*
 * Stand-in for the YouTube Android Player API's view (com.google.android.youtube.player), a jar
 * that isn't served here. A video renderer is not rebuilt: initialize() reports success to the
 * listener (failure without a developer key) on the main thread, and the player it hands over
 * records the video and start time it is given, reports loading and loaded, and shows the video
 * id on a dark panel. getVideoId() reads the recorded video.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final Player mPlayer = new Player();
    private TextView mLabel;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setGravity(Gravity.CENTER);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (developerKey == null || developerKey.isEmpty()) {
                listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            } else {
                listener.onInitializationSuccess(this, mPlayer, false);
            }
        });
    }

    /** The id of the video last loaded into this view's player, or null. */
    public String getVideoId() {
        return mPlayer.videoId;
    }

    private final class Player implements YouTubePlayer {
        String videoId;
        int positionMillis;
        PlayerStateChangeListener stateListener;
        PlaybackEventListener playbackListener;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void loadVideo(String id) {
            loadVideo(id, 0);
        }

        @Override
        public void loadVideo(String id, int timeMillis) {
            videoId = id;
            positionMillis = timeMillis;
            mLabel.setText("Video " + id + " at " + timeMillis / 1000 + " s");
            if (stateListener != null) {
                stateListener.onLoading();
                stateListener.onLoaded(id);
            }
        }

        @Override
        public int getCurrentTimeMillis() {
            return positionMillis;
        }

        @Override
        public void pause() {
            if (playbackListener != null) {
                playbackListener.onPaused();
            }
        }
    }
}
