/*
 * Stand-in for the YouTube Android Player API's base activity (com.google.android.youtube.player),
 * a jar that isn't served here. A video renderer is not rebuilt: this is a plain Activity that hosts
 * the stand-in YouTubePlayerView.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
