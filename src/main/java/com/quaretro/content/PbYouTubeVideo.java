/*
 * Holds one YouTube video's fields for parceling; ViewVideoActivity treats start as seconds.
 */
package com.quaretro.content;

import org.parceler.Parcel;

@Parcel
public class PbYouTubeVideo
{
    public int id;
    public String youtube_id;
    public String title;
    public String url;
    public String duration;
    public int start;
    public int end;
    public String thumbnail_url;
}
