/*
 * Plain holder for a notification's IDs, sender, text, image, creation Date and a String-to-Long
 * map in received_status. NotificationState$$Parcelable creates it through the no-argument
 * constructor and fills its public fields directly.
 */
package com.quaretro.models;

import java.util.Date;
import java.util.HashMap;

import org.parceler.Parcel;

@Parcel
public class NotificationState {

    public String key;
    public long hospital_id;
    public long sender_user_id;
    public String sender_user_name;
    public String chat_id;
    public long doctor_id;
    public long message_time;
    public long user_id;
    public String commentId;
    public String feed_type;

    public String action_url;
    public HashMap<String, Long> received_status;
    public String image_url;

    public Date created_at;
    public String postId;
    public String body;
    public String title;

    public NotificationState() {
    }
}
