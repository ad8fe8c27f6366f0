/*
 * Plain data for one feed post or service; the @Parcel annotation lets Parceler wrap it so screens
 * can pass it through intent extras.
 */
package com.quaretro.content;

import org.parceler.Parcel;

@Parcel
public class FeedModel {

    public String title;

    public int hospital_group_id;

    public long timestamp;

    public String id;

    public String description;

    public String image_url;

    public String user_name;

    public String user_image;

    public String video_url;

    public String video_thumb_url;

    public int service_price;

    public boolean is_service;

}
