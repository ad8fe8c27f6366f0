/*
 * Plays one PbYouTubeVideo full screen, taken from the parceled "video" extra. onCreate unwraps
 * the video and starts asynchronous player initialization, with this activity as the listener. On
 * success the player gets the two listener objects and, unless restored, loads the video at its
 * start offset. On failure, a recoverable error shows a dialog whose result comes back through
 * onActivityResult and retries initialization on the same view. The screen closes itself when the
 * video ends.
 */
package com.quaretro.content;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import quaretro.com.quaretro.R;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import org.parceler.Parcels;

public class ViewVideoActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener
{
    private YouTubePlayerView youTubeView;
    private PbYouTubeVideo mVideo;
    /**
     * Static, so it is shared by every instance of this activity and is set on each successful
     * initialization.
     */
    private static YouTubePlayer mPlayer;
    /**
     * Request code that links the recovery dialog to onActivityResult.
     */
    private static final int RECOVERY_REQUEST = 1;

    private MyPlayerStateChangeListener playerStateChangeListener;
    private MyPlaybackEventListener playbackEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before content is set, so both calls come ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_video);

        playerStateChangeListener = new MyPlayerStateChangeListener();
        playbackEventListener = new MyPlaybackEventListener();
        // Unwrapped here because onInitializationSuccess reads youtube_id and start from it.
        mVideo = Parcels.unwrap(getIntent().getParcelableExtra("video"));

        youTubeView = findViewById(R.id.youtube_view);
        // The result arrives later through onInitializationSuccess or onInitializationFailure.
        youTubeView.initialize(YoutubeConfig.YOUTUBE_API_KEY, this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
    {
        player.setPlayerStateChangeListener(playerStateChangeListener);
        player.setPlaybackEventListener(playbackEventListener);

        // A restored player keeps its video and position. Otherwise the video is loaded once;
        // start is in seconds and the player takes milliseconds, so a start of 12 seeks to 12000.
        if (!wasRestored) {
            player.loadVideo(mVideo.youtube_id, mVideo.start * 1000);
        }

        // Kept in the static field so code outside this callback can reach the player.
        mPlayer = player;
    }

    private void stopAtEndTime() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    if (mPlayer == null || mPlayer.getCurrentTimeMillis() > mVideo.end * 1000) {
                        handler.removeCallbacks(this);
                        if (mPlayer != null) {
                            mPlayer.pause();
                        }
                        mPlayer = null;
                        finish();
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason)
    {
        // A recoverable error opens the platform's dialog under RECOVERY_REQUEST. Any other error
        // only shows a toast, and the screen stays open without a player.
        if (errorReason.isUserRecoverableError())
        {
            errorReason.getErrorDialog(this, RECOVERY_REQUEST).show();
        }
        else
        {
            Toast.makeText(this, "Error Initializing YouTube Player" + errorReason.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the request code is checked, so initialization is retried whatever result code the
        // dialog returned.
        if (requestCode == RECOVERY_REQUEST) {
            // Retry initialization if user performed a recovery action
            getYouTubePlayerProvider().initialize(YoutubeConfig.YOUTUBE_API_KEY, this);
        }
    }

    /**
     * The player view itself serves as the provider that retry initialization goes through.
     */
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return youTubeView;
    }

    private final class MyPlaybackEventListener implements YouTubePlayer.PlaybackEventListener {
        public MyPlaybackEventListener() {
        }

        @Override
        public void onPlaying() {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onBuffering(boolean b) {
            if (!b) {
                this.onPlaying();
            }
        }

        @Override
        public void onSeekTo(int i) {
        }
    }

    /**
     * Only onVideoEnded acts; every other state change is ignored.
     */
    private final class MyPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {
        public MyPlayerStateChangeListener() {
        }

        @Override
        public void onLoading() {
        }

        @Override
        public void onLoaded(String s) {
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {

        }

        @Override
        public void onVideoEnded() {
            // Reaching the end of the video closes the screen and returns to the caller.
            finish();
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {

        }
    }
}
