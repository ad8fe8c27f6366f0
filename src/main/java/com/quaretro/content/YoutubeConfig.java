/*
 * Holds the API key that ViewVideoActivity passes when initializing the player.
 */
package com.quaretro.content;

public class YoutubeConfig
{
    public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

    private YoutubeConfig()
    {
    }
}
